package ch.solrerix.p2pkit.discovery;

import java.util.UUID;

/**
 * Class containing data describing a peer.
 */
public final class Peer {

    private final UUID mPeerId;
    private final byte[] mDiscoveryInfo;
    private final int mProximityStrength;

    public Peer(PeerInternal peer) {
        mPeerId = peer.getPeerId();
        mDiscoveryInfo = peer.getDiscoveryInfo();
        mProximityStrength = peer.getProximityStrength();
    }

    /**
     * Get the id of the peer.
     * @return The id of the peer
     */
    public UUID getPeerId() {
        return mPeerId;
    }

    /**
     * Get the discovery info of the peer.
     * @return A copy of the discovery info, or null if there is none
     */
    public byte[] getDiscoveryInfo() {
        // Returns a clone, so callers changing the result never alter this peer's stored bytes;
        // null stays null.
        return (mDiscoveryInfo == null) ? null : mDiscoveryInfo.clone();
    }

    /**
     * Get the proximity strength of the peer.
     * @return The proximity strength
     */
    public int getProximityStrength() {
        return mProximityStrength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Peer peer = (Peer) o;
        // Equality uses only the peer id, so two peers with different discovery info or proximity
        // strength still compare equal.
        return mPeerId.equals(peer.mPeerId);
    }

    @Override
    public int hashCode() {
        // Uses only the peer id, to stay consistent with equals.
        return mPeerId.hashCode();
    }

}
