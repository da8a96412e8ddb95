package ch.solrerix.p2pkit.internal.discovery;

import ch.solrerix.p2pkit.discovery.PeerInternal;

/**
 * Event sink for {@link DiscoveryService}. The methods exposed by this interface indicate changes to the
 * available peers, both maintained by and accessible on the controlled discovery service.
 */
interface DiscoveryEventSink {

    /**
     * Called whenever the discovery state may have changed. The receiver compares with getState(),
     * since calls can repeat without an actual change.
     */
    void onDiscoveryStateChanged();

    /**
     * The service discovered a new peer.
     *
     * @param peer the peer that has been discovered.
     */
    void onPeerDiscovered(PeerInternal peer);

    /**
     * The controlled service has lost contact with a peer.
     *
     * @param peer the peer that has been lost.
     */
    void onPeerLost(PeerInternal peer);

    /**
     * An previously discovered peer changed its proximity to the local peer.
     *
     * @param peer the peer with the updated distance.
     */
    void onPeerProximityChanged(PeerInternal peer);

    /**
     * Discovery info of a known peer has changed.
     */
    void onPeerInfoUpdated(PeerInternal peer);
}
