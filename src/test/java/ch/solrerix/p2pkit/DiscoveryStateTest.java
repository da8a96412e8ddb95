package ch.solrerix.p2pkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongException;
import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryStateTest {

    private final Recorder recorder = new Recorder();
    private Behind behind;

    @After
    public void tearDown() throws Exception {
        behind.close();
    }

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

        behind.stopRelay();
        Host.await("state 32", () -> recorder.has("state 32"));
        assertEquals(32, P2PKit.getDiscoveryState());

        behind.startRelay(10, 12);
        AlarmManager alarms = (AlarmManager) behind.app.getSystemService(Context.ALARM_SERVICE);
        Intent connect = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        behind.net.withIntent(connect).startCommand(0, 1);
        Host.await("second proxy handshake", () -> behind.proxyConnections == 2);
        behind.appConnected();
        Host.await("state 8 again", () -> recorder.count("state 8") == 2);

        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("state -1", () -> recorder.has("state -1"));
        assertEquals(-1, P2PKit.getDiscoveryState());
        assertEquals("[state 8, state 32, state 8, state -1]", recorder.events.toString());
    }

    @Test
    public void disableWhileDiscovering() throws Exception {
        startDiscovery();
        P2PKit.disable();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("disabled", () -> recorder.has("disabled"));
        assertFalse(P2PKit.isEnabled());
    }

    @Test
    public void relayRefusingOurProtocolVersionDisables() throws Exception {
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
            P2PKit.startDiscovery(new byte[441], DiscoveryPowerMode.HIGH_PERFORMANCE, recorder);
            fail("441 bytes of discovery info passed");
        } catch (DiscoveryInfoTooLongException expected) {
            // 440 at most
        }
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
