/*
 * Keeps discovered peers in insertion order. Lookups scan the list linearly. The best peer is
 * picked on every call from the current weights and failure counts, rather than kept sorted.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth2;

import ch.solrerix.p2pkit.internal.discovery.ble.BleDiscoveryBase.Peer;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PeerList {
    private static final String TAG = PeerList.class.getSimpleName();
    public final List<Peer> peers = new LinkedList<Peer>();

    public final boolean removePeer(Peer peer) {
        return peers.remove(peer);
    }

    public final int getPeerCount() {
        return peers.size();
    }

    public final Peer findPeer(String address) {
        for (Peer peer : peers) {
            if (peer.hasAddress(address)) {
                return peer;
            }
        }
        return null;
    }

    /**
     * The first peer in PeerComparator order, or null when the list is empty.
     */
    public final Peer getBestPeer(ProximityTracker proximityTracker) {
        if (peers.isEmpty()) {
            return null;
        }
        // PeerComparator puts higher scores first, so the minimum is the highest-scoring peer. The
        // empty check above is needed because Collections.min throws NoSuchElementException on an
        // empty collection.
        return Collections.min(peers, new PeerComparator(this, proximityTracker));
    }
}
