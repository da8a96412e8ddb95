/*
 * Stand-in for the Wi-Fi Direct radio under Robolectric, whose WifiP2pManager cannot discover
 * peers or set the device name: a shadow that keeps the device name that is set (and announces it
 * as the device does, with WIFI_P2P_THIS_DEVICE_CHANGED_ACTION), or refuses every name while a
 * test asks it to, and hands the code the peer list that a test provides. Everything else stays
 * with Robolectric's own shadow.
 */
package ch.solrerix.radio;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class WifiDirectRadio extends ShadowWifiP2pManager {

    /** The peers in range, as a test provides them. */
    public static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    /** The device name, as last set. */
    public static volatile String deviceName;
    public static volatile boolean discovering;
    /** Whether the radio refuses every name, as a device does that takes no such name. */
    public static volatile boolean refuseNames;
    /** How often the code asked for a name. */
    public static volatile int nameRequests;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = true;
        // Success comes at once on the calling thread, and a null listener throws here. Android's
        // WifiP2pManager, unlike this stub, accepts null and replies through the channel's looper.
        listener.onSuccess();
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        listener.onSuccess();
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        synchronized (peers) {
            // The list arrives at once on the calling thread, not later through the channel as on
            // Android.
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel channel, String name, WifiP2pManager.ActionListener listener) {
        nameRequests++;
        if (refuseNames) {
            listener.onFailure(WifiP2pManager.ERROR);
            return;
        }
        deviceName = name;
        listener.onSuccess();
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        synchronized (peers) {
            peers.clear();
        }
        deviceName = null;
        discovering = false;
        refuseNames = false;
        nameRequests = 0;
    }
}
