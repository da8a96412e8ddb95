/*
 * Receives relayed user messages that carry application payloads.
 */
package ch.solrerix.p2pkit.internal.relay;

import ch.solrerix.messaging.message.UserMessage;

public interface PayloadListener {
  void onPayload(UserMessage message);
}
