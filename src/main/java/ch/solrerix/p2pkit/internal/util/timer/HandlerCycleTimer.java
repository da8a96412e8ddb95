package ch.solrerix.p2pkit.internal.util.timer;

import android.os.Handler;

public class HandlerCycleTimer extends CycleTimer {

    private static final String TAG = HandlerCycleTimer.class.getSimpleName();

    boolean running = false;
    /**
     * Counts the starts, so the callbacks of an earlier start tell that they are stale.
     */
    private int starts = 0;

    public HandlerCycleTimer(long offDuration, long onDuration, Handler handler) {
        super(offDuration, onDuration, handler);
    }

    @Override
    public final void release() {
        stop();
    }

    @Override
    public final void start() {
        if (running) {
            return;
        }
        running = true;
        starts++;
        // The on phase begins immediately, and scheduleNext ends it after onDuration.
        activate();
        scheduleNext();
    }

    @Override
    public final void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (active) {
            deactivate();
        }
    }

    /**
     * Alternates onDuration on and offDuration off. Posted callbacks are not removed on stop; each
     * one returns unless the timer still runs the start that posted it.
     */
    final void scheduleNext() {
        final int start = starts;
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (!running || start != starts) {
                    return;
                }

                deactivate();
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (!running || start != starts) {
                            return;
                        }
                        activate();
                        scheduleNext();
                    }
                }, offDuration);
            }
        }, onDuration);
    }
}
