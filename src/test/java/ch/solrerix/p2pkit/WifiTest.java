/*
 * Robolectric tests of Wi-Fi Direct discovery in which the WifiDirectRadio shadow replaces
 * WifiP2pManager, so the device name, the peer list and name refusals live in its static fields.
 * setUp clears that state and declares the Wi-Fi Direct feature. It then begins and starts
 * discovery, creates one remote peer and broadcasts the device's current name, in that order, so
 * each test starts with a running discovery that knows the name to back up. Tests act only through
 * broadcasts and the shadow's fields. They wait on the recorder's event texts or on those fields
 * for the outcome.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Base64;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BeaconPacket;
import ch.solrerix.p2pkit.internal.discovery.packet.DiscoveryPacket;
import ch.solrerix.p2pkit.internal.util.UniqueId;
import ch.solrerix.radio.WifiDirectRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Wi-Fi Direct discovery through the device name, on the radio stand-in. This device has no
 * Bluetooth LE, so a running discovery is in state 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectRadio.class)
public class WifiTest {

    /**
     * Events as text; the tests look for entries such as "state 6", or "discovered " or "lost "
     * followed by a peer id, and count them.
     */
    private final Recorder recorder = new Recorder();
    private Behind behind;
    private RemotePeer remote;

    @Before
    public void setUp() throws Exception {
        // the radio as it is before any test
        WifiDirectRadio.reset();
        behind = new Behind(false);
        // Robolectric's package manager reports a feature as absent until it is set, so this must
        // come before discovery begins.
        shadowOf(behind.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        behind.begin(recorder);
        behind.startDiscovery(recorder, null, 4);
        remote = new RemotePeer(behind);
        // the device tells its name as it is
        behind.app.sendBroadcast(thisDevice("Alice's Phone"));
    }

    @After
    public void tearDown() throws Exception {
        remote.closeBlocking();
        behind.close();
    }

    /**
     * Builds the broadcast the system sends when the local device's Wi-Fi Direct details change;
     * only the name is filled in, and the address and status keep WifiP2pDevice's defaults.
     */
    private static Intent thisDevice(String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        return new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
    }

    /** A device name carrying one advertisement: the 'W' marker, then the packet, in Base64. */
    private static String advertisement(UniqueId ephemeralId, int appId) {
        // The marker byte goes first, then the packet. For n packet bytes, NO_WRAP gives
        // 4·ceil((n+1)/3) characters with no line break: for example, 29 packet bytes make a
        // 40-character name, which the tests compare with equals.
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        name.write('W');
        byte[] packet = new DiscoveryPacket(new BeaconPacket(ephemeralId), appId).toBytes();
        name.write(packet, 0, packet.length);
        return Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP);
    }

    private static void peer(String address, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        // The shadow copies this list under the same lock in requestPeers, so a copy never sees an
        // add half done.
        synchronized (WifiDirectRadio.peers) {
            WifiDirectRadio.peers.add(device);
        }
    }

    @Test
    public void ownPacketGoesIntoTheDeviceNameAndStopRestoresIt() throws Exception {
        // The expected name is rebuilt from the same ephemeral id, with the token's shortId as app
        // id, so it matches only the code's own advertisement.
        final String own = advertisement(DiscoveryConfig.getEphemeralId(), DiscoveryConfig.getToken().shortId);
        Host.await("own packet", () -> own.equals(WifiDirectRadio.deviceName));
        // The name broadcast in setUp must have been kept as the backup before being replaced.
        assertEquals("Alice's Phone", DiscoveryConfig.getBackupDeviceName());
        // an app without the right to rename the device cannot hand in another name to restore
        behind.app.sendBroadcast(new Intent("P2PKIT_INTERNAL.ACTION_BROADCAST_BACKUP_DEVICE_NAME")
                .putExtra("P2PKIT_INTERNAL.EXTRA_BACKUP_DEVICE_NAME", "Mallory's Phone"));
        // Idling delivers that broadcast before discovery stops, so the restore checked below also
        // shows that the handed-in name was not taken.
        shadowOf(Looper.getMainLooper()).idle();

        // The original name must come back once discovery is stopped and destroyed; the test polls
        // for it rather than checking at once.
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("name restored", () -> "Alice's Phone".equals(WifiDirectRadio.deviceName));
    }

    @Test
    public void refusedNameIsNotRetriedAsItIs() throws Exception {
        // the radio refuses the advertisement that the device name above asks for
        WifiDirectRadio.refuseNames = true;
        // At least one setDeviceName call must reach the shadow, which answers it with ERROR
        // instead of recording the name.
        Host.await("name request", () -> WifiDirectRadio.nameRequests > 0);
        assertTrue(Host.workerSurvives());
        // our packet alone already fits the shorter name: there is nothing shorter to try
        assertEquals(1, WifiDirectRadio.nameRequests);
    }

    @Test
    public void peerInTheListIsResolvedThenLost() throws Exception {
        // A second peer advertising app id shortId + 1, that is, a different app, which must not
        // be reported as discovered.
        RemotePeer otherApp = new RemotePeer(behind);
        peer("02:00:00:00:00:01", "Bob's Phone");
        peer("02:00:00:00:00:02", advertisement(otherApp.ephemeralId, DiscoveryConfig.getToken().shortId + 1));
        peer("02:00:00:00:00:03", advertisement(remote.ephemeralId, DiscoveryConfig.getToken().shortId));
        // The peers-changed broadcast carries no list. The code is expected to fetch it with
        // requestPeers, which the shadow answers with a copy of the three devices.
        behind.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Exactly one discover request must reach the peer whose advertisement carries this app's
        // id; the response sent next completes the handshake.
        Host.await("discover request", () -> remote.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.DISCOVER_REQUEST) == 1);
        remote.sendDiscovery(DiscoveryMessageType.DISCOVER_RESPONSE, "over wifi".getBytes());
        Host.await("discovered", () -> recorder.has("discovered " + remote.id));
        // the other app's peer got nothing but its own handshake answer
        assertEquals(1, otherApp.count(null, null));
        // One discovery from three listed devices: the plain name and the other app's
        // advertisement count for nothing.
        assertEquals(1, recorder.count("discovered"));
        otherApp.closeBlocking();

        // After the "wifiDiscovery" and "peers" entries are aged by 61000 ms, the next refresh
        // must report the peer lost.
        behind.age(61000, "wifiDiscovery", "peers");
        // the refresh runs every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.await("lost", () -> recorder.has("lost " + remote.id));
    }

    private static Intent wifiState(int state, int previous) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
    }

    @Test
    public void wifiOffSuspendsDiscovery() throws Exception {
        behind.app.sendBroadcast(wifiState(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED));
        // With Wi-Fi disabled, discovery is expected to move to state 6 rather than end.
        Host.await("state 6", () -> recorder.has("state 6"));
        behind.app.sendBroadcast(wifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED));
        // Each poll advances the main looper by 100 ms so that delayed work posted on it can run.
        // The count reaches 2 because the first state 4 came from setUp.
        Host.await("state 4 again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return recorder.count("state 4") == 2;
        });
    }
}
