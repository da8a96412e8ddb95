/*
 * Receives relayed discovery unicast messages delivered by a gateway.
 */
package ch.solrerix.p2pkit.internal.relay;

import ch.solrerix.messaging.message.DiscoveryUnicastMessage;

public interface MessageSink {
    void onMessage(DiscoveryUnicastMessage message);
}
