/*
 * Runs an on/off cycle aligned to wall-clock minutes using AlarmManager broadcasts, so the phases
 * can fire while the device sleeps. start sets a start alarm. Its broadcast, handled on the
 * handler thread, activates listeners and sets a stop alarm onDuration later. The stop broadcast
 * deactivates listeners and sets the next start alarm. running gates all scheduling, and release
 * must be called to unregister the receiver.
 */
package ch.solrerix.p2pkit.internal.util.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.Random;

public class AlarmCycleTimer extends CycleTimer {

    private static final String TAG = AlarmCycleTimer.class.getSimpleName();
    private final Context context;
    private AlarmManager alarmManager;

    private final String cycleStartAction;
    private final String cycleStopAction;

    private PendingIntent startIntent;
    private PendingIntent stopIntent;

    private boolean running = false;

    public AlarmCycleTimer(Handler handler, Context context) {
        // Off 45000 ms plus on 15000 ms give a 60000 ms period, so each minute holds one on phase
        // followed by the off phase.
        super(45000, 15000, handler);
        this.context = context;

        final Random random = new Random();
        // A random suffix gives each instance its own actions, so a timer's receiver ignores
        // alarms set by other instances.
        cycleStartAction = "P2PKIT_INTERNAL.ACTION_CYCLE_START." + random.nextInt();
        cycleStopAction = "P2PKIT_INTERNAL.ACTION_CYCLE_STOP." + random.nextInt();

        this.startIntent = PendingIntent.getBroadcast(this.context, 1, new Intent(cycleStartAction), 0);
        this.stopIntent = PendingIntent.getBroadcast(this.context, 1, new Intent(cycleStopAction), 0);

        if (context != null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if (this.context == null || alarmManager == null) {
            throw new RuntimeException("Could not get alarm service from context");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(cycleStartAction);
        filter.addAction(cycleStopAction);
        // Registered here and unregistered only in release, so every instance needs release to be
        // called.
        this.context.registerReceiver(receiver, filter);
    }

    @Override
    public final void release() {
        stop();
        // Unregistering after stop means no pending broadcast reaches a released timer.
        context.unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, final Intent intent) {
            // Posting runs listener callbacks and rescheduling on the handler's thread rather than
            // in the broadcast callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (intent != null) {
                        if (cycleStartAction.equals(intent.getAction())) {
                            activate();

                            // The stop alarm is set only while running, so after stop no further
                            // phase is scheduled.
                            if (running) {
                                long startTime = System.currentTimeMillis();
                                startTime += onDuration;
                                scheduleAlarm(stopIntent, startTime);
                            }
                        } else if (cycleStopAction.equals(intent.getAction())) {
                            deactivate();
                            scheduleNext();
                        }
                    }
                }
            });
        }
    };

    @Override
    public final void start() {
        if (running) {
            return;
        }
        running = true;
        // Clears any alarms still pending before the first start is scheduled.
        cancelAlarms();
        scheduleNext();
    }

    @Override
    public final void stop() {
        if (!running) {
            return;
        }
        running = false;
        cancelAlarms();
        // Listeners hear onDeactivated only when an on phase was in progress.
        if (active) {
            deactivate();
        }
    }

    /**
     * Finds the next slot start within the current wall-clock minute. With the 60000 ms period
     * there is one slot at 0, which is never greater than distToNext, so the last-slot branch
     * picks the next minute boundary. At curTime % 60000 = 20000 the alarm fires 40000 ms later,
     * and at exactly 0 it waits a full 60000 ms.
     */
    private void scheduleNext() {
        if (!running) {
            return;
        }
        long duration = offDuration + onDuration;
        long[] slots = new long[(int) (60000 / duration)];

        for (int i = 0; i < slots.length; i++) {
            slots[i] = i * (duration);
        }

        long curTime = System.currentTimeMillis();
        long distToNext = curTime % 60000;

        long nextTime = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] > distToNext) {
                nextTime = curTime + (slots[i] - distToNext);
                break;
            } else if (i == slots.length - 1) {
                nextTime = curTime + (60000 - distToNext);
            }
        }

        scheduleAlarm(startIntent, nextTime);
    }

    private void scheduleAlarm(PendingIntent intent, long time) {
        // From KitKat on, set may deliver alarms inexactly, so setExact keeps the phases on their
        // boundaries. RTC_WAKEUP uses the same wall clock as System.currentTimeMillis and wakes
        // the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
        }
    }

    /**
     * Each PendingIntent carries its own action, so both phases are cancelled separately.
     */
    private void cancelAlarms() {
        alarmManager.cancel(startIntent);
        alarmManager.cancel(stopIntent);
    }
}
