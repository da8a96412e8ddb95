/*
 * Runs the kit's whole app-side cycle inside a Robolectric test. run enables P2PKit with a key and
 * a status listener, and everything after that happens in callbacks on the main looper. Once the
 * kit reports enabled, the status listener adds a message listener and starts discovery with fixed
 * discovery info. Each discovered peer is then sent a short message, and the delivery handler logs
 * whether it went out. Disabling sets the shared done flag, which ends run's loop; that loop also
 * stops after 30 s and keeps idling the main looper so posted callbacks get delivered.
 */
package ch.solrerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ch.solrerix.p2pkit.P2PKit;
import ch.solrerix.p2pkit.P2PKitStatusListener;
import ch.solrerix.p2pkit.StatusResult;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongException;
import ch.solrerix.p2pkit.discovery.DiscoveryListener;
import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;
import ch.solrerix.p2pkit.discovery.Peer;
import ch.solrerix.p2pkit.messaging.MessageDeliveryStatusHandler;
import ch.solrerix.p2pkit.messaging.MessageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short example: an app's plain use of P2PKit. Robolectric is its Android host here; the
 * method below is what an app does in its onCreate, then the host runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Written by onDisabled and read by the loop in run; volatile so the loop sees the change
     * whichever thread the callback runs on.
     */
    private volatile boolean done;

    private static void log(String line) {
        System.out.println("ExampleApp: " + line);
    }

    /**
     * One handler shared by every send in onPeerDiscovered; it only logs, so a failed send is not
     * tried again.
     */
    private final MessageDeliveryStatusHandler deliveryHandler = new MessageDeliveryStatusHandler() {
        @Override
        public void onMessageSendSucceeded() {
            log("message sent");
        }

        @Override
        public void onMessageSendFailed(int errorStatus) {
            log("message failed: " + errorStatus);
        }
    };

    private final DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onStateChanged(int newState) {
            log("discovery state: " + newState);
        }

        @Override
        public void onPeerDiscovered(Peer peer) {
            log("discovered peer " + peer.getPeerId());
            // Every onPeerDiscovered call sends one message to that peer, with the outcome
            // reported to deliveryHandler.
            P2PKit.sendMessageToNearbyPeer("Hello".getBytes(), peer, deliveryHandler);
        }

        @Override
        public void onPeerLost(Peer peer) {
            log("lost peer " + peer.getPeerId());
        }

        @Override
        public void onPeerUpdatedDiscoveryInfo(Peer peer) {
            log("peer " + peer.getPeerId() + " updated its discovery info");
        }

        @Override
        public void onProximityStrengthChanged(Peer peer) {
            log("peer " + peer.getPeerId() + " proximity " + peer.getProximityStrength());
        }
    };

    private final P2PKitStatusListener statusListener = new P2PKitStatusListener() {
        @Override
        public void onEnabled() {
            log("enabled");
            // The listener is added before discovery starts, so messages from peers found by this
            // discovery already have a receiver.
            P2PKit.addMessageListener(new MessageListener() {
                @Override
                public void onMessageReceived(byte[] message, Peer peer) {
                    // new String uses the platform default charset, like getBytes() on the sending
                    // side.
                    log("message from " + peer.getPeerId() + ": " + new String(message));
                }
            });
            // If the discovery info is too long, startDiscovery throws
            // DiscoveryInfoTooLongException; it is only logged here, with no second attempt.
            try {
                P2PKit.startDiscovery("Hi there".getBytes(), DiscoveryPowerMode.HIGH_PERFORMANCE, discoveryListener);
            } catch (DiscoveryInfoTooLongException e) {
                log("discovery info too long");
            }
        }

        @Override
        public void onDisabled() {
            log("disabled");
            // The wait loop in run ends at its next check.
            done = true;
        }

        @Override
        public void onError(StatusResult statusResult) {
            log("error " + statusResult.getStatusCode());
        }

        @Override
        public void onException(Throwable reason) {
            log("exception " + reason);
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        log("enabling with the app key; the key is checked with the licence server");
        P2PKit.enable(context, "<your app key>", statusListener);
        // Gives the kit at most 30 s: the loop stops at done or at this deadline, whichever comes
        // first.
        long end = System.currentTimeMillis() + 30000;
        while (!done && System.currentTimeMillis() < end) {
            // Robolectric does not run the main looper by itself. Idling it runs the callbacks the
            // kit posted, and the 10 ms sleep gives the kit's other threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
