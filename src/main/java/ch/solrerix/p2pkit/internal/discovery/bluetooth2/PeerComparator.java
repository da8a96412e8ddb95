/*
 * Orders peers so the best candidate comes first. Each score is 100, plus the ProximityTracker
 * weight for the peer's uuid, plus a failure bonus, and a higher score compares as smaller.
 * PeerList.getBestPeer passes it to Collections.min, which therefore yields the highest-scoring
 * peer.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth2;

import ch.solrerix.p2pkit.internal.discovery.ble.BleDiscoveryBase;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;

import java.util.Comparator;

/**
 * Orders peers by descending score.
 */
public final class PeerComparator implements Comparator<BleDiscoveryBase.Peer> {
    final ProximityTracker proximityTracker;
    final PeerList peerList;

    public PeerComparator(PeerList peerList, ProximityTracker proximityTracker) {
        this.peerList = peerList;
        this.proximityTracker = proximityTracker;
    }

    @Override
    public final int compare(BleDiscoveryBase.Peer peer1, BleDiscoveryBase.Peer peer2) {
        // score: scan weight plus a bonus that shrinks with every failure
        int u1 = 100 + proximityTracker.getWeight(peer1.uuid);
        // The bonus is 1000 minus 330 per failure, floored at 0: 0 failures give 1000, 1 gives
        // 670, 3 give 10, and 4 or more give 0.
        u1 += Math.max(1000 - 33 * peer1.failures * 10, 0);
        int u2 = 100 + proximityTracker.getWeight(peer2.uuid);
        u2 += Math.max(1000 - 33 * peer2.failures * 10, 0);
        if (u1 == u2) {
            return 0;
        } else if (u1 < u2) {
            return 1;
        } else { // u1 > u2
            return -1;
        }
    }
}
