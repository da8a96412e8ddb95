/*
 * Handles relayed discovery unicast messages and sends outbound ones. Incoming messages arrive
 * through onMessage, and each must pass isValid. Discovery, response and update messages go to the
 * optional DiscoveryCallback. Discovery requests, responses flagged as inverse, and loss and ping
 * messages feed InverseDiscoveryManager. Outbound messages go through send. While the gateway is
 * not connected they wait in a FIFO queue, which is flushed on the next STATE_CONNECTED. The
 * router registers itself with the gateway for messages and state in its constructor.
 */
package ch.solrerix.p2pkit.internal.relay;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/*
 * This class dispatches incoming messages to their respective handlers
 * and serializes outbound message via the network client.
 */
public class UnicastRouter implements MessageSink, StateListener {

  private static final String logTag = UnicastRouter.class.getSimpleName();

  public final NetworkGateway gateway;
  public final InverseDiscoveryManager inverseDiscovery;
  /**
   * This unbounded FIFO holds messages sent while disconnected. It is emptied only when a
   * connection is established.
   */
  private final Queue<DiscoveryUnicastMessage> pendingMessages;

  /**
   * Seeded from the gateway and then driven only by onStateChanged.
   */
  private boolean connected;

  /**
   * Optional. When it is null, discovery, response and update messages skip the callback but still
   * reach inverse discovery where applicable.
   */
  public DiscoveryCallback discoveryCallback;

  public UnicastRouter(NetworkGateway gateway, InverseDiscoveryManager discovery) {
    // save dependencies
    this.gateway = gateway;
    this.inverseDiscovery = discovery;
    this.pendingMessages = new LinkedList<>();
    // register for events
    gateway.addMessageListener(this);
    // The router stays registered with the gateway for as long as the gateway keeps it. It never
    // removes itself.
    gateway.addStateListener(this);
    // init state
    connected = gateway.isConnected();
  }

  @Override
  public final void onMessage(DiscoveryUnicastMessage message) {
    if (message == null || !isValid(message)) {
      return;
    }
    // isValid has already rejected unknown type codes, so fromCode cannot return null here, and a
    // null would make the switch throw.
    switch (DiscoveryMessageType.fromCode(message.discoveryMessageType)) {
      case DISCOVER_REQUEST:
        // A sender id is required before anything is reported.
        if (parseUuid(message) == null) {
          return;
        }
        if (discoveryCallback != null) {
          UUID peerId = parseUuid(message);
          UniqueId uniqueId = parseEphemeralId(message);
          if (peerId != null && uniqueId != null) {
            discoveryCallback.onDiscovered(peerId, uniqueId);
          }
        }
        // Every valid request is also recorded by inverse discovery, even when no callback is set.
        deliverDiscovery(message);
        break;

      case DISCOVER_RESPONSE:
        if (discoveryCallback != null) {
          UUID peerId = parseUuid(message);
          UniqueId uniqueId = parseEphemeralId(message);
          byte[] data = message.discoveryInfo;
          if (peerId != null && uniqueId != null) {
            discoveryCallback.onDiscoveredWithData(peerId, uniqueId, data);
          }
        }
        // check if the peer was inverse discovered
        if (message.inverseDiscovery == 1) {
          // Responses reach inverse discovery only when the inverseDiscovery field is 1. Other
          // responses go only to the callback.
          deliverDiscovery(message);
        }
        break;

      // Updates go only to the callback. Inverse discovery records are not changed by an update.
      case UPDATE:
        if (discoveryCallback != null) {
          UUID peerId = parseUuid(message);
          byte[] data = message.discoveryInfo;
          if (peerId != null) {
            discoveryCallback.onUpdated(peerId, data);
          }
        }
        break;

      case LOST:
        final UUID peerId = parseUuid(message);
        // A parse failure yields null, which onLost ignores.
        inverseDiscovery.onLost(peerId);
        break;

      case PING_REQUEST:
        final UUID requesterId = parseUuid(message);
        // The reply is sent only if the inverse discovery listener tracks the requester.
        inverseDiscovery.respondToPing(requesterId);
        break;
      case PING_RESPONSE:
        final UUID responderId = parseUuid(message);
        // The responder's record is refreshed and its pending ping is cleared.
        inverseDiscovery.onPingResponse(responderId);
        break;
    }
  }

