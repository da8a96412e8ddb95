package ch.solrerix.p2pkit.internal.util.timer;

import android.os.Handler;

public class HandlerCycleTimer extends CycleTimer {

    private static final String TAG = HandlerCycleTimer.class.getSimpleName();

    boolean running = false;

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
     * one checks running and returns if it is false.
     */
    final void scheduleNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }

                deactivate();
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (!running) {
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
