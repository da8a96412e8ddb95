package ch.solrerix.p2pkit.internal.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A DelayedRunnable supports not just execution after a defined delay, but also cancelling.
 */
public abstract class DelayedRunnable implements Runnable {

    /**
     * All instances share this handler. Its single thread only runs deadline checks, and the
     * constructor restarts it after a quit or a thread death.
     */
    private static Handler backgroundHandler;

    /**
     * Force quit the Handler for background tasks.
     */
    public static void quitBackgroundThread() {
        if (backgroundHandler != null) {
            if (backgroundHandler.getLooper().getThread().isAlive()) {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }

    private final Handler handler;
    private boolean cancelled = false;
    private long deadline;

    public DelayedRunnable(Handler handler) {
        this.handler = handler;
        if (backgroundHandler == null || !backgroundHandler.getLooper().getThread().isAlive()) {
            HandlerThread handlerThread = new HandlerThread("REALTIME_HANDLER_BACKGROUND_THREAD");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    protected abstract void execute();

    public final void schedule(long milliseconds) {
        handler.postDelayed(this, milliseconds);
        // The fallback deadline is 100 ms past the requested delay. For schedule(5000) at time t
        // it is t+5100, and the polling check may run it up to about a second after that.
        deadline = System.currentTimeMillis() + milliseconds + 100;
        checkDeadline();
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    public final synchronized void cancel() {
        cancelled = true;
        handler.removeCallbacks(this);
    }

    final synchronized void checkDeadline() {
        if (!cancelled) {
            if (System.currentTimeMillis() > deadline) {
                // The callback is removed before posting so the runnable is not queued twice.
                handler.removeCallbacks(this);
                handler.post(this);
            } else {
                // This polling chain stops once the runnable is cancelled or has run, because run
                // also sets cancelled. It also stops once quitBackgroundThread has let the shared
                // handler go; the post to handler still runs the runnable.
                final Handler background = backgroundHandler;
                if (background != null) {
                    background.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkDeadline();
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public synchronized void run() {
        if (cancelled) {
            return;
        }
        // Setting the flag before execute means each instance runs at most once, even if it is
        // posted again.
        cancelled = true;
        execute();
    }
}
