package ch.solrerix.p2pkit.internal.net;

import ch.solrerix.messaging.message.UserMessage;

/**
 * Gets UserMessage objects, while ConnectionListener gets raw bytes.
 */
public interface MessageListener {

    /**
     * Called when a new message has been received.
     * 
     * @param message
     *            the received message
     */
    void onMessage(UserMessage message);
}
