package ch.solrerix.p2pkit.messaging;

import ch.solrerix.p2pkit.discovery.PeerInternal;

/**
 * Internal-only interface that receives message updates from messaging, used to connect different internal modules.
 */
public interface MessageListenerInternal {

    /**
     * Called when a message is received from a peer.
     *
     * @param message the message content
     * @param sender  sender peer
     */
    void onMessageReceived(byte[] message, PeerInternal sender);
}
