package ch.solrerix.p2pkit.internal.discovery.bluetooth;

import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager2;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.AdvertisingData;

import java.util.UUID;

/**
 * The {@code DiscoveryListener} callback interface is implemented by classes
 * which are interested in peers that are discovered by the discovery mechanism.
 */
public interface DiscoveryListener {

    /**
     * Each callback names the reporting technology and identifies the peer by its UUID.
     */
    public void onPeerFound(DiscoveryManager2.Technology technology, UUID peerId, AdvertisingData advertisingData);

    public void onPeerRssi(DiscoveryManager2.Technology technology, UUID peerId, int rssi);

    public boolean isTracked(UUID peerId);

    public void onPeerLost(DiscoveryManager2.Technology technology, UUID peerId);
}
