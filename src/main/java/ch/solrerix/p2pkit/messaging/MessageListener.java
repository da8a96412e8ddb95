package ch.solrerix.p2pkit.messaging;

import ch.solrerix.p2pkit.discovery.Peer;

/**
 * Interface used to get notified when a message from a peer has been received.
 */
public interface MessageListener {

    /**
     * Called when a message has been received.
     *
     * @param message The received message
     * @param peer    The peer which sent the message
     */
    void onMessageReceived(byte[] message, Peer peer);

}
