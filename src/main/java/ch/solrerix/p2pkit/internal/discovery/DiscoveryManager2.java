package ch.solrerix.p2pkit.internal.discovery;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryListener;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.AdvertisingData;
import ch.solrerix.p2pkit.internal.relay.DiscoveryCallback;
import ch.solrerix.p2pkit.internal.relay.UnicastRouter;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DiscoveryManager2 implements DiscoveryConfig.DiscoveryInfoListener, DiscoveryCallback, DiscoveryListener {

    private static final String TAG = DiscoveryManager2.class.getSimpleName();

    /**
     * BLE, WIFI and INVERSE map to the bleId, wifiId and inverseId of a peer, set through the
     * primary, secondary and tertiary uuids.
     */
    public enum Technology {
        BLE, WIFI, INVERSE
    }

    final UnicastRouter gateway;
    private final PeerListener listener;
    /**
     * Records are appended in discovery order. Lookups scan linearly and return the first match.
     */
    private final List<Peer> peers = new LinkedList<Peer>();

    public DiscoveryManager2(PeerListener listener, UnicastRouter gateway) {
        this.listener = listener;
        this.gateway = gateway;

        // The manager registers itself both as the router's discovery callback and as a discovery
        // info listener.
        gateway.discoveryCallback = this;
        // register for discovery info changes
        DiscoveryConfig.addDiscoveryInfoListener(this);
    }

    @Override
    public
    final void onPeerFound(Technology technology, UUID internalId, final AdvertisingData advertisingData) {

        if (technology == null) {
            return;
        }

        // Lookup by technology id comes first, then by ephemeral id. A peer can appear under a new
        // internal id with a known ephemeral id, or the reverse, and the two branches handle each
        // case.
        Peer peerByInternalId = findPeerByTechnologyId(internalId);
        if (peerByInternalId == null) {
            // we didn't find a peerByInternalId yet with this internalId

            Peer peerByEphemeralId = findPeerByEphemeralId(advertisingData.ephemeralId);
            if (peerByEphemeralId == null) {
                // we didn't find a peerByEphemeralId yet with this ephemeralId

                if (advertisingData.serviceUuid != null) {
                    // We also got a service uuid so create a complete info

                    Peer peer = new Peer();
                    peers.add(peer);

                    // apply the new advertising data to this peer
                    applyAdvertisingDataAndNotify(peer, advertisingData);

                } else {
                    //we don't have a service uuid defined

                    Peer peer = new Peer();
                    peers.add(peer);

                    // apply the new advertising data to this peer
                    applyAdvertisingData(peer, advertisingData);

                    // get peer info for the ephemeralId
                    resolvePeer(advertisingData.ephemeralId);

                    // we cannot discovered this peerByInternalId, wait for resolve
                }

            } else {

                // The ephemeral id is known but has no BLE or WIFI id yet, so resolving is
                // repeated. The advertising data is still applied below either way.
                if (!hasTechnologyId(peerByEphemeralId)) {
                    // the peerByEphemeralId is known but has no ble or wifi id yet, get peerByEphemeralId info
                    resolvePeer(advertisingData.ephemeralId);

                    // we can't finish the discovered of the peerByInternalId yet
                }

                // this peerByEphemeralId is already known, apply the changes
                applyAdvertisingDataAndNotify(peerByEphemeralId, advertisingData);
            }

        } else {
            // we already know a peerByInternalId with this internalId

            if (peerByInternalId.ephemeralId.equals(advertisingData.ephemeralId)) {
                // the data matches the ephemeral id we have stored, handle update normally
                applyAdvertisingDataAndNotify(peerByInternalId, advertisingData);
                return;
            }

            Peer peerByEphemeralId = findPeerByEphemeralId(advertisingData.ephemeralId);

            if (peerByEphemeralId == null) {
                // we do not know the peerByEphemeralId but this peerByInternalId is known before

                if (technology != Technology.INVERSE) {
                    // does this was not an inverse discovered we have to resolve the peerByEphemeralId
                    resolvePeer(advertisingData.ephemeralId);
                }

                // Without a kanka id from either source, toPeerInternal would return null. The
                // data is stored silently until the resolve answer arrives.
                if (peerByInternalId.kankaId == null && advertisingData.serviceUuid == null) {
                    // we have no kanka id yet and we have no service uuid, wait for resolve
                    applyAdvertisingData(peerByInternalId, advertisingData);
                    return;
                }

                // we have all information we need to notify our subscribers of the event
                applyAdvertisingDataAndNotify(peerByInternalId, advertisingData);

            } else {
                // we know both now, but this means they have to be merged

                if (!hasTechnologyId(peerByEphemeralId)) {
                    resolvePeer(advertisingData.ephemeralId);

                    // wait for the info of the peerByEphemeralId
                }

                // An inverse sighting merges into the peer found by ephemeral id, and any other
                // sighting merges into the peer found by internal id. The second argument is
                // removed from the list, so the direction decides which record survives.
                if (technology == Technology.INVERSE) {
                    // if we discovered via inverse discovery we merge into the peerByEphemeralId
                    mergePeers(peerByEphemeralId, peerByInternalId, advertisingData);
                    return;

                } else {
                    // if we discovered not via inverse discovery we merge into the peerByInternalId
                    mergePeers(peerByInternalId, peerByEphemeralId, advertisingData);
                    return;
                }
            }

        }
    }

    @Override
    public final void onPeerRssi(Technology technology, UUID internalId, int proximityStrength) {
        if (internalId == null || technology == null) {
            return;
        }

        Peer peerByTechnologyId = findPeerByTechnologyId(internalId);
        if (peerByTechnologyId == null) {
            return;
        }

        // Proximity is compared before the WIFI filter, so an unchanged value returns early for
        // every technology.
        if (peerByTechnologyId.proximityStrength == proximityStrength) {
            return; //no change -> no notification necessary
        }

        if (Technology.WIFI.equals(technology)) {
            // proximity strength updates from wifi are ignored
            return;
        }

        peerByTechnologyId.setProximityStrength(proximityStrength);
        // Listeners only hear about resolved peers. toPeerInternal returns null without a kanka id
        // anyway.
        if (peerByTechnologyId.kankaId != null) {
            notifyProximityChanged(peerByTechnologyId);
        }
    }

    @Override
    public
    final void onDiscovered(UUID kankaId, UniqueId ephemeralId) {
        if (ephemeralId == null || kankaId == null) {
            return;
        }

        Peer peer = findPeerByKankaId(kankaId);
        if (peer == null) {
            peer = findPeerByEphemeralId(ephemeralId);
        }
        // The inverse flag is set when we already see this peer directly over BLE or WIFI. It is
        // also false when no peer is known by either id.
        boolean viaInverse = hasTechnologyId(peer);

        DiscoveryUnicastMessage message = UnicastRouter.createMessage(DiscoveryMessageType.DISCOVER_RESPONSE);
        message.setRecipientProxyId(kankaId.toString());
        message.ephemeralId = DiscoveryConfig.getEphemeralId().getBytes();
        message.discoveryInfo = DiscoveryConfig.getDiscoveryInfo();
        message.inverseDiscovery = viaInverse ? 1 : 0;
        gateway.send(message);
    }

    @Override
    public
    final void onDiscoveredWithData(UUID kankaId, UniqueId ephemeralId, byte[] data) {
        if (ephemeralId == null || kankaId == null) {
            return;
        }

        Peer peerByEphemeralId = findPeerByEphemeralId(ephemeralId);
        // A response with no earlier sighting of that ephemeral id is dropped. No peer record is
        // created from resolve data alone.
        if (peerByEphemeralId == null) {
            // we received a discover response but there was no discovered before
            return;
        }

        final AdvertisingData advertisingData = new AdvertisingData();

        advertisingData.serviceUuid = kankaId;
        advertisingData.ephemeralId = ephemeralId;
        advertisingData.setPayload(data);

        // A peer that is already resolved only receives the new payload. A peer still unresolved
        // is merged with any other record that already holds this kanka id.
        if (peerByEphemeralId.kankaId != null) {
            // we already were resolved for this ephemeral id so only apply changes
            applyAdvertisingDataAndNotify(peerByEphemeralId, advertisingData);
            return;
        }

        Peer peerByKankaId = findPeerByKankaId(kankaId);
        if (peerByKankaId == null) {
            // we do now have a peerByEphemeralId for this kanka id
            applyAdvertisingDataAndNotify(peerByEphemeralId, advertisingData);
            return;
        }

        // merge peerByEphemeralId and peerByKankaId
        mergePeers(peerByEphemeralId, peerByKankaId, advertisingData);
    }

    @Override
    public final void onUpdated(UUID kankaId, byte[] discoveryInfo) {
        if (kankaId == null) {
            return;
        }

        Peer peer = findPeerByKankaId(kankaId);
        if (peer == null) {
            return;
        }

        // Only the payload is set here. Ids and proximity stay as they are, and the listener only
        // sees a discovery info change.
        AdvertisingData advertisingData = new AdvertisingData();
        advertisingData.setPayload(discoveryInfo);
        applyAdvertisingDataAndNotify(peer, advertisingData);
    }

    @Override
    public final void onPeerLost(Technology technology, UUID internalId) {
        if (internalId == null || technology == null) {
            return;
        }

        Peer peer = findPeerByTechnologyId(internalId);
        if (peer == null) {
            return;
        }

        // delete the id for the technology from which we lost

        final AdvertisingData advertisingData = new AdvertisingData();

        // applyAdvertisingData copies a technology id only when its matching Set flag is true.
        // Clearing goes through the setter so that only the lost technology's id is touched.
        switch (technology) {
            case BLE:
                advertisingData.setPrimaryUuid(null);
                break;
            case WIFI:
                advertisingData.setSecondaryUuid(null);
                break;
            case INVERSE:
                advertisingData.setTertiaryUuid(null);
                break;
            default:
                return;
        }

        applyAdvertisingDataAndNotify(peer, advertisingData);

        // The peer is removed only once BLE, WIFI and inverse ids are all gone. A LOST message
        // goes out only if the peer was resolved and the last loss was not itself an inverse one.
        if (!hasAnyId(peer)) {
            // we lost the peer from all technologies so delete its peerByInternalId info

            if (peer.kankaId != null && technology != Technology.INVERSE) {
                DiscoveryUnicastMessage message = UnicastRouter.createMessage(DiscoveryMessageType.LOST);
                message.setRecipientProxyId(peer.kankaId.toString());
                gateway.send(message);
            }

            peers.remove(peer);
        }
    }

    @Override
    public final boolean isTracked(UUID kankaId) {
        if (kankaId == null) {
            return false;
        }

        // This is true only for a resolved peer that is also seen over BLE or WIFI. A peer known
        // only via inverse is not tracked.
        Peer peer = findPeerByKankaId(kankaId);
        return (peer != null && hasTechnologyId(peer));
    }


    // ------------------------------------------------------------------------------------------
    // DiscoveryInfoListener implementation

    @Override
    public
    final void onDiscoveryInfoChanged() {
        // Every resolved peer receives the new discovery info. Peers without a kanka id have no
        // address for a unicast message.
        for (Peer peer : peers) {
            if (peer.kankaId != null) {
                DiscoveryUnicastMessage message = UnicastRouter.createMessage(DiscoveryMessageType.UPDATE);
                message.setRecipientProxyId(peer.kankaId.toString());
                message.discoveryInfo = DiscoveryConfig.getDiscoveryInfo();
                gateway.send(message);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Utility methods

    private static boolean hasTechnologyId(Peer peer) {
        if (peer == null) {
            return false;
        }

        return !(peer.bleId == null && peer.wifiId == null);
    }

    /**
     * This is like hasTechnologyId but also counts the inverse id. A peer with none of the three
     * is considered lost.
     */
    private static boolean hasAnyId(Peer peer) {
        return !(peer == null ||
                (peer.inverseId == null && peer.wifiId == null && peer.bleId == null));
    }

    /**
     * A match on any of the BLE, WIFI or inverse ids counts. When ids overlap, the first peer in
     * insertion order wins.
     */
    private Peer findPeerByTechnologyId(final UUID technologyId) {
        for (Peer peer : peers) {
            boolean containsId = false;

            if (peer.bleId != null) {
                containsId |= peer.bleId.equals(technologyId);
            }

            if (peer.wifiId != null) {
                containsId |= peer.wifiId.equals(technologyId);
            }

            if (peer.inverseId != null) {
                containsId |= peer.inverseId.equals(technologyId);
            }

            if (containsId) {
                return peer;
            }
        }

        return null;
    }

    private Peer findPeerByKankaId(UUID kankaId) {
        for (Peer peer : peers) {
            if (peer.kankaId != null && peer.kankaId.equals(kankaId)) {
                return peer;
            }
        }

        return null;
    }

    private Peer findPeerByEphemeralId(UniqueId ephemeralId) {
        for (Peer peer : peers) {
            if (peer.ephemeralId != null && peer.ephemeralId.equals(ephemeralId)) {
                return peer;
            }
        }

        return null;
    }

    /**
     * The discover request is addressed by the ephemeral id value, because the kanka id is not
     * known yet at this point.
     */
    private void resolvePeer(UniqueId ephemeralId) {
        if (ephemeralId == null) {
            return;
        }

        DiscoveryUnicastMessage message = UnicastRouter.createMessage(DiscoveryMessageType.DISCOVER_REQUEST);
        message.setRecipientProxyId(ephemeralId.encoded);
        message.ephemeralId = DiscoveryConfig.getEphemeralId().getBytes();
        message.discoveryInfo = DiscoveryConfig.getDiscoveryInfo();
        gateway.send(message);
    }

    private static void applyAdvertisingData(Peer peer, AdvertisingData advertisingData) {
        if (peer == null || advertisingData == null) {
            return;
        }

        if (advertisingData.ephemeralId != null) {
            peer.ephemeralId = advertisingData.ephemeralId;
        }

        if (advertisingData.serviceUuid != null) {
            peer.kankaId = advertisingData.serviceUuid;
        }

        // The Set flags let data carry an explicit null to clear an id. A plain null field could
        // not be told apart from "not present".
        if (advertisingData.hasPrimaryUuid) {
            peer.bleId = advertisingData.primaryUuid;
        }

        if (advertisingData.hasSecondaryUuid) {
            peer.wifiId = advertisingData.secondaryUuid;
        }

        if (advertisingData.hasTertiaryUuid) {
            peer.inverseId = advertisingData.tertiaryUuid;
        }

        if (advertisingData.hasPayload) {
            peer.setDiscoveryInfo(advertisingData.payload);
        }

        if (advertisingData.hasProximity) {
            peer.setProximityStrength(advertisingData.proximity);
        }
    }

    private void applyAdvertisingDataAndNotify(Peer peer, AdvertisingData advertisingData) {
        if (peer == null || advertisingData == null) {
            return;
        }

        // keep a copy of the previous state to detect changes
        final Peer ghostPeer = new Peer(peer);

        applyAdvertisingData(peer, advertisingData);

        notifyPeerChange(ghostPeer, peer);
    }

    /**
     * Fields already set on remainingPeer win, and deletedPeer only fills the gaps. The
     * advertising data is applied last and overrides both. deletedPeer serves as the "old" state
     * for notification, so a kanka id that only remainingPeer had still counts as newly
     * discovered.
     */
    private void mergePeers(Peer remainingPeer, Peer deletedPeer, AdvertisingData advertisingData) {
        if (remainingPeer == null || deletedPeer == null || advertisingData == null) {
            return;
        }

        // copy the information from the peers
        if (remainingPeer.kankaId == null) {
            remainingPeer.kankaId = deletedPeer.kankaId;
        }
        if (remainingPeer.ephemeralId == null) {
            remainingPeer.ephemeralId = deletedPeer.ephemeralId;
        }
        if (remainingPeer.bleId == null) {
            remainingPeer.bleId = deletedPeer.bleId;
        }
        if (remainingPeer.wifiId == null) {
            remainingPeer.wifiId = deletedPeer.wifiId;
        }
        if (remainingPeer.inverseId == null) {
            remainingPeer.inverseId = deletedPeer.inverseId;
        }
        if (!remainingPeer.discoveryInfoSet && deletedPeer.discoveryInfoSet) {
            remainingPeer.setDiscoveryInfo(deletedPeer.discoveryInfo);
        }
        if (!remainingPeer.proximityStrengthSet && deletedPeer.proximityStrengthSet) {
            remainingPeer.setProximityStrength(deletedPeer.proximityStrength);
        }

        // remove the old peer
        peers.remove(deletedPeer);

        // apply the new advertising data to this peer
        applyAdvertisingData(remainingPeer, advertisingData);

        // notify about our changes
        notifyPeerChange(deletedPeer, remainingPeer);
    }

    /**
     * Nothing is reported until the new state has a kanka id. A first kanka id reports discovered
     * and returns. Losing every id reports lost and returns. Otherwise an info change and a
     * proximity change can both fire in one call.
     */
    private void notifyPeerChange(Peer oldPeer, Peer newPeer) {

        if (newPeer.kankaId != null) {
            if (oldPeer.kankaId == null) {
                // we discovered the real peerByInternalId
                PeerInternal peerInternal = toPeerInternal(newPeer);
                if (peerInternal != null) {
                    listener.onPeerDiscovered(peerInternal);
                }
                return;
            }

            if (!hasAnyId(newPeer)) {
                // we lost the peer
                PeerInternal peerInternal = toPeerInternal(newPeer);
                if (peerInternal != null) {
                    listener.onPeerLost(peerInternal);
                }
                return;
            }


            // This compares array contents, not references. The snapshot shares the array
            // reference, so a listener only sees a change when the payload array is replaced.
            if (!Arrays.equals(oldPeer.discoveryInfo, newPeer.discoveryInfo)) {
                // discovery info changed
                PeerInternal peerInternal = toPeerInternal(newPeer);
                if (peerInternal != null) {
                    listener.onPeerInfoUpdated(peerInternal);
                }
            }

            if (oldPeer.proximityStrength != newPeer.proximityStrength) {
                // relative strength changed
                notifyProximityChanged(newPeer);
            }
        }
    }

    private void notifyProximityChanged(Peer peer) {
        if (peer == null) {
            return;
        }

        // Proximity callbacks are suppressed until proximity ranging is enabled.
        if (!DiscoveryConfig.isProximityRangingEnabled()) {
            return;
        }

        PeerInternal peerInternal = toPeerInternal(peer);
        if (peerInternal != null) {
            listener.onPeerProximityChanged(peerInternal);
        }
    }

    /**
     * A peer without a kanka id never reaches listeners. This is the single gate behind every
     * listener call.
     */
    private static PeerInternal toPeerInternal(Peer peer) {
        if (peer == null || peer.kankaId == null) {
            return null;
        }

        if (peer.kankaId != null) {
            return new PeerInternal(peer.kankaId, peer.discoveryInfo, peer.proximityStrength);
        }

        return null;
    }

    /**
     * This is the mutable record behind one remote peer. It can be known by an ephemeral id, a
     * kanka id and up to three technology ids, which may arrive in any order.
     */
    private final class Peer {

        UniqueId ephemeralId;

        UUID kankaId;
        UUID bleId;
        UUID wifiId;
        UUID inverseId;

        byte[] discoveryInfo;
        /**
         * These flags separate "set to null" from "never set". mergePeers relies on them to decide
         * what to copy.
         */
        boolean discoveryInfoSet = false;
        int proximityStrength = 0;
        boolean proximityStrengthSet = false;

        private Peer() {
        }

        final void setProximityStrength(int proximityStrength) {
            this.proximityStrengthSet = true;
            this.proximityStrength = proximityStrength;
        }

        final void setDiscoveryInfo(byte[] discoveryInfo) {
            this.discoveryInfoSet = true;
            this.discoveryInfo = discoveryInfo;
        }

        /**
         * This copy is shallow, so discoveryInfo shares the same array as the source.
         */
        private Peer(Peer other) {
            ephemeralId = other.ephemeralId;
            kankaId = other.kankaId;
            bleId = other.bleId;
            wifiId = other.wifiId;
            inverseId = other.inverseId;
            discoveryInfo = other.discoveryInfo;
            discoveryInfoSet = other.discoveryInfoSet;
            proximityStrength = other.proximityStrength;
            proximityStrengthSet = other.proximityStrengthSet;
        }

    }

}
