/*
 * Keeps a record for each peer learned through relayed discovery messages and reports those peers
 * to a DiscoveryListener as INVERSE-technology peers. Each record is reported under its own random
 * local id. Discoveries, losses and ping traffic arrive through the synchronized event methods.
 * The first new peer starts a repeating handler task that drops records older than the lease
 * duration and pings records that have been silent for more than 140000 ms. Peers that the
 * listener already tracks count as alive on every tick. Once updateScanState finds the set empty,
 * the task stops rescheduling itself.
 */
package ch.solrerix.p2pkit.internal.relay;

import android.os.Handler;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager2;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryListener;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.AdvertisingData;
import ch.solrerix.p2pkit.internal.util.DelayedRunnable;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class InverseDiscoveryManager {

  private static final String logTag = InverseDiscoveryManager.class.getSimpleName();

  /**
   * findPeer is checked before every add, and that is what keeps one record per peerId, because
   * PeerRecord does not override equals.
   */
  public final Set<PeerRecord> peers = new HashSet<>();
  private final NetworkGateway gateway;
  private final Handler handler;
  private final class PeerRecord {
    final UUID peerId;
    /**
     * A fresh random id is made per record, so a peer that is removed and later found again is
     * reported under a new local id.
     */
    final UUID localId = UUID.randomUUID();
    UniqueId ephemeralId;
    byte[] data;
    /**
     * Wall-clock milliseconds. It is refreshed by a discovery, by a ping response, or by the
     * listener tracking the peer.
     */
    long lastSeen;
    /**
     * Allows at most one outstanding ping per record until the next refresh clears it.
     */
    boolean pingSent;

    private PeerRecord(UUID peerId, UniqueId ephemeralId, byte[] data){
      this.peerId = peerId;
      this.ephemeralId = ephemeralId;
      this.data = data;
      this.pingSent = false;
    }
  }

  /**
   * While this is null, reports and pings are skipped, and isDiscovered returns false.
   */
  public DiscoveryListener discovery;

  /**
   * A peer that has been silent for longer than this gets a PING_REQUEST. Expiry uses the separate
   * lease duration instead.
   */
  private static final long peerTimeoutMillis = 140000L;

  public InverseDiscoveryManager(NetworkGateway gateway, Handler handler) {
    this.gateway = gateway;
    this.handler = handler;
  }

  //region event callbacks

  final synchronized void onDiscovery(UUID peerId, UniqueId ephemeralId, byte[] data) {
    if (peerId == null || ephemeralId == null) {
      return;
    }
    // create or update the record
    final PeerRecord peer = findPeer(peerId);
    if (peer == null) {
      PeerRecord record = new PeerRecord(peerId, ephemeralId, data);
      record.lastSeen = System.currentTimeMillis();
      peers.add(record);
      reportDiscovery(record);
      // Only the first record added while no timer is running starts the ping loop. Later peers
      // join the loop that is already running.
      if (!pingScheduled) {
        pingScheduled = true;
        schedulePing();
      }
    }
    else {
      // The ephemeral ids are compared with equals, and the data arrays by content, so a new but
      // identical array counts as unchanged.
      final boolean idChanged = !peer.ephemeralId.equals(ephemeralId);
      final boolean infoChanged = !Arrays.equals(peer.data, data);
      peer.ephemeralId = ephemeralId;
      peer.data = data;
      peer.lastSeen = System.currentTimeMillis();
      // Clearing the flag lets a later silence trigger a new ping.
      peer.pingSent = false;
      // report
      if (idChanged || infoChanged) {
        // Example: if the ephemeral id and the bytes are the same, only lastSeen moves and nothing
        // is reported.
        reportDiscovery(peer);
      }
    }
  }

  final synchronized void onLost(UUID peerId) {
    if (peerId == null) {
      return;
    }
    final PeerRecord peer = findPeer(peerId);
    if (peer == null) {
      return;
    }
    // remove the record and report loss
    peers.remove(peer);
    // The record is removed before the loss is reported. updateScanState then clears pingScheduled
    // if this was the last peer.
    reportLost(peer);
    updateScanState();
  }

  final synchronized void respondToPing(UUID peerId) {
    if (peerId == null) {
      return;
    }
    // A ping is answered only when the listener tracks the requester. Otherwise it is ignored.
    if (isDiscovered(peerId)) {
      final DiscoveryUnicastMessage message = newPingMessage();
      message.setDiscoveryType(DiscoveryMessageType.PING_RESPONSE);
      message.setRecipientProxyId(peerId.toString());
      gateway.sendMessage(message);
    }
  }

  final synchronized void onPingResponse(UUID peerId) {
    if (peerId == null) {
      return;
    }
    final PeerRecord peer = findPeer(peerId);
    if (peer == null) {
      // nothing to do
      return;
    }
    // refresh record
    peer.lastSeen = System.currentTimeMillis();
    peer.pingSent = false;
  }

  //endregion

  //region sampling

  private boolean pingScheduled = false;

  /**
   * Clearing the flag makes the next schedulePing call return without scheduling, which ends the
   * loop. The next new peer starts it again.
   */
  public final void updateScanState() {
    if (peers.size() == 0) {
      pingScheduled = false;
    }
  }

  /**
   * Each run expires stale peers, pings silent ones, and then calls schedulePing again (with a
   * 10000 ms argument), so the loop continues for as long as pingScheduled stays set.
   */
  private synchronized void schedulePing() {
    if (!pingScheduled) {
      return;
    }
    new DelayedRunnable(handler) {
      @Override
      protected final void execute() {
        // Expiry runs before pinging, so a record already past the lease duration is removed
        // rather than pinged.
        expirePeers(DiscoveryConfig.getLeaseDuration());
        pingStalePeers();
        schedulePing();
      }
    }.schedule(10000L);
  }

  /**
   * Example: with lastSeen at 0 and now at timeoutMillis + 1, the record is removed and its loss
   * is reported. When the gap equals timeoutMillis exactly, the record is kept.
   */
  private synchronized void expirePeers(long timeoutMillis) {
    final Iterator<PeerRecord> iterator = peers.iterator();
    while (iterator.hasNext()) {
      final PeerRecord peer = iterator.next();
      // check if stale
      final long now = System.currentTimeMillis();
      if (now - peer.lastSeen > timeoutMillis) {
        iterator.remove();
        reportLost(peer);
      }
    }
    updateScanState();
  }

  private synchronized void pingStalePeers() {
    if (discovery == null) {
      // No-one wants to be notified
      return;
    }
    final Iterator<PeerRecord> iterator = peers.iterator();
    while (iterator.hasNext()) {
      // The listener already tracks peers that it sees directly, so their records are refreshed
      // and never expire or get pinged while they stay tracked.
      PeerRecord peer = iterator.next();
      // check if we got discovered already
      if (isDiscovered(peer.peerId)) {
        // No need to worry, we got discovered
        peer.lastSeen = System.currentTimeMillis();
        peer.pingSent = false;
        continue;
      }
      // check if stale
      final long now = System.currentTimeMillis();
      // Example: with lastSeen at 0 and a tick at 150000, the 150000 > 140000 check passes and one
      // ping is sent. Later ticks skip the peer until the flag is cleared.
      if (now - peer.lastSeen > peerTimeoutMillis && !peer.pingSent) {
        // send a ping message
        final DiscoveryUnicastMessage message = newPingMessage();
        message.setDiscoveryType(DiscoveryMessageType.PING_REQUEST);
        message.setRecipientProxyId(peer.peerId.toString());
        gateway.sendMessage(message);
        peer.pingSent = true;
      }
    }
  }

  /**
   * Without a listener, every peer counts as not discovered.
   */
  private boolean isDiscovered(UUID peerId) {
    if (discovery == null){
      return false;
    }
    return discovery.isTracked(peerId);
  }

  //endregion

  //region helpers

  private PeerRecord findPeer(UUID peerId) {
    // This is a linear scan by peerId, and callers hold this object's lock while it runs.
    for (PeerRecord peer : peers) {
      if (peer.peerId.equals(peerId)) {
        return peer;
      }
    }
    return null;
  }

  /**
   * Only the sender and the app id are filled in. Callers set the discovery type and the
   * recipient.
   */
  private static DiscoveryUnicastMessage newPingMessage() {
    DiscoveryUnicastMessage message = new DiscoveryUnicastMessage();
    message.setSenderProxyId(DiscoveryConfig.getNodeId().toString());
    message.setAppId(DiscoveryConfig.getToken().shortId);
    return message;
  }

  private void reportDiscovery(PeerRecord peer) {
    if (discovery == null) {
      return;
    }
    // The peer's real UUID goes in as the service UUID and the per-record local id as the tertiary
    // UUID. The local id is also the key given to onPeerFound.
    AdvertisingData data = new AdvertisingData();
    data.serviceUuid = peer.peerId;
    data.setTertiaryUuid(peer.localId);
    data.ephemeralId = peer.ephemeralId;
    data.setPayload(peer.data);
    discovery.onPeerFound(DiscoveryManager2.Technology.INVERSE, peer.localId, data);
  }

  private void reportLost(PeerRecord peer) {
    if (discovery == null) {
      return;
    }
    // This uses the same local id as onPeerFound, so the listener can match the loss to the
    // earlier discovery.
    discovery.onPeerLost(DiscoveryManager2.Technology.INVERSE, peer.localId);
  }

  //endregion
}
