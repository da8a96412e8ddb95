/*
 * Stand-in for the relay server that NetService connects to (the real one is not to be had): a
 * small web socket server on a loopback port, speaking the library's envelope format through its
 * own MessageCodec. It registers clients by their proxy handshake, answers it with status 1, or 2
 * for a protocol version outside the range it is given, and forwards DiscoveryUnicast and User
 * messages to the client that the recipient id names. The app-key handshake (AppConnectRequest) is
 * the licence check: it is never granted and stays unanswered.
 */
package ch.solrerix.relay;

import ch.solrerix.envelope.EnvelopeReader;
import ch.solrerix.messaging.codec.MessageCodec;
import ch.solrerix.messaging.message.Message;
import ch.solrerix.messaging.message.ProxyConnectRequestMessage;
import ch.solrerix.messaging.message.ProxyConnectResponseMessage;
import ch.solrerix.messaging.message.RoutedMessage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer extends WebSocketServer {

    private final int minVersion;
    private final int maxVersion;
    /** Proxy id of each client, under its proxy id and under its ephemeral id. */
    private final Map<String, String> proxyIds = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public RelayServer(int port, int minVersion, int maxVersion) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        try {
            int version = new EnvelopeReader(data).input.readInt();
            Message message = MessageCodec.deserialize(data);
            if (message instanceof ProxyConnectRequestMessage) {
                ProxyConnectRequestMessage request = (ProxyConnectRequestMessage) message;
                ProxyConnectResponseMessage response = new ProxyConnectResponseMessage();
                response.status = version < minVersion || version > maxVersion ? 2 : 1;
                if (response.status == 1) {
                    register(socket, request.proxyId, request.proxyId);
                    register(socket, request.ephemeralId, request.proxyId);
                }
                socket.send(MessageCodec.serialize(response));
            } else if (message instanceof RoutedMessage) {
                RoutedMessage routed = (RoutedMessage) message;
                String recipient = routed.getRecipientProxyId();
                WebSocket target = recipient == null ? null : clients.get(recipient);
                if (target != null) {
                    routed.setRecipientProxyId(proxyIds.get(recipient));
                    target.send(MessageCodec.serialize(routed));
                }
            }
        } catch (IOException | RuntimeException e) {
            // a message that does not decode is dropped
        }
    }

    private void register(WebSocket socket, String id, String proxyId) {
        if (id != null) {
            clients.put(id, socket);
            proxyIds.put(id, proxyId);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (Map.Entry<String, WebSocket> client : clients.entrySet()) {
            if (client.getValue() == socket) {
                clients.remove(client.getKey());
                proxyIds.remove(client.getKey());
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        // the protocol is binary
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    /** Arguments: port [lowest version, highest version]; by default it speaks version 10. */
    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        int min = args.length > 2 ? Integer.parseInt(args[1]) : 10;
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 10;
        new RelayServer(port, min, max).start();
        System.out.println("Relay listening on ws://127.0.0.1:" + port);
    }
}
