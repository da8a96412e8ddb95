/*
 * Receives the four peer events, each carrying the affected peer: discovery, loss, proximity
 * change and info update.
 */
package ch.solrerix.p2pkit.internal.discovery;

import ch.solrerix.p2pkit.discovery.PeerInternal;

public interface PeerListener {

    void onPeerDiscovered(PeerInternal peer);

    void onPeerLost(PeerInternal peer);

    void onPeerProximityChanged(PeerInternal peer);

    void onPeerInfoUpdated(PeerInternal peer);
}
