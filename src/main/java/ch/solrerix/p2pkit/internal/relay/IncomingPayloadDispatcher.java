/*
 * Filters relayed user messages and passes each payload on to the registered message listeners,
 * together with the matching known peer. A message is dropped if its payload or sender is missing.
 * It is also dropped if its recipient UUID does not parse or is not this node's id, if its sender
 * UUID does not parse, or if DiscoveryManager has no peer for the sender. The dispatcher is a
 * PayloadListener, so it receives each message through onPayload.
 */
package ch.solrerix.p2pkit.internal.relay;

import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager;
import ch.solrerix.p2pkit.messaging.MessageListenerInternal;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IncomingPayloadDispatcher implements PayloadListener {

  private static final String logTag = IncomingPayloadDispatcher.class.getSimpleName();

  public final NetworkGateway gateway;
  public final DiscoveryManager discovery;

  /**
   * Every registered listener gets every accepted payload. Because this is a HashSet, the call
   * order is unspecified and equal listeners are kept only once.
   */
  public final Set<MessageListenerInternal> listeners = new HashSet<>();


  public IncomingPayloadDispatcher(NetworkGateway gateway, DiscoveryManager discoveryManager) {
    this.discovery = discoveryManager;
    this.gateway = gateway;
  }

  @Override
  public final void onPayload(UserMessage message) {
    // A null sender is rejected early, so the sender parse further down only has to cope with
    // malformed strings.
    if (message == null || message.payload == null || message.getSenderProxyId() == null) {
      return;
    }
    // validate that this is for me
    UUID recipient;
    try {
      // A null recipient makes UUID.fromString throw NullPointerException, which is caught here
      // along with malformed ids.
      recipient = UUID.fromString(message.getRecipientProxyId());
    } catch (IllegalArgumentException | NullPointerException e) {
      return;
    }
    if (!DiscoveryConfig.getNodeId().equals(recipient)) {
      return;
    }
    // validate the sender
    UUID sender;
    try {
      sender = UUID.fromString(message.getSenderProxyId());
    } catch (IllegalArgumentException | NullPointerException e) {
      return;
    }
    // look up the peer & generate the event
    final PeerInternal peer = discovery.getPeer(sender);
    // Payloads from senders that DiscoveryManager does not track are silently discarded.
    if (peer == null) {
      // if we don't know the peer, just forget it.
      return;
    }
    // matched the peer, deliver the payload
    final byte[] bytes = message.payload;
    // The same byte array instance is handed to each listener.
    for (MessageListenerInternal listener : listeners) {
      listener.onMessageReceived(bytes, peer);
    }
  }
}
