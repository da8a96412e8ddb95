/*
 * Records every public callback of the kit as a short string. Tests can then wait on one event
 * with has, count events by prefix, or compare the whole sequence. One instance serves as status,
 * discovery and message listener and as delivery status handler. Its strings are matched exactly
 * by the tests, as in "state 8" or "failed 32".
 */
package ch.solrerix.p2pkit;

import ch.solrerix.p2pkit.discovery.DiscoveryListener;
import ch.solrerix.p2pkit.discovery.Peer;
import ch.solrerix.p2pkit.messaging.MessageDeliveryStatusHandler;
import ch.solrerix.p2pkit.messaging.MessageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Records every callback of the public listeners, in order, as short strings.
 */
class Recorder implements P2PKitStatusListener, DiscoveryListener, MessageListener, MessageDeliveryStatusHandler {

    /**
     * Written only through add under the recorder's lock; has and count read it under the same
     * lock.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Peers in the order they were reported, so the last element is the peer reported most
     * recently.
     */
    final List<Peer> peers = new ArrayList<>();

    synchronized boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Prefix match, so "message" counts every received message and "state 8" every report of that
     * state.
     */
    synchronized int count(String prefix) {
        int count = 0;
        for (String event : events) {
            count += event.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    private synchronized void add(String event) {
        events.add(event);
    }

    @Override public void onEnabled() { add("enabled"); }
    @Override public void onDisabled() { add("disabled"); }
    @Override public void onError(StatusResult statusResult) { add("error " + statusResult.getStatusCode()); }
    @Override public void onException(Throwable reason) { add("exception " + reason); }
    @Override public void onStateChanged(int state) { add("state " + state); }
    @Override public void onPeerDiscovered(Peer peer) { peers.add(peer); add("discovered " + peer.getPeerId()); }
    @Override public void onPeerLost(Peer peer) { add("lost " + peer.getPeerId()); }
    @Override public void onPeerUpdatedDiscoveryInfo(Peer peer) { add("updated " + peer.getPeerId() + " " + new String(peer.getDiscoveryInfo())); }
    @Override public void onProximityStrengthChanged(Peer peer) { add("proximity " + peer.getPeerId() + " " + peer.getProximityStrength()); }
    @Override public void onMessageReceived(byte[] message, Peer peer) { add("message " + peer.getPeerId() + " " + new String(message)); }
    @Override public void onMessageSendSucceeded() { add("sent"); }
    @Override public void onMessageSendFailed(int errorCode) { add("failed " + errorCode); }
}
