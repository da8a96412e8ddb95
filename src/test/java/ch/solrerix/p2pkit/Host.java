package ch.solrerix.p2pkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The host's part in a test: runs the main looper until a condition holds.
 */
final class Host {

    private Host() {
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Disables the kit if it is enabled and waits until its worker thread has ended.
     */
    static void disable() throws Exception {
        Thread worker = worker();
        if (P2PKit.isEnabled()) {
            P2PKit.disable();
        }
        awaitEnd(worker);
    }

    static Thread worker() throws Exception {
        java.lang.reflect.Field worker = P2PKitInternal.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        return (Thread) worker.get(null);
    }

    static void awaitEnd(final Thread worker) throws Exception {
        await("teardown", () -> worker == null || !worker.isAlive());
    }
}
