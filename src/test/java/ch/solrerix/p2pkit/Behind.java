/*
 * Sets up the Android host and the kit's static state so a test can start right after a successful
 * licence check, and tears it all down again. The constructor prepares bindings, network,
 * permissions and features, picks a free loopback port and starts a RelayServer on it. begin then
 * fills DiscoveryConfig and P2PKitInternal as enable would and registers the status listeners.
 * Tests start discovery through startDiscovery, which waits for the proxy handshake counted by a
 * local broadcast receiver before sending the app-connected broadcast. close disables the kit,
 * waits for its worker, stops the relay and resets statics that would otherwise carry into the
 * next test.
 */
package ch.solrerix.p2pkit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryService;
import ch.solrerix.p2pkit.internal.net.NetBroadcasts;
import ch.solrerix.p2pkit.internal.net.NetService;
import ch.solrerix.relay.RelayServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;

/**
 * Begins behind the licence check: sets what a VALID answer of the licence server leaves behind
 * (node id, token, the relay URL as the server's endpoint, messaging allowed) and the application
 * context that enable stores, with the relay stand-in on loopback. It also plays the Android
 * host's part: binding of the two services, a connected network, permissions and features.
 */
final class Behind {

    /**
     * Used only to build the token in begin.
     */
    static final String APP_KEY = "test-app-key";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created here; the kit binds them later through the bindings the
     * constructor registers.
     */
    final ServiceController<NetService> net = Robolectric.buildService(NetService.class).create();
    final ServiceController<DiscoveryService> discovery = Robolectric.buildService(DiscoveryService.class).create();
    final int port;
    RelayServer relay;
    /** Proxy handshakes that NetService reported done. */
    volatile int proxyConnections;

    Behind(boolean bluetooth) throws Exception {
        // Defaults to a relay that accepts protocol versions 10 through 12.
        this(bluetooth, 10);
    }

