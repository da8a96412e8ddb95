/*
 * Callback for peers discovered or updated through relayed unicast discovery messages.
 */
package ch.solrerix.p2pkit.internal.relay;

import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.UUID;

public interface DiscoveryCallback {

  void onDiscovered(UUID peerId, UniqueId ephemeralId);

  void onUpdated(UUID peerId, byte[] info);

  void onDiscoveredWithData(UUID peerId, UniqueId ephemeralId, byte[] data);
}
