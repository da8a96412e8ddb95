/*
 * Callbacks for discovery state changes and per-peer events, plus the integer state codes.
 */
package ch.solrerix.p2pkit.discovery;

public interface DiscoveryListenerInternal {

    /* Internal p2pkit state */
    int STATE_ON                                    = 0x0000;
    /**
     * STATE_OFF sets every bit and equals -1, while STATE_ON is zero. The other codes take one bit
     * each, so 0x0001 | 0x0010 gives 0x0011.
     */
    int STATE_OFF                                   = 0xFFFFFFFF;
    int STATE_BLE_DISCOVERY_SUSPENDED               = 0x0001;
    int STATE_WIFI_DISCOVERY_SUSPENDED              = 0x0002;
    int STATE_BLE_DISCOVERY_UNSUPPORTED             = 0x0004;
    int STATE_WIFI_DISCOVERY_UNSUPPORTED            = 0x0008;
    int STATE_LOCATION_SUSPENDED                    = 0x0010;
    int STATE_SERVER_CONNECTION_UNAVAILABLE         = 0x0020;
    int STATE_LOCATION_PERMISSION_NOT_GRANTED       = 0x0040;

    void onStateChanged(int state);

    void onPeerDiscovered(PeerInternal peer);

    void onPeerLost(PeerInternal peer);

    void onPeerUpdatedDiscoveryInfo(PeerInternal peer);

    void onProximityStrengthChanged(PeerInternal peer);
}
