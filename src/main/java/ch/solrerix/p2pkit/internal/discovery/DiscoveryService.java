package ch.solrerix.p2pkit.internal.discovery;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BeaconPacket;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BluetoothDiscovery;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryBase;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.WifiP2pDiscovery;
import ch.solrerix.p2pkit.internal.relay.InverseDiscoveryManager;
import ch.solrerix.p2pkit.internal.relay.NetworkGateway;
import ch.solrerix.p2pkit.internal.relay.UnicastRouter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * Bound service running the peer discovery and forwarding its events to the bound client.
 */
public final class DiscoveryService extends Service implements DiscoveryBase.Callback, DiscoveryServiceControl, PeerListener {

    private static final String TAG = DiscoveryService.class.getSimpleName();

    /**
     * The running flag makes start() and stop() no-ops when repeated, so each can be called more
     * than once.
     */
    private boolean running = false;

    private DiscoveryEventSink listener;

    private Handler handler;

    private DiscoveryManager2 controller;

    private DiscoveryBase bluetoothDiscovery;
    private WifiP2pDiscovery wifiDiscovery;

    private UnicastRouter router;

    private NetworkGateway gateway;

    private final IBinder binder = new LocalBinder();

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        // stop() is posted to the discovery handler and this thread blocks until it has run.
        // Teardown then happens on the same thread that delivers discovery events, or here when
        // that thread has already quit.
        if (running) {
            // Runs stop() on the handler thread and waits for it to finish
            final RunnableFuture<Object> task = new FutureTask<Object>(new Runnable() {

                @Override
                public final void run() {
                    stop();
                }
            }, null);

            if (!handler.post(task)) {
                task.run();
            }

            // Interruption, cancellation or an exception in stop() does not keep onDestroy() from
            // completing.
            try {
                task.get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
            }
        }

        // Cleared only after stop(), so the final onChanged() from stop() still reaches the sink.
        listener = null;

        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final synchronized void start(NetworkGateway gateway, Handler thread, DiscoveryEventSink sink) {
        if (running) {
            return;
        }

        running = true;

        // Any transport left from an earlier run is stopped before a new one replaces it.
        if (bluetoothDiscovery != null) {
            bluetoothDiscovery.stop();
            bluetoothDiscovery = null;
        }

        if (wifiDiscovery != null) {
            wifiDiscovery.stop();
            wifiDiscovery = null;
        }

        this.gateway = gateway;
        listener = sink;
        handler = thread;

        // Both transports are given the same beacon packet.
        final BeaconPacket ownPacket = new BeaconPacket(DiscoveryConfig.getEphemeralId());

        final InverseDiscoveryManager inverseDiscovery = new InverseDiscoveryManager(gateway, handler);

        router = new UnicastRouter(gateway, inverseDiscovery);

        controller = new DiscoveryManager2(this, router);

        // Wired after construction because the controller needs the router, and the router needs
        // this manager first.
        inverseDiscovery.discovery = controller;

        // Each transport is created only when the device supports it. Either may stay null, which
        // getState() reports as a status bit.
        if (WifiP2pDiscovery.supportsWifiDirect(this)) {
            wifiDiscovery = new WifiP2pDiscovery(this, controller, this, ownPacket, handler);
            wifiDiscovery.start();
        }

        if (BluetoothDiscovery.isSupported(this)) {
            bluetoothDiscovery = new BluetoothDiscovery(this, controller, this, ownPacket, handler);
            bluetoothDiscovery.start();
        }

        onChanged();
    }

    public final synchronized void stop() {
        if (!running) {
            return;
        }

        running = false;

        if (bluetoothDiscovery != null) {
            bluetoothDiscovery.stop();
            bluetoothDiscovery = null;
        }

        if (wifiDiscovery != null) {
            wifiDiscovery.stop();
            wifiDiscovery = null;
        }

        // Clears the inverse discovery entries and stops its ping loop. The router is then detached
        // from the gateway in both of its roles.
        if (router != null) {
            final InverseDiscoveryManager inverseDiscovery = router.inverseDiscovery;
            inverseDiscovery.peers.clear();
            inverseDiscovery.updateScanState();
            router.gateway.removeMessageListener(router);
            router.gateway.removeStateListener(router);
            router = null;
        }

        if (controller != null) {
            // Detaches the controller before it is unregistered and dropped.
            controller.gateway.discoveryCallback = null;
            DiscoveryConfig.removeDiscoveryInfoListener(controller);
            controller = null;
        }

        gateway = null;
        handler = null;

        onChanged();
    }

    @Override
    public final synchronized int getState() {
        // The state is a bit set: 32 means no gateway or not connected, 4 means no Bluetooth
        // discovery, 8 means no Wi-Fi P2P discovery. When the service is stopped this returns
        // 32|4|8 = 44. A running discovery ORs in its own status bits instead.
        int state = 0;
        if ((gateway == null) || !gateway.isConnected()) {
            state |= DiscoveryListenerInternal.STATE_SERVER_CONNECTION_UNAVAILABLE;
        }
        state |= bluetoothDiscovery != null ? bluetoothDiscovery.getStatus() : DiscoveryListenerInternal.STATE_BLE_DISCOVERY_UNSUPPORTED;
        state |= wifiDiscovery != null ? wifiDiscovery.getStatus() : DiscoveryListenerInternal.STATE_WIFI_DISCOVERY_UNSUPPORTED;
        return state;
    }

    @Override
    public final synchronized void stopScanning() {
        // Only Wi-Fi P2P scanning is stopped; the Bluetooth discovery keeps running. The receiver
        // is nulled after unregistering, so a second call does not unregister it again.
        if (wifiDiscovery != null) {
            if (wifiDiscovery.peersChangedReceiver != null) {
                wifiDiscovery.context.unregisterReceiver(wifiDiscovery.peersChangedReceiver);
                wifiDiscovery.peersChangedReceiver = null;
            }
            wifiDiscovery.stopPeerDiscovery();
        }
    }

    @Override
    public final synchronized void onChanged() {
        if (listener != null) {
            listener.onDiscoveryStateChanged();
        }
    }

    @Override
    public final synchronized void onPeerDiscovered(final PeerInternal peer) {
        // After stop() the handler is null, and any late events are dropped. Otherwise the event
        // is re-posted so that it reaches the sink on the handler thread, unless onDestroy has
        // cleared the sink by the time it runs.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DiscoveryEventSink sink = listener;
                if (sink != null) {
                    sink.onPeerDiscovered(peer);
                }
            }
        });
    }

    @Override
    public final synchronized void onPeerLost(final PeerInternal peer) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DiscoveryEventSink sink = listener;
                if (sink != null) {
                    sink.onPeerLost(peer);
                }
            }
        });
    }

    @Override
    public final synchronized void onPeerProximityChanged(final PeerInternal peer) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DiscoveryEventSink sink = listener;
                if (sink != null) {
                    sink.onPeerProximityChanged(peer);
                }
            }
        });
    }

    @Override
    public final synchronized void onPeerInfoUpdated(final PeerInternal peer) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DiscoveryEventSink sink = listener;
                if (sink != null) {
                    sink.onPeerInfoUpdated(peer);
                }
            }
        });
    }


    /**
     * Returns the service object itself, so the cast in the client works only for a binding within
     * the same process.
     */
    public final class LocalBinder extends Binder {

        public final DiscoveryServiceControl getDiscoveryService() {
            return DiscoveryService.this;
        }
    }
}
