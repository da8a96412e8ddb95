/*
 * Declares the client side of peer discovery: listener registration, binding and unbinding the
 * discovery service through a Context, reading the state, stopping scans and looking up known
 * peers by UUID.
 */
package ch.solrerix.p2pkit.internal.discovery;

import android.content.Context;

import ch.solrerix.p2pkit.discovery.PeerInternal;

import java.util.UUID;

public interface DiscoveryManager {

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    void addPeerListener(PeerListener listener);

    void removePeerListener(PeerListener listener);

    int getState();

    void bind(Context context);

    void unbind(Context context);

    void stopScanning();

    boolean hasPeer(UUID peerId);

    PeerInternal getPeer(UUID peerId);

}
