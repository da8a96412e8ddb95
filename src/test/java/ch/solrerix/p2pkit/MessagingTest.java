/*
 * Tests messaging against a RemotePeer connected to the relay over a WebSocket. setUp enables
 * through Behind, registers the recorder as a message listener and starts discovery expecting
 * state 12. It then connects the remote, whose constructor waits for its own handshake. Each test
 * makes the remote send a DISCOVER_REQUEST, which the kit answers and reports as a discovered
 * peer, then exchanges messages and reads what the remote received. tearDown closes the remote
 * before Behind.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongException;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoUpdatedTooOftenException;
import ch.solrerix.p2pkit.discovery.Peer;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.messaging.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Messaging, discovery info updates and inverse discovery, with a second peer on the relay. This
 * device has neither Bluetooth LE nor Wi-Fi Direct, so discovery runs in state 4 | 8 = 12.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Recorder recorder = new Recorder();
    private Behind behind;
    private RemotePeer remote;

    @Before
    public void setUp() throws Exception {
        behind = new Behind(false);
        behind.begin(recorder);
        P2PKit.addMessageListener(recorder);
        behind.startDiscovery(recorder, "mine".getBytes(), 12);
        remote = new RemotePeer(behind);
    }

    @After
    public void tearDown() throws Exception {
        remote.closeBlocking();
        behind.close();
    }

    /** The remote peer saw us and asks who we are: we answer and report it. */
    private Peer discoverRemote() throws Exception {
        // Counted before sending so an earlier discovery cannot satisfy the wait; the last peer in
        // the list is then the one just reported.
        final int discovered = recorder.count("discovered");
        remote.sendDiscovery(DiscoveryMessageType.DISCOVER_REQUEST, "theirs".getBytes());
        Host.await("inverse discovery", () -> recorder.count("discovered") > discovered);
        return recorder.peers.get(recorder.peers.size() - 1);
    }

    @Test
    public void inverseDiscoveryThenMessagesBothWays() throws Exception {
        Peer peer = discoverRemote();
        assertEquals(remote.id, peer.getPeerId());
        assertArrayEquals("theirs".getBytes(), peer.getDiscoveryInfo());
        // Exactly one response, so the request was answered once and carried this device's info.
        Host.await("discover response", () -> remote.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.DISCOVER_RESPONSE) == 1);
        assertArrayEquals("mine".getBytes(), remote.last(DiscoveryUnicastMessage.class).discoveryInfo);

        P2PKit.sendMessageToNearbyPeer("hello".getBytes(), peer, recorder);
        Host.await("delivery", () -> remote.count(UserMessage.class, null) == 1);
        UserMessage delivered = remote.last(UserMessage.class);
        assertArrayEquals("hello".getBytes(), delivered.payload);
        // Sender and recipient ids show the message goes out under the kit's node id to the
        // remote's id.
        assertEquals(DiscoveryConfig.getNodeId().toString(), delivered.getSenderProxyId());
        assertEquals(remote.id.toString(), delivered.getRecipientProxyId());
        Host.await("sent", () -> recorder.has("sent"));

        // listeners that remove themselves when a message arrives: each still gets it, once
        final List<String> once = new ArrayList<>();
        // Two listeners that each remove themselves inside their own callback; "hi" appearing
        // twice in once proves removal during dispatch skips no listener and repeats none.
        for (int listener = 0; listener < 2; listener++) {
            P2PKit.addMessageListener(new MessageListener() {
                @Override
                public void onMessageReceived(byte[] message, Peer from) {
                    once.add(new String(message));
                    P2PKit.removeMessageListener(this);
                }
            });
        }
        String us = DiscoveryConfig.getNodeId().toString();
        // A sender the kit never discovered; the later check that only one "message" event exists
        // shows this one reaches no listener.
        remote.sendUser(UUID.randomUUID().toString(), us, "stranger");
        remote.sendUser(remote.id.toString(), us, "hi");
        Host.await("message", () -> recorder.has("message " + remote.id + " hi"));
        assertEquals(1, recorder.count("message"));
        assertEquals(Arrays.asList("hi", "hi"), once);

        // stop and start again: the dispatcher is attached again
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("stopped", () -> recorder.has("state -1"));
        behind.startDiscovery(recorder, "mine".getBytes(), 12);
        discoverRemote();
        remote.sendUser(remote.id.toString(), us, "again");
        Host.await("message after restart", () -> recorder.has("message " + remote.id + " again"));
    }

    /**
     * Counts answers of both kinds before sending, waits for one more, and then checks that the
     * newest event is the expected one.
     */
    private void send(Peer peer, int size, String answer) throws Exception {
        final int answers = recorder.count("failed") + recorder.count("sent");
        P2PKit.sendMessageToNearbyPeer(new byte[size], peer, recorder);
        Host.await(answer, () -> recorder.count("failed") + recorder.count("sent") > answers);
        assertEquals(answer, recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void failureCodesInTheOrderTheKitChecksThem() throws Exception {
        Peer peer = discoverRemote();
        Peer unknown = new Peer(new PeerInternal(UUID.randomUUID(), null, 0));
        DiscoveryConfig.setMessagingAllowed(false);
        // The order is checked one step at a time. 102401 bytes to an unknown peer with messaging
        // off gives 16, so size comes first. One byte gives 2, so the messaging switch is checked
        // before the peer. With messaging allowed, the unknown peer gives 1. A limit of 1 lets one
        // send through and refuses the next with 32.
        send(unknown, 102401, "failed 16");
        send(unknown, 1, "failed 2");
        DiscoveryConfig.setMessagingAllowed(true);
        DiscoveryConfig.setMessagingLimit(1);
        send(unknown, 1, "failed 1");
        send(peer, 1, "sent");
        send(peer, 1, "failed 32");
        // Raised again so the remaining failures come from the relay and discovery state, not the
        // limit: 8 with the relay down, 4 once discovery has stopped.
        DiscoveryConfig.setMessagingLimit(20);

        behind.stopRelay();
        Host.await("state 32", () -> recorder.has("state 32"));
        send(peer, 1, "failed 8");
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        Host.await("stopped", () -> recorder.has("state -1"));
        send(peer, 1, "failed 4");
    }

    @Test
    public void disableWhileASendIsQueued() throws Exception {
        Peer peer = discoverRemote();
        final CountDownLatch hold = new CountDownLatch(1);
        // Blocks the worker so the send queues behind it; disable then runs on its own thread and
        // is released once hold opens.
        Host.workerHandler().post(Host.quietly(hold::await));
        P2PKit.sendMessageToNearbyPeer("last".getBytes(), peer, recorder);
        final Thread disabling = new Thread(P2PKit::disable);
        disabling.start();
        Host.await("disable waiting for the worker", () -> disabling.getState() == Thread.State.WAITING);
        hold.countDown();
        disabling.join(5000);
        // Still alive after 5 s means disable and the queued send block each other.
        assertFalse("disable and the queued send wait for each other", disabling.isAlive());
        behind.destroyDiscoveryWhenUnbound();
        Host.await("disabled", () -> recorder.has("disabled"));
    }

    @Test
    public void discoveryInfoUpdatesBothWays() throws Exception {
        Peer peer = discoverRemote();
        try {
            // 441 bytes, one over the 440 the catch comment allows.
            P2PKit.pushDiscoveryInfo(new byte[441]);
            fail("441 bytes of discovery info passed");
        } catch (DiscoveryInfoTooLongException expected) {
            // 440 at most
        }
        P2PKit.pushDiscoveryInfo("news".getBytes());
        Host.await("update", () -> remote.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.UPDATE) == 1);
        assertArrayEquals("news".getBytes(), remote.last(DiscoveryUnicastMessage.class).discoveryInfo);
        try {
            // Sent right after the first push, so it falls inside the interval the catch comment
            // gives.
            P2PKit.pushDiscoveryInfo("more".getBytes());
            fail("second push inside the interval passed");
        } catch (DiscoveryInfoUpdatedTooOftenException expected) {
            // once a minute
        }

        // An update from the remote must be reported with its new info under the peer's id.
        remote.sendDiscovery(DiscoveryMessageType.UPDATE, "changed".getBytes());
        Host.await("updated", () -> recorder.has("updated " + peer.getPeerId() + " changed"));
    }

    @Test
    public void inversePeerIsLostByItsLostMessageOrAfterTheLease() throws Exception {
        Peer peer = discoverRemote();
        remote.sendDiscovery(DiscoveryMessageType.LOST, null);
        Host.await("lost", () -> recorder.has("lost " + peer.getPeerId()));

        discoverRemote();
        // behind.age is given 171000 ms and a path of names. After that, the lease alone, without
        // a LOST message, must make the kit report the peer lost.
        behind.age(171000, "router", "inverseDiscovery", "peers");
        // the ping loop runs every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A count of 2 means one loss from the LOST message and one from the lease.
        Host.await("lost after the lease", () -> recorder.count("lost " + peer.getPeerId()) == 2);
    }
}
