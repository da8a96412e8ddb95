/*
 * Keeps a websocket link to a proxy server inside a bound Android service and relays its messages
 * within the app. start() must run first: it builds the codec, the WebSocketClient that calls back
 * through ConnectionListener, the retry PendingIntent and the network receivers, then either
 * connects or schedules a retry. On connect, onConnected sends a proxy connect request. Each reply
 * passes through onMessage into messageHandler, which turns responses into local broadcasts and
 * hands discovery and user messages to the registered listeners. Failed connections are retried by
 * an alarm whose delays grow with jitter up to 60 seconds. Entry points synchronize on the service
 * instance, and the visitor callbacks share that lock.
 */
package ch.solrerix.p2pkit.internal.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import ch.solrerix.messaging.codec.MessageCodec;
import ch.solrerix.messaging.codec.MessageVisitor;
import ch.solrerix.messaging.message.AppConnectResponseMessage;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.Message;
import ch.solrerix.messaging.message.ProxyConnectRequestMessage;
import ch.solrerix.messaging.message.ProxyConnectResponseMessage;
import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.AppToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

public class NetService extends Service implements ConnectionListener {
    private static final String TAG = NetService.class.getSimpleName();

    /**
     * These methods run inside onMessage, which already holds the service lock, so the nested
     * synchronized blocks re-enter it instead of waiting.
     */
    private final MessageVisitor messageHandler = new MessageVisitor() {
        @Override
        public final void visit(ProxyConnectResponseMessage message) {
            synchronized (NetService.this) {
                // Status 1 enables sending through sendServerMessage. Status 2 rejects the
                // protocol version and drops the link without a clean close. Any other status
                // leaves the state unchanged.
                switch (message.status) {
                    case 1:
                        notifyConnectionState(ConnectionState.PROXY_CONNECTED);
                        break;
                    case 2: {
                        Intent intent = new Intent(NetBroadcasts.ACTION_PROXY_PROTOCOL_VERSION_NOT_SUPPORTED);
                        broadcaster.broadcastManager.sendBroadcast(intent);
                        proxyConnection.disconnect(false);
                        notifyConnectionState(ConnectionState.REFUSED);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public final void visit(AppConnectResponseMessage message) {
            synchronized (NetService.this) {
                // Each known status sends one app-connection broadcast; unknown statuses send
                // nothing.
                switch (AppToken.TokenState.fromCode(message.status)) {
                    case VALID: {
                        Intent intent = new Intent(NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK);
                        intent.putExtra(NetBroadcasts.EXTRA_IS_CONNECTED, true);
                        broadcaster.broadcastManager.sendBroadcast(intent);
                        break;
                    }
                    case INVALID: {
                        Intent intent = new Intent(NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK);
                        intent.putExtra(NetBroadcasts.EXTRA_IS_CONNECTED, false);
                        intent.putExtra(NetBroadcasts.EXTRA_APP_KEY_INVALID, true);
                        broadcaster.broadcastManager.sendBroadcast(intent);
                        break;
                    }
                    case INVALID_BUNDLE_ID: {
                        Intent intent = new Intent(NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK);
                        intent.putExtra(NetBroadcasts.EXTRA_IS_CONNECTED, false);
                        intent.putExtra(NetBroadcasts.EXTRA_APP_KEY_INVALID_BUNDLE_ID, true);
                        broadcaster.broadcastManager.sendBroadcast(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public final void visit(DiscoveryUnicastMessage message) {
            // Listeners are called with the service lock held, so a listener that blocks also
            // holds up every other synchronized method of the service.
            synchronized (NetService.this) {
                // dispatch to discoveryListener list
                for (DiscoveryListener listener : discoveryListeners) {
                    listener.onDiscoveryMessage(message);
                }
            }
        }

        @Override
        public final void visit(UserMessage message) {
            synchronized (NetService.this) {
                // dispatch to userListener list
                for (MessageListener listener : userListeners) {
                    listener.onMessage(message);
                }
            }
        }
    };

    /**
     * Plain int codes passed to notifyConnectionState. Only PROXY_CONNECTED turns isProxyConnected
     * on; every other code turns it off.
     */
    private static final class ConnectionState {
        public static final int IDLE = 1;
        public static final int STARTING = 2;
        /**
         * Connected to the proxy server. This is the only state which allows sending of messages.
         */
        public static final int PROXY_CONNECTED = 3;
        public static final int OFF = 4;
        public static final int ON = 5;
        public static final int REFUSED = 6;

        private static final int[] allStates = {IDLE, STARTING, PROXY_CONNECTED, OFF, ON, REFUSED};
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Iterated under the service lock during dispatch, so changes made while holding that lock
     * cannot interleave with a dispatch.
     */
    public final List<DiscoveryListener> discoveryListeners = new LinkedList<>();
    public final List<MessageListener> userListeners = new LinkedList<>();
    /**
     * Zero means no retry is pending in the current backoff sequence. scheduleRetry grows the
     * value and cancelRetry resets it.
     */
    private long retryDelaySeconds;
    private WebSocketClient proxyConnection;
    private PendingIntent connectIntent;
    private MessageCodec messageCodec;
    private NetBroadcasts broadcaster;
    private ConnectivityManager connectivityManager;

    /**
     * If a network is up after a connectivity change, the backoff restarts and a connect begins at
     * once. If no network is up, nothing happens and any scheduled alarm stays in place.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            synchronized (NetService.this) {
                if (isNetworkAvailable()) {
                    reconnect();
                }
            }
        }
    };

    /**
     * Same handling as the connectivity receiver, run whenever the device's idle mode changes (API
     * 23 and above).
     */
    private final BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            synchronized (NetService.this) {
                if (isNetworkAvailable()) {
                    reconnect();
                }
            }
        }
    };

    /**
     * Static, so it is shared by every instance in the process. sendServerMessage drops messages
     * while it is false.
     */
    private static boolean isProxyConnected = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // This action comes from connectIntent, fired by the retry alarm; without a network the
        // backoff grows by one more step. An instance that start() has not set up (such as a new
        // one after the process was killed), or that stop() has released, ignores it.
        if (intent != null && connectivityManager != null && "P2PKIT_INTERNAL.ACTION_CONNECT".equals(intent.getAction())) {
            if (isNetworkAvailable()) {
                reconnect();
            } else {
                scheduleRetry();
            }
        }
        // After the system kills the service, it does not recreate it on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this same instance through the LocalBinder's netService field.
        return binder;
    }

    public final synchronized void start() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        broadcaster = new NetBroadcasts(this);
        messageCodec = new MessageCodec();
        messageCodec.handlers.add(messageHandler);
        proxyConnection = new WebSocketClient(this);
        Intent intent = new Intent(this, NetService.class);
        intent.setAction("P2PKIT_INTERNAL.ACTION_CONNECT");
        // FLAG_UPDATE_CURRENT with request code 0 keeps a single PendingIntent, so scheduleRetry
        // and cancelRetry both refer to the same alarm.
        connectIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(idleModeReceiver, new IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
        }
        if (isNetworkAvailable()) {
            connect();
            return;
        }
        // With no network yet, this is handled as an unclean drop: the first retry is scheduled
        // and a disconnected state is broadcast.
        onDisconnected(false);
    }

    /**
     * Requires a prior start(). Otherwise the receivers are not registered and proxyConnection is
     * null, so unregistering and disconnecting fail.
     */
    public final synchronized void stop(boolean clean) {
        unregisterReceiver(connectivityReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            unregisterReceiver(idleModeReceiver);
        }
        // With this nulled, a retry alarm that still fires is ignored in onStartCommand.
        connectivityManager = null;
        cancelRetry();
        proxyConnection.disconnect(clean);
    }

    /****************************************************
     * ConnectionListener methods
     ****************************************************/

    @Override
    public final synchronized void onConnected() {
        // A live socket ends the backoff, so a later drop starts again at 2 or 3 seconds.
        cancelRetry();
        ProxyConnectRequestMessage proxyConnectMessage = new ProxyConnectRequestMessage();
        // isProxyConnected stays false until the server answers this request with status 1.
        proxyConnectMessage.proxyId = DiscoveryConfig.getNodeId().toString();
        proxyConnectMessage.ephemeralId = DiscoveryConfig.getEphemeralId().encoded;
        try {
            // Sent directly on the socket, because sendServerMessage refuses everything until the
            // proxy connect response arrives.
            proxyConnection.send(MessageCodec.serialize(proxyConnectMessage));
        } catch (IOException e) {
            // the message is dropped
        }
    }

    @Override
    public final synchronized void onDisconnected(boolean wasClean) {
        // A clean close broadcasts not-connected and schedules no retry. An unclean close arms the
        // retry alarm first.
        if (wasClean) {
            notifyConnectionState(ConnectionState.ON);
            return;
        }
        scheduleRetry();
        notifyConnectionState(ConnectionState.OFF);
    }

    @Override
    public final synchronized void onMessage(byte[] messageBytes) {
        try {
            Message message = MessageCodec.deserialize(messageBytes);
            // dispatch the message to every registered visitor
            for (MessageVisitor visitor : messageCodec.handlers) {
                // Any other type throws, and the RuntimeException catch below drops it, just like
                // a bad cast.
                switch (message.getType()) {
                    case PROXY_CONNECT_RESPONSE:
                        visitor.visit((ProxyConnectResponseMessage) message);
                        break;
                    case APP_CONNECT_RESPONSE:
                        visitor.visit((AppConnectResponseMessage) message);
                        break;
                    case DISCOVERY_UNICAST:
                        visitor.visit((DiscoveryUnicastMessage) message);
                        break;
                    case USER_UNICAST:
                        visitor.visit((UserMessage) message);
                        break;
                    default:
                        throw new IllegalStateException("Invalid server message: " + message.getType());
                }
            }
        } catch (IOException e) {
            // the message is dropped
        } catch (RuntimeException e) {
            // invalid messages are dropped
        }
    }

    private synchronized void connect() {
        if (proxyConnection.socket.a()) {
            return;
        }
        // The app key string is used directly as the server URI. If it does not parse, the method
        // returns without scheduling a retry.
        String serverUrl = DiscoveryConfig.getAppKey();
        WebSocketClient connection = proxyConnection;
        URI uri;
        try {
            uri = new URI(serverUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // The connecting flag is set under the service lock before the thread starts, so a second
        // call in the meantime does not launch another attempt.
        if (!connection.socket.a() && !connection.connecting) {
            connection.connecting = true;
            new Thread(new ConnectRunnable(connection, uri)).start();
        }
    }

    /****************************************************
     * Outgoing server message methods
     ****************************************************/

    public final synchronized void sendServerMessage(Message message) {
        // Messages sent before the proxy confirms the connection, or after any other state change,
        // are dropped silently.
        if (isProxyConnected) {
            try {
                byte[] data = MessageCodec.serialize(message);
                proxyConnection.send(data);
            } catch (IOException e) {
                // the message is dropped
            }
        }
    }

    private void scheduleRetry() {
        // randomize the delay between 75% and 125%
        double variance = 0.75 + Math.random() * 0.5;
        // Each step multiplies the previous delay by 2 and by a jitter of 0.75 to 1.25. The first
        // delay is 2 or 3 seconds, and after a delay of 2 the next is 3 to 5. The jitter stays in
        // the stored value and compounds, and delays stop at 60.
        if (retryDelaySeconds <= 0L) {
            retryDelaySeconds = Math.round(2.0 * variance);
        } else {
            retryDelaySeconds = Math.min(Math.round(retryDelaySeconds * 2L * variance), 60L);
        }
        long delaySeconds = retryDelaySeconds;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm wakes the device when it is due. Setting it again with the same PendingIntent
        // replaces the earlier alarm, so at most one retry is pending.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, connectIntent);
    }

    private void cancelRetry() {
        // Resetting to zero makes the next scheduleRetry start over at 2 or 3 seconds.
        retryDelaySeconds = 0L;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(connectIntent);
    }

    private void reconnect() {
        // Cancelling first resets the backoff and keeps a pending alarm from firing a second
        // connect.
        cancelRetry();
        connect();
    }

    /****************************************************
     * Connectivity methods
     ****************************************************/

    private boolean isNetworkAvailable() {
        // Needs the connectivityManager set by start(). Returns false when there is no active
        // network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void notifyConnectionState(int connectionState) {
        // Each broadcast carries only this boolean, so ON, OFF, REFUSED and the other states all
        // report not connected.
        isProxyConnected = ConnectionState.PROXY_CONNECTED == connectionState;
        Intent message = new Intent(NetBroadcasts.ACTION_CONNECTION_STATE_CHANGED);
        message.putExtra(NetBroadcasts.EXTRA_IS_CONNECTED, isProxyConnected);
        broadcaster.broadcastManager.sendBroadcast(message);
    }

    public final class LocalBinder extends Binder {
        public final NetService netService = NetService.this;
    }
}
