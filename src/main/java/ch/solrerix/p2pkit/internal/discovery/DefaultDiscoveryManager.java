/*
 * Binds the app to DiscoveryService and mirrors its events for in-process listeners. Once bound, a
 * callback posted to the given handler starts the service with the gateway, that handler and this
 * object as its event sink. Peer events then keep a local list of known peers and fan out to peer
 * listeners. State events reach state listeners only when the service's state differs from the
 * last one seen. Unbinding reports every known peer as lost before dropping the service.
 */
package ch.solrerix.p2pkit.internal.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.relay.NetworkGateway;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class DefaultDiscoveryManager implements DiscoveryManager, DiscoveryEventSink {

    private static final String TAG = DefaultDiscoveryManager.class.getSimpleName();

    /**
     * Hash sets, so registering the same listener twice keeps one entry, and it is called once per
     * event; the call order is unspecified.
     */
    private final Set<StateListener> stateListeners = new HashSet<StateListener>();

    private final Set<PeerListener> peerListeners = new HashSet<PeerListener>();

    /**
     * Peers reported by the service and not yet lost, kept free of duplicates by onPeerDiscovered;
     * getPeer and the proximity and info events are checked against it.
     */
    private final List<PeerInternal> peers = new LinkedList<PeerInternal>();

    private final Handler handler;

    private final NetworkGateway gateway;

    /**
     * Null until the connection callback has run, and again after unbind or a service disconnect;
     * while it is null, getState falls back to STATE_OFF and stopScanning does nothing.
     */
    private DiscoveryServiceControl service;

    /**
     * The last state passed to state listeners, compared in onDiscoveryStateChanged so that
     * repeated reports of an unchanged value are not forwarded.
     */
    private int state = DiscoveryListenerInternal.STATE_OFF;

    public DefaultDiscoveryManager(Handler handler, NetworkGateway gateway) {
        this.handler = handler;
        this.gateway = gateway;
    }

    @Override
    public final void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public final void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public final void addPeerListener(PeerListener listener) {
        peerListeners.add(listener);
    }

    @Override
    public final void removePeerListener(PeerListener listener) {
        peerListeners.remove(listener);
    }

    @Override
    public final synchronized int getState() {
        if (service != null) {
            return service.getState();
        }
        return DiscoveryListenerInternal.STATE_OFF;
    }

    @Override
    public final synchronized void bind(Context context) {
        // BIND_AUTO_CREATE creates the service if needed, but the service field is only set once
        // the posted connection callback runs, so getState still returns STATE_OFF right after
        // this call.
        context.bindService(new Intent(context, DiscoveryService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final synchronized void unbind(Context context) {
        // Each known peer is reported lost before the service goes away, so listeners can drop it;
        // the list is then cleared so later events start from empty.
        for (PeerInternal peer : peers) {
            notifyPeerLost(peer);
        }

        peers.clear();

        context.unbindService(connection);
        service = null;
    }

    @Override
    public final synchronized void stopScanning() {
        if (service != null) {
            service.stopScanning();
        }

    }

    @Override
    public final boolean hasPeer(UUID peerId) {
        return getPeer(peerId) != null;
    }

    @Override
    public final PeerInternal getPeer(UUID peerId) {
        // Linear scan by peer id: a null id or no match yields null, and the first matching peer
        // wins.
        if (peerId != null) {
            for (PeerInternal peer : peers) {
                if (peerId.equals(peer.getPeerId())) {
                    return peer;
                }
            }
        }
        return null;
    }

    @Override
    public final void onDiscoveryStateChanged() {
        // For example, state starts at STATE_OFF; if the service's first report is also that value
        // nothing is sent, while any other value is stored and passed to every state listener.
        final int newState = getState();
        if (state != newState) {
            state = newState;

            for (StateListener listener : stateListeners) {
                listener.onStateChanged(newState);
            }
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cast only works when the service runs in this process; starting it makes
                    // this object the sink for its events.
                    service = ((DiscoveryService.LocalBinder) binder).getDiscoveryService();
                    service.start(gateway, handler, DefaultDiscoveryManager.this);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // With the service gone, getState falls back to STATE_OFF, and this call
                    // notifies state listeners if that differs from the last value.
                    service = null;
                    onDiscoveryStateChanged();
                }
            });
        }
    };

    @Override
    public final void onPeerDiscovered(PeerInternal peer) {
        // A duplicate report, as judged by the list's contains, is dropped, so listeners hear of
        // each peer once until it is lost.
        if (!peers.contains(peer)) {
            peers.add(peer);
            for (PeerListener listener : peerListeners) {
                listener.onPeerDiscovered(peer);
            }
        }
    }

    @Override
    public final void onPeerLost(PeerInternal peer) {
        if (peers.contains(peer)) {
            peers.remove(peer);
            notifyPeerLost(peer);
        }
    }

    /**
     * Shared by onPeerLost and unbind, so listeners see the same callback whether the service lost
     * the peer or the client unbound.
     */
    private void notifyPeerLost(PeerInternal peer) {
        for (PeerListener listener : peerListeners) {
            listener.onPeerLost(peer);
        }
    }

    @Override
    public final void onPeerProximityChanged(PeerInternal peer) {
        // Updates for peers not in the list, such as ones already lost or cleared by unbind, are
        // ignored here and in onPeerInfoUpdated.
        if (peers.contains(peer)) {
            for (PeerListener listener : peerListeners) {
                listener.onPeerProximityChanged(peer);
            }
        }
    }

    @Override
    public final void onPeerInfoUpdated(PeerInternal peer) {
        if (peers.contains(peer)) {
            for (PeerListener listener : peerListeners) {
                listener.onPeerInfoUpdated(peer);
            }
        }
    }
}