  @Override
  public final void onStateChanged(StateListener.ConnectionState state) {
    // Only a move from disconnected to STATE_CONNECTED flushes the queue. Any other state marks
    // the router disconnected, and later sends are queued.
    if (!connected && (state == ConnectionState.STATE_CONNECTED)) {
      // Either we just got initialized or a disconnect happened in the meantime. This is either the
      // first time we got connected or an automatic reconnect. This means we send the messages
      // which were queued while we were not connected.
      connected = true;
      if (pendingMessages.size() > 0) {
        // The queue is copied and cleared first. Because connected is already true, each send in
        // the loop goes straight to the gateway instead of back into pendingMessages.
        final Queue<DiscoveryUnicastMessage> tempQueue = new LinkedList<>(pendingMessages);
        pendingMessages.clear();
        Iterator<DiscoveryUnicastMessage> iterator = tempQueue.iterator();
        while (iterator.hasNext()) {
          // removes the message
          send(iterator.next());
          iterator.remove();
        }
      }
    }
    else {
      // on any other state we just keep track of the connectivity and don't do anything
      // special given that we will just send the pending messages every time we get connected
      // again
      connected = false;
    }
  }

  //region Helpers

  public static DiscoveryUnicastMessage createMessage(DiscoveryMessageType type) {
    // The type, app id and this node's sender id are filled in. Callers must set the recipient
    // before calling send.
    DiscoveryUnicastMessage message = new DiscoveryUnicastMessage();
    message.setDiscoveryType(type);
    message.setAppId(DiscoveryConfig.getToken().shortId);
    message.setSenderProxyId(DiscoveryConfig.getNodeId().toString());
    return message;
  }

  /**
   * All checks must pass for a message to be accepted: the recipient parses and equals this node's
   * id, the sender parses, any ephemeral id parses, the discovery info is within the size limit,
   * and the type code is known.
   */
  private static boolean isValid(DiscoveryUnicastMessage message) {
    try {
      UUID id = UUID.fromString(message.getRecipientProxyId());
      if (!DiscoveryConfig.getNodeId().equals(id)) {
        return false;
      }
    } catch (IllegalArgumentException | NullPointerException e) {
      return false;
    }
    try {
      UUID.fromString(message.getSenderProxyId());
    } catch (IllegalArgumentException | NullPointerException e) {
      return false;
    }
    if (message.ephemeralId != null) {
      try {
        UniqueId.fromBytes(message.ephemeralId);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    // Example: with a limit of N, an info array of N bytes passes and one of N + 1 bytes is
    // rejected. Null info is allowed.
    if (message.discoveryInfo != null && message.discoveryInfo.length
      > DiscoveryConfig.getMaxDiscoveryInfoLength()) {
      return false;
    }
    if (DiscoveryMessageType.fromCode(message.discoveryMessageType) == null) {
      return false;
    }
    return true;
  }

  /**
   * Returns null when the sender string is malformed. Only IllegalArgumentException is caught,
   * which is enough because isValid has already ruled out a null sender.
   */
  private static UUID parseUuid(DiscoveryUnicastMessage message) {
    UUID peerId = null;
    try {
      peerId = UUID.fromString(message.getSenderProxyId());
    } catch (IllegalArgumentException e) {
      // no peer id
    }
    return peerId;
  }

  /**
   * Returns null when the ephemeral id is absent or does not parse. onDiscovery and the callbacks
   * treat null as "do not report".
   */
  private static UniqueId parseEphemeralId(DiscoveryUnicastMessage message) {
    UniqueId uniqueId = null;
    // try parsing the ephemeral id
    if (message.ephemeralId != null) {
      try {
        uniqueId = UniqueId.fromBytes(message.ephemeralId);
      } catch (IllegalArgumentException e) {
        // no ephemeral id
      }
    }
    return uniqueId;
  }

  /**
   * Messages are sent immediately while connected and otherwise queued in order for the next
   * connection.
   */
  public final void send(DiscoveryUnicastMessage message) {
    if (connected) {
      gateway.sendMessage(message);
    }
    else {
      pendingMessages.offer(message);
    }
  }

  /**
   * A missing ephemeral id gives null here, which onDiscovery ignores, so no record is created.
   */
  private void deliverDiscovery(DiscoveryUnicastMessage message) {
    final UUID peerId = parseUuid(message);
    final UniqueId uniqueId = parseEphemeralId(message);
    inverseDiscovery.onDiscovery(peerId, uniqueId, message.discoveryInfo);
  }

  //endregion
}
