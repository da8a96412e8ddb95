/*
 * Robolectric tests that the relay's receiving side filters what it hands on: UnicastRouter for
 * discovery messages and IncomingPayloadDispatcher for app payloads. Both share one gateway and a
 * main-looper handler. Each test feeds one valid message followed by invalid ones and collects
 * whatever gets through in seen. The node id must be loaded first, since us() builds the recipient
 * of every valid message from it.
 */
package ch.solrerix.p2pkit.internal.relay;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.DefaultDiscoveryManager;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the relay hands in is checked before it reaches discovery or the app: only messages to
 * this node, from a well-formed sender, and payloads only from known peers.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NetServiceConnector gateway = new NetServiceConnector(handler);
    /**
     * What reached the callbacks, in order; comparing its toString also proves the valid message
     * arrived exactly once.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * JUnit builds a new instance per test, so the node id is loaded before every test. loadNodeId
     * is reached by reflection with access forced, and invoked on null as a static method taking
     * the application Context.
     */
    public RoutingRulesTest() throws Exception {
        Method load = DiscoveryConfig.class.getDeclaredMethod("loadNodeId", android.content.Context.class);
        load.setAccessible(true);
        load.invoke(null, RuntimeEnvironment.getApplication());
    }

    private static String us() {
        return DiscoveryConfig.getNodeId().toString();
    }

    /**
     * Builds an UPDATE from sender to recipient; ephemeralId and discoveryInfo are set raw, so
     * lengths the router must reject can be tried.
     */
    private static DiscoveryUnicastMessage update(String sender, String recipient, byte[] ephemeralId, byte[] info) {
        DiscoveryUnicastMessage message = new DiscoveryUnicastMessage();
        message.setDiscoveryType(DiscoveryMessageType.UPDATE);
        message.setSenderProxyId(sender);
        message.setRecipientProxyId(recipient);
        message.ephemeralId = ephemeralId;
        message.discoveryInfo = info;
        return message;
    }

    @Test
    public void routerPassesOnlyValidMessagesToThisNode() {
        // Only onUpdated records anything, since every message sent below is an UPDATE.
        UnicastRouter router = new UnicastRouter(gateway, new InverseDiscoveryManager(gateway, handler));
        router.discoveryCallback = new DiscoveryCallback() {
            @Override public void onDiscovered(UUID peerId, UniqueId ephemeralId) { }
            @Override public void onUpdated(UUID peerId, byte[] info) { seen.add(new String(info)); }
            @Override public void onDiscoveredWithData(UUID peerId, UniqueId ephemeralId, byte[] data) { }
        };
        String peer = UUID.randomUUID().toString();
        // Of these six, only the first passes. The rest go to another node, come from a sender
        // that is no UUID, carry a 17-byte ephemeral id (4 bytes pass), carry 441 bytes of info,
        // or have type 99, which is no known type.
        router.onMessage(update(peer, us(), new byte[4], "valid".getBytes()));
        router.onMessage(update(peer, UUID.randomUUID().toString(), null, "other node".getBytes()));
        router.onMessage(update("not a uuid", us(), null, "bad sender".getBytes()));
        router.onMessage(update(peer, us(), new byte[17], "long id".getBytes()));
        router.onMessage(update(peer, us(), null, new byte[441]));
        DiscoveryUnicastMessage unknownType = update(peer, us(), null, "unknown type".getBytes());
        unknownType.discoveryMessageType = 99;
        router.onMessage(unknownType);
        assertEquals("[valid]", seen.toString());
    }

    private static UserMessage payload(String sender, String recipient, String text) {
        UserMessage message = new UserMessage();
        message.setSenderProxyId(sender);
        message.setRecipientProxyId(recipient);
        message.payload = text == null ? null : text.getBytes();
        return message;
    }

    @Test
    public void dispatcherDeliversOnlyOwnPayloadsFromKnownPeers() {
        // The peer is made known to this discovery manager, which the dispatcher is built on,
        // before any payload arrives.
        DefaultDiscoveryManager discovery = new DefaultDiscoveryManager(handler, gateway);
        UUID known = UUID.randomUUID();
        discovery.onPeerDiscovered(new PeerInternal(known, null, 0));
        IncomingPayloadDispatcher dispatcher = new IncomingPayloadDispatcher(gateway, discovery);
        dispatcher.listeners.add((message, sender) -> seen.add(sender.getPeerId() + " " + new String(message)));

        // Only "hello" passes: the second sender was never discovered, the third message is for
        // another node, and the fourth has a null payload.
        dispatcher.onPayload(payload(known.toString(), us(), "hello"));
        dispatcher.onPayload(payload(UUID.randomUUID().toString(), us(), "stranger"));
        dispatcher.onPayload(payload(known.toString(), UUID.randomUUID().toString(), "other node"));
        dispatcher.onPayload(payload(known.toString(), us(), null));
        assertEquals("[" + known + " hello]", seen.toString());
    }
}