    /** With a relay that speaks the protocol versions from the given one to 12. */
    Behind(boolean bluetooth, int lowestVersion) throws Exception {
        // When the kit binds an intent for either service, it gets the binder of the instance
        // created above.
        register(NetService.class, net.get().onBind(null));
        register(DiscoveryService.class, discovery.get().onBind(null));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to the kit.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The constructor argument decides whether the host reports Bluetooth LE; Wi-Fi Direct is
        // always reported missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetooth);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // relay can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startRelay(lowestVersion, 12);
        IntentFilter filter = new IntentFilter(NetBroadcasts.ACTION_CONNECTION_STATE_CHANGED);
        // Counts only broadcasts that report a connection, leaving disconnect reports out, so
        // startDiscovery can wait for exactly one more.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                proxyConnections += intent.getBooleanExtra(NetBroadcasts.EXTRA_IS_CONNECTED, false) ? 1 : 0;
            }
        }, filter);
    }

    private void register(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    void startRelay(int minVersion, int maxVersion) throws Exception {
        // Each call builds a fresh server on the same port, so a stopped relay can be started
        // again at the URL begin configured.
        relay = new RelayServer(port, minVersion, maxVersion);
        relay.start();
        // Waits until the server reports the intended port and accepts a socket, so the kit never
        // dials a relay that is not yet listening.
        Host.await("relay", () -> relay.getPort() == port && canConnect());
    }

    void stopRelay() throws Exception {
        // After the stop call, polls until connections fail, so the next relay finds the port
        // free.
        relay.stop(1000);
        Host.await("relay down", () -> !canConnect());
    }

    private boolean canConnect() {
        // Opens and closes a plain TCP connection; any IOException counts as not reachable.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * What enable leaves behind after a VALID licence answer, then the status listener as enable
     * registers it.
     */
    void begin(P2PKitStatusListener listener) throws Exception {
        // Loads the node id first, because getNodeId below reads it for myPeerId.
        DiscoveryConfig.loadNodeId(app);
        AppToken token = new AppToken(APP_KEY);
        token.state = AppToken.TokenState.VALID;
        DiscoveryConfig.setToken(token);
        // Storing the relay's ws URL as the app key makes the kit connect to the local relay.
        DiscoveryConfig.setAppKey("ws://127.0.0.1:" + port);
        DiscoveryConfig.setMessagingAllowed(true);
        set(P2PKitInternal.class, "appContext", app);
        set(P2PKitInternal.class, "myPeerId", DiscoveryConfig.getNodeId());
        // P2PKit's own internal listener sits in a private static field. It is added to
        // P2PKitInternal before the app listener, as enable registers them.
        Field internalListener = P2PKit.class.getDeclaredField("sP2PKitStatusListenerInternal");
        internalListener.setAccessible(true);
        P2PKitInternal.addStatusListener((P2PKitStatusListenerInternal) internalListener.get(null));
        P2PKit.addStatusListener(listener);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the owner works only for static fields; every field set through here is
        // static.
        field.set(null, value);
    }

    /**
     * The relay's app-key handshake is the licence check and is never granted: the test begins
     * behind it with the broadcast that a granted handshake sends.
     */
    void appConnected() {
        Intent intent = new Intent(NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK);
        intent.putExtra(NetBroadcasts.EXTRA_IS_CONNECTED, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /**
     * Starts discovery through P2PKit as an app would, until the given state is reported.
     */
    void startDiscovery(Recorder recorder, byte[] info, final int state) throws Exception {
        startDiscovery(recorder, info, DiscoveryPowerMode.HIGH_PERFORMANCE, state);
    }

    void startDiscovery(Recorder recorder, byte[] info, DiscoveryPowerMode mode, final int state) throws Exception {
        // Counted before the call, so the wait below needs a handshake caused by this discovery,
        // not an earlier one.
        final int handshakes = proxyConnections;
        P2PKit.startDiscovery(info, mode, recorder);
        Host.await("proxy handshake", () -> proxyConnections == handshakes + 1);
        // Also counted before the broadcast, so an earlier report of the same state does not end
        // the wait; only a new report does.
        final int reports = recorder.count("state " + state);
        // Sent only once the handshake has been counted, so the kit receives it while connected to
        // the relay.
        appConnected();
        Host.await("state " + state, () -> recorder.count("state " + state) > reports);
    }

    /**
     * Makes the peer records that the discovery service holds under the given fields look unseen
     * for the given time.
     */
    void age(long millis, String... path) throws Exception {
        Object owner = discovery.get();
        // Each name is read with field, starting at the discovery service; for example
        // "bluetoothDiscovery", "scanner", "peers" reaches the scanner's peer collection.
        for (String name : path) {
            owner = field(owner, name);
        }
        for (Object record : (Iterable<?>) owner) {
            Field lastSeen = record.getClass().getDeclaredField("lastSeen");
            lastSeen.setAccessible(true);
            // Moving lastSeen back by millis makes the record look that much older to an expiry
            // check without real waiting; 61000 puts a just-seen record 61 s in the past.
            lastSeen.setLong(record, lastSeen.getLong(record) - millis);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Walks up the class chain so inherited fields are found; a name found in no class ends in
        // a NullPointerException once getSuperclass returns null.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /**
     * The host destroys the bound discovery service once the kit unbinds it.
     */
    void destroyDiscoveryWhenUnbound() throws Exception {
        // Waits for the kit to drop every service connection first, since a host destroys a bound
        // service only when it has no bound clients left.
        Host.await("unbind", () -> shadowOf(app).getBoundServiceConnections().isEmpty());
        discovery.destroy();
    }

    void close() throws Exception {
        // Read before disable, so awaitEnd waits for the worker that ran during the test.
        Thread worker = Host.worker();
        if (P2PKit.isEnabled()) {
            P2PKit.disable();
            destroyDiscoveryWhenUnbound();
        }
        Host.awaitEnd(worker);
        // The relay stops only after the kit's worker has ended.
        stopRelay();
        // These statics outlive a test. Resetting them turns ranging off again and sets the two
        // times and the count back to zero before the next test.
        Behind.set(DiscoveryConfig.class, "proximityRangingEnabled", false);
        Behind.set(P2PKitInternal.class, "lastDiscoveryInfoTime", 0L);
        Behind.set(P2PKitInternal.class, "messageWindowStart", 0L);
        Behind.set(P2PKitInternal.class, "messageCountInWindow", 0);
    }
}
