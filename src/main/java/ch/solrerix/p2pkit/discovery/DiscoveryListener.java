package ch.solrerix.p2pkit.discovery;

/**
 * A discovery listener is used to get notified about peer discovery updates.
 */
public interface DiscoveryListener {

    /**
     * Discovery status code meaning discovery is on.
     */
    int STATE_ON = 0;

    /**
     * Discovery status code meaning discovery is off.
     */
    int STATE_OFF = -1;

    /**
     * Discovery status code meaning Bluetooth LE discovery is suspended.
     */
    int STATE_BLE_DISCOVERY_SUSPENDED = 1 << 0;

    /**
     * Discovery status code meaning WiFi discovery is suspended.
     */
    int STATE_WIFI_DISCOVERY_SUSPENDED = 1 << 1;

    /**
     * Discovery status code meaning Bluetooth LE discovery is not supported by this device.
     */
    int STATE_BLE_DISCOVERY_UNSUPPORTED = 1 << 2;

    /**
     * Discovery status code meaning WiFi discovery is not supported by this device.
     */
    int STATE_WIFI_DISCOVERY_UNSUPPORTED = 1 << 3;

    /**
     * Discovery status code indicating that Location suspends discovery.
     */
    int STATE_LOCATION_SUSPENDED = 1 << 4;

    /**
     * Discovery status code indicating that the server connection is unavailable.
     */
    int STATE_SERVER_CONNECTION_UNAVAILABLE = 1 << 5;

    /**
     * Discovery status code indicating that the app does not have the location permission.
     */
    int STATE_LOCATION_PERMISSION_NOT_GRANTED = 1 << 6;

    /**
     * Called when the discovery state has changed.
     * @param newState New discovery state which is a combination of the <code>STATE_*</code> flags when
     *                 the value is greater than or equal to 0, or a single <code>STATE_*</code> flag
     *                 when the value is smaller than 0.
     */
    void onStateChanged(int newState);

    /**
     * Called when a {@link ch.solrerix.p2pkit.discovery.Peer} was discovered.
     *
     * @param peer The discovered peer
     */
    void onPeerDiscovered(Peer peer);

    /**
     * Called when a {@link ch.solrerix.p2pkit.discovery.Peer} is lost.
     * @param peer The {@link ch.solrerix.p2pkit.discovery.Peer} that was lost
     */
    void onPeerLost(Peer peer);

    /**
     * Called when {@link ch.solrerix.p2pkit.discovery.Peer#getDiscoveryInfo()} has changed.
     * @param peer The {@link ch.solrerix.p2pkit.discovery.Peer} whose discovery info has changed
     */
    void onPeerUpdatedDiscoveryInfo(Peer peer);

    /**
     * Called when the proximity strength of a {@link ch.solrerix.p2pkit.discovery.Peer} has changed.
     * @param peer The {@link ch.solrerix.p2pkit.discovery.Peer} whose proximity strength has changed
     */
    void onProximityStrengthChanged(Peer peer);

}
