/*
 * Drives the kit's discovery state through its lifecycle under Robolectric. A Behind instance sits
 * behind the kit, and a Recorder collects every listener callback as a string. Each test assigns
 * behind first and tearDown closes it, so a test that never assigns it fails in tearDown. Work
 * done on other threads is waited for with Host.await, which also runs the main looper. Final
 * event lists are compared whole, so their order is checked as well.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongException;
import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.DefaultDiscoveryManager;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryService;
import ch.solrerix.p2pkit.internal.net.NetService;
import ch.solrerix.p2pkit.internal.relay.NetServiceConnector;
import ch.solrerix.p2pkit.internal.util.DelayedRunnable;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryStateTest {

    /**
     * JUnit builds a new instance for each test, so recorded events never carry over between
     * tests.
     */
    private final Recorder recorder = new Recorder();
    private Behind behind;

    @After
    public void tearDown() throws Exception {
        behind.close();
    }

    /**
     * Shared start for tests that need discovery running: Behind(true), then a start whose
     * expected state is 8, which the first test asserts again.
     */
    private void startDiscovery() throws Exception {
        behind = new Behind(true);
        behind.begin(recorder);
        // Bluetooth LE runs, Wi-Fi Direct is unsupported
        behind.startDiscovery(recorder, "info".getBytes(), 8);
    }

    @Test
    public void startLoseAndRegainTheServerThenStop() throws Exception {
        startDiscovery();
        assertEquals(8, P2PKit.getDiscoveryState());

        // Dropping the relay must move the state to 32, and the recorder has to see that before
        // the getter is checked.
        behind.stopRelay();
        Host.await("state 32", () -> recorder.has("state 32"));
        assertEquals(32, P2PKit.getDiscoveryState());

        behind.startRelay(10, 12);
        AlarmManager alarms = (AlarmManager) behind.app.getSystemService(Context.ALARM_SERVICE);
        // The reconnect is scheduled as an alarm, and Robolectric only records alarms. The test
        // takes the saved intent of the next scheduled alarm and delivers it by hand.
        Intent connect = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // the alarm may also reach a new instance of the service, which nothing has started
        Robolectric.buildService(NetService.class).create().withIntent(connect).startCommand(0, 1);
        // Delivering the same intent to the running service is what reconnects; the wait then
        // counts the second proxy handshake on the relay.
        behind.net.withIntent(connect).startCommand(0, 1);
        Host.await("second proxy handshake", () -> behind.proxyConnections == 2);
        behind.appConnected();
        // A count of 2 means state 8 was reported again after 32, not only at the first start.
        Host.await("state 8 again", () -> recorder.count("state 8") == 2);

        P2PKit.stopDiscovery();
        // The stop alone is not waited on: destroyDiscoveryWhenUnbound is called before state -1
        // can be expected.
        behind.destroyDiscoveryWhenUnbound();
        Host.await("state -1", () -> recorder.has("state -1"));
        assertEquals(-1, P2PKit.getDiscoveryState());
        // The whole list proves there were no extra or repeated state changes between the four
        // expected ones.
        assertEquals("[state 8, state 32, state 8, state -1]", recorder.events.toString());
    }

    @Test
    public void disableWhileDiscovering() throws Exception {
        startDiscovery();
        final List<String> ran = new ArrayList<>();
        // Built before the disable, on the main looper; it must still run when scheduled after the
        // kit is gone.
        DelayedRunnable builtBefore = new DelayedRunnable(new Handler(Looper.getMainLooper())) {
            @Override
            public void execute() {
                ran.add("ran");
            }
        };
        P2PKit.disable();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("disabled", () -> recorder.has("disabled"));
        assertFalse(P2PKit.isEnabled());
        // scheduled after the disable let the shared background thread go
        builtBefore.schedule(100);
        // Idling 200 ms of main looper time passes the 100 ms delay, so the runnable runs, and the
        // list shows it ran exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("ran"), ran);
    }

    @Test
    public void peerEventQueuedBehindTheStopIsDropped() throws Exception {
        // Behind(false) and no start through P2PKit: the DiscoveryService is started directly on a
        // thread the test owns.
        behind = new Behind(false);
        behind.begin(recorder);
        // Set by hand because no discovery start has set an ephemeral id in this test.
        DiscoveryConfig.setEphemeralId(new UniqueId());
        final HandlerThread thread = new HandlerThread("discovery");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        final CountDownLatch hold = new CountDownLatch(1);
        // The first task blocks the discovery thread on hold, so everything posted after it queues
        // behind it.
        handler.post(Host.quietly(hold::await));
        final DiscoveryService service = behind.discovery.get();
        NetServiceConnector gateway = new NetServiceConnector(handler);
        service.start(gateway, handler, new DefaultDiscoveryManager(handler, gateway));
        // onDestroy runs on its own thread. The wait below lasts until that thread blocks, which
        // the label names as the stop being queued behind the held handler.
        final Thread destroying = new Thread(service::onDestroy);
        destroying.start();
        Host.await("stop queued", () -> destroying.getState() == Thread.State.WAITING);
        // the event below runs once onDestroy has returned
        handler.post(Host.quietly(destroying::join));
        service.onPeerDiscovered(new PeerInternal(UUID.randomUUID(), null, 0));
        hold.countDown();
        final CountDownLatch handled = new CountDownLatch(1);
        handler.post(handled::countDown);
        // The wait ends if the queue is drained or the thread has died; the assertion tells the
        // two apart, so a crash in the late event fails at once instead of timing out.
        Host.await("event handled", () -> handled.getCount() == 0 || !thread.isAlive());
        assertTrue("the discovery thread died", thread.isAlive());
        thread.quit();
    }

    @Test
    public void relayRefusingOurProtocolVersionDisables() throws Exception {
        // The second argument 11 is what the test name ties to a protocol version the relay
        // refuses; the kit must report error 140 and then disable itself.
        behind = new Behind(true, 11);
        behind.begin(recorder);
        P2PKit.startDiscovery(null, DiscoveryPowerMode.HIGH_PERFORMANCE, recorder);
        Host.await("disabled", () -> recorder.has("disabled"));
        assertEquals("[error 140, disabled]", recorder.events.toString());
        assertFalse(P2PKit.isEnabled());
    }

    @Test
    public void tooLongInfoAndCallsWhileDisabledThrow() throws Exception {
        behind = new Behind(true);
        behind.begin(recorder);
        try {
            // 441 is one byte over the 440 the catch comment gives, and the check throws at the
            // call.
            P2PKit.startDiscovery(new byte[441], DiscoveryPowerMode.HIGH_PERFORMANCE, recorder);
            fail("441 bytes of discovery info passed");
        } catch (DiscoveryInfoTooLongException expected) {
            // 440 at most
        }
        // Host.disable also waits for the worker to end, so the two following calls meet a fully
        // disabled kit.
        Host.disable();
        try {
            P2PKit.startDiscovery(null, DiscoveryPowerMode.HIGH_PERFORMANCE, recorder);
            fail("start while disabled passed");
        } catch (NotEnabledException expected) {
            // disabled
        }
        try {
            P2PKit.stopDiscovery();
            fail("stop while disabled passed");
        } catch (NotEnabledException expected) {
            // disabled
        }
    }
}
