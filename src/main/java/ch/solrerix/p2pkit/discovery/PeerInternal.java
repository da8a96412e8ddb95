/*
 * Value holding a peer's id, discovery bytes and proximity strength, identified only by its id.
 */
package ch.solrerix.p2pkit.discovery;

import java.util.UUID;

public final class PeerInternal {

    private final UUID peerId;
    private final byte[] discoveryInfo;
    private final int proximityStrength;

    public PeerInternal(UUID peerId, byte[] discoveryInfo, int proximityStrength) {
        this.peerId = peerId;
        // Keeps the caller's array by reference without copying it.
        this.discoveryInfo = discoveryInfo;
        this.proximityStrength = proximityStrength;
    }

    public final UUID getPeerId() {
        return peerId;
    }

    public final byte[] getDiscoveryInfo() {
        // Returns a fresh copy so callers cannot change the stored bytes, and null stays null.
        return discoveryInfo == null ? null : discoveryInfo.clone();
    }

    public final int getProximityStrength() {
        return proximityStrength;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PeerInternal that = (PeerInternal) o;
        // Only peerId counts, so the same peer with new discovery info or strength compares equal.
        // A null peerId throws here and in hashCode.
        return peerId.equals(that.peerId);
    }

    @Override
    public final int hashCode() {
        return peerId.hashCode();
    }
}
