/*
 * A second peer, scripted over a WebSocket to the relay on Behind's port. The constructor
 * connects, sends a proxy connect request with its id and ephemeral id, and waits until one
 * message comes back. It then sends discovery and user messages serialized by MessageCodec.
 * Everything received is deserialized into a list that tests read with count and last under the
 * object's lock.
 */
package ch.solrerix.p2pkit;

import ch.solrerix.messaging.codec.MessageCodec;
import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.Message;
import ch.solrerix.messaging.message.ProxyConnectRequestMessage;
import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A second peer, scripted over the relay stand-in with the library's own message classes.
 */
final class RemotePeer extends WebSocketClient {

    final UUID id = UUID.randomUUID();
    final UniqueId ephemeralId = new UniqueId();
    /**
     * Filled on the WebSocket client's thread and guarded by this object's lock.
     */
    final List<Message> received = new ArrayList<>();

    RemotePeer(Behind behind) throws Exception {
        super(URI.create("ws://127.0.0.1:" + behind.port));
        connectBlocking();
        ProxyConnectRequestMessage request = new ProxyConnectRequestMessage();
        request.proxyId = id.toString();
        request.ephemeralId = ephemeralId.encoded;
        send(MessageCodec.serialize(request));
        // Any first received message counts as the handshake answer, since count(null, null)
        // matches every message.
        Host.await("remote proxy handshake", () -> count(null, null) == 1);
    }

    /** A discovery message from this peer to the kit's node. */
    void sendDiscovery(DiscoveryMessageType type, byte[] info) throws Exception {
        DiscoveryUnicastMessage message = new DiscoveryUnicastMessage();
        message.setDiscoveryType(type);
        // The app id comes from the kit's token and the recipient is the kit's node id, so the
        // message is addressed to this device under the same app.
        message.setAppId(DiscoveryConfig.getToken().shortId);
        message.setSenderProxyId(id.toString());
        message.setRecipientProxyId(DiscoveryConfig.getNodeId().toString());
        message.ephemeralId = ephemeralId.getBytes();
        message.discoveryInfo = info;
        send(MessageCodec.serialize(message));
    }

    /**
     * The sender is passed in freely, so a test can send from an id the kit has not discovered.
     */
    void sendUser(String sender, String recipient, String payload) throws Exception {
        UserMessage message = new UserMessage();
        message.setSenderProxyId(sender);
        message.setRecipientProxyId(recipient);
        message.payload = payload.getBytes();
        send(MessageCodec.serialize(message));
    }

    /** Received messages of a class, and of a discovery type when one is given; null counts all. */
    synchronized int count(Class<?> type, DiscoveryMessageType discoveryType) {
        int count = 0;
        for (Message message : received) {
            boolean typeMatches = type == null || type.isInstance(message);
            // A discovery type must come with DiscoveryUnicastMessage as the class, since a
            // matching message is cast to it; its stored code is turned back into the enum for the
            // comparison.
            count += typeMatches && (discoveryType == null || DiscoveryMessageType.fromCode(
                    ((DiscoveryUnicastMessage) message).discoveryMessageType) == discoveryType) ? 1 : 0;
        }
        return count;
    }

    synchronized <T> T last(Class<T> type) {
        // Walks back from the newest message, so the latest match is returned, or null when none
        // matches.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) {
                return type.cast(received.get(i));
            }
        }
        return null;
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        try {
            Message message = MessageCodec.deserialize(data);
            synchronized (this) {
                received.add(message);
            }
        } catch (Exception e) {
            // A frame that fails to decode is rethrown unchecked on the client's thread instead of
            // being recorded.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only binary frames are recorded; open, text, close and error events are ignored.
     */
    @Override public void onOpen(ServerHandshake handshake) { }
    @Override public void onMessage(String message) { }
    @Override public void onClose(int code, String reason, boolean remote) { }
    @Override public void onError(Exception ex) { }
}
