/*
 * Helpers shared by the tests. They provide a polling wait that keeps Robolectric's main looper
 * running, reflective access to P2PKitInternal's private static worker thread and handler, and a
 * disable that waits for the worker to end. All waits use wall-clock time with a 20 s limit,
 * because the kit works on its own threads.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part in a test: runs the main looper until a condition holds.
 */
final class Host {

    private Host() {
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 20 s in real time; the condition is polled about every 10 ms and the test
        // fails with the given label once it passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling the main looper runs posted callbacks, which is what lets conditions that
            // depend on them become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final step posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Disables the kit if it is enabled and waits until its worker thread has ended.
     */
    static void disable() throws Exception {
        // Taken before disabling, so the wait has the thread that was running; awaitEnd treats
        // null as already ended.
        Thread worker = worker();
        if (P2PKit.isEnabled()) {
            P2PKit.disable();
        }
        awaitEnd(worker);
    }

    static Thread worker() throws Exception {
        // Reads a private static field by name; renaming that field breaks these helpers with
        // NoSuchFieldException.
        Field worker = P2PKitInternal.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        return (Thread) worker.get(null);
    }

    static Handler workerHandler() throws Exception {
        Field handler = P2PKitInternal.class.getDeclaredField("workerHandler");
        handler.setAccessible(true);
        return (Handler) handler.get(null);
    }

    /**
     * Lets the kit's worker run what is queued for it now; false when that killed it.
     */
    static boolean workerSurvives() throws Exception {
        final Thread worker = worker();
        final CountDownLatch reached = new CountDownLatch(1);
        // A marker posted behind everything queued now: reaching it, or the thread dying, ends the
        // wait.
        workerHandler().post(reached::countDown);
        await("worker", () -> reached.getCount() == 0 || !worker.isAlive());
        return worker.isAlive();
    }

    interface Wait {
        void run() throws InterruptedException;
    }

    /** A task for a thread of the host that waits as told. */
    static Runnable quietly(final Wait wait) {
        // Restores the interrupt flag instead of dropping it, since a Runnable cannot throw
        // InterruptedException.
        return () -> {
            try {
                wait.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    static void awaitEnd(final Thread worker) throws Exception {
        await("teardown", () -> worker == null || !worker.isAlive());
    }
}
