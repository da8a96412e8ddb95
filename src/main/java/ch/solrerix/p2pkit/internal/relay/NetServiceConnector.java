package ch.solrerix.p2pkit.internal.relay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import ch.solrerix.messaging.message.AppConnectRequestMessage;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.RoutedMessage;
import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.internal.net.DiscoveryListener;
import ch.solrerix.p2pkit.internal.net.MessageListener;
import ch.solrerix.p2pkit.internal.net.NetBroadcasts;
import ch.solrerix.p2pkit.internal.net.NetService;

import java.util.LinkedList;
import java.util.List;

/*
 * The service connector is responsible for managing the lifecycle of the network proxy.
 */
public final class NetServiceConnector implements NetworkGateway, DiscoveryListener, MessageListener {

  private static final String logTag = NetServiceConnector.class.getSimpleName();

  /**
   * These lists are not synchronized; state and message notifications run on the handler thread.
   */
  private final List<StateListener> stateListeners = new LinkedList<>();

  @Override
  public final void addStateListener(StateListener listener) {
    stateListeners.add(listener);
  }

  @Override
  public final void removeStateListener(StateListener listener) {
    stateListeners.remove(listener);
  }

  private final List<MessageSink> messageListeners = new LinkedList<>();

  @Override
  public final void addMessageListener(MessageSink listener) {
    messageListeners.add(listener);
  }

  @Override
  public final void removeMessageListener(MessageSink listener) {
    messageListeners.remove(listener);
  }

  private final List<PayloadListener> payloadListeners = new LinkedList<>();

  @Override
  public final void addPayloadListener(PayloadListener listener) {
    payloadListeners.add(listener);
  }

  @Override
  public final void removePayloadListener(PayloadListener listener) {
    payloadListeners.remove(listener);
  }

  private final Handler handler;

  /**
   * The binding callbacks set and clear this on the handler thread, and stop also clears it.
   */
  private NetService service;
  /**
   * This is true only after the app handshake succeeds, not merely when the proxy link is up.
   */
  private boolean connected = false;

  @Override
  public final void sendMessage(RoutedMessage message) {
    // Messages are dropped, not queued, while disconnected; UnicastRouter keeps its own queue.
    if (service == null || !connected || (message == null)) {
      return;
    }
    service.sendServerMessage(message);
  }

  @Override
  public final boolean isConnected() {
    return connected;
  }

  private boolean started;

  @Override
  public final void start(Context context) {
    // Repeated start calls are ignored until stop is called.
    if (started) {
      return;
    }
    started = true;
    // listen to connection callbacks
    final IntentFilter filter = new IntentFilter();
    // Register for state broadcasts before binding; the service is only started later, once
    // onServiceConnected has been posted to the handler.
    filter.addAction(NetBroadcasts.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK);
    filter.addAction(NetBroadcasts.ACTION_PROXY_PROTOCOL_VERSION_NOT_SUPPORTED);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    // start the service
    context.bindService(new Intent(context, NetService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public final void stop(Context context, boolean force) {
    if (!started) {
      return;
    }
    // Clearing this first makes a still-pending onServiceConnected post see !started and bail.
    started = false;
    // unregister receiver
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    // stop service and clean-up references
    if (service != null) {
      // The service is stopped first, then this connector is detached from its listener lists, so
      // callbacks from the service stop reaching it.
      service.stop(force);
      service.discoveryListeners.remove(this);
      service.userListeners.remove(this);
      service = null;
    }
    context.unbindService(serviceConnection);
    // DISCONNECTED is reported unless it already was the last state.
    updateState(StateListener.ConnectionState.STATE_DISCONNECTED);
  }

  public NetServiceConnector(Handler handler) {
    this.handler = handler;
  }

  //region network event callbacks

  @Override
  public final void onDiscoveryMessage(final DiscoveryUnicastMessage message) {
    // notify all listeners
    handler.post(new Runnable() {
      @Override
      public final void run() {
        // Listeners are called on the handler thread, in the order the posts were made.
        for (MessageSink listener : messageListeners) {
          listener.onMessage(message);
        }
      }
    });
  }

  @Override
  public final void onMessage(final UserMessage message) {
    // notify all listeners
    handler.post(new Runnable() {
      @Override
      public final void run() {
        for (PayloadListener listener : payloadListeners) {
          listener.onPayload(message);
        }
      }
    });
  }

  //endregion

  //region state updates

  private StateListener.ConnectionState lastState;

  private void updateState(StateListener.ConnectionState state) {
    // A null state or a repeat of the last one is not reported; for example, two DISCONNECTED in a
    // row notify only once.
    if (state != null && !state.equals(lastState)) {
      lastState = state;
      for (StateListener listener : stateListeners) {
        listener.onStateChanged(state);
      }
    }
  }

  //endregion

  //region service binding

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    public final void onServiceConnected(ComponentName componentName, final IBinder binder) {
      // jump over to the handler thread
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // stop was called in the meantime, bail
          if (!started) {
            return;
          }
          // Because we have bound to an explicit service that is running in our own process, we can
          // cast its IBinder to the concrete class and directly access it.
          service = ((NetService.LocalBinder) binder).netService;

          // add listener before starting
          service.discoveryListeners.add(NetServiceConnector.this);
          service.userListeners.add(NetServiceConnector.this);

          // tell service to start connection
          service.start();
        }
      });
    }

    // Called when the connection with the service disconnects unexpectedly
    public final void onServiceDisconnected(ComponentName componentName) {
      // jump over to the handler thread
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Only the reference is dropped, so sendMessage discards messages until the service is
          // bound again.
          service = null;
        }
      });
    }
  };

  //endregion

  //region broadcast receiver

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // send events to handler thread, protected against shut-down
      if (!handler.getLooper().getThread().isAlive()) {
        return;
      }
      handler.post(new Runnable() {
        @Override
        public final void run() {
          final String action = intent.getAction();

          // connection to the Relay proxy
          if (NetBroadcasts.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // The handshake needs a bound service. A connected flag without one falls into the
            // else branch and is treated as disconnected.
            if (intent.getBooleanExtra(NetBroadcasts.EXTRA_IS_CONNECTED, false) && service != null) {
              // we are connected, trigger handshake
              final int appId = DiscoveryConfig.getToken().shortId;
              final AppConnectRequestMessage request = new AppConnectRequestMessage();
              request.appId = appId;
              request.p2pKitVersion = "2.1.3";
              service.sendServerMessage(request);
            }
            else {
              // this means that we lost the connection to the Relay proxy
              connected = false;
              // A lost proxy link clears connected even after a successful handshake.
              updateState(StateListener.ConnectionState.STATE_DISCONNECTED);
            }
          }
          else if (NetBroadcasts.ACTION_PROXY_PROTOCOL_VERSION_NOT_SUPPORTED.equals(action)) {
            // Version of SDK is too old
            connected = false;
            updateState(StateListener.ConnectionState.STATE_VERSION_TOO_OLD);
          }
          // P2P Kit handshake between SDK and Relay proxy
          else if (NetBroadcasts.ACTION_APP_CONNECTION_CALLBACK.equals(action)) {
            // check if we got connected to the Relay proxy
            if (intent.getBooleanExtra(NetBroadcasts.EXTRA_IS_CONNECTED, false)) {
              // yay
              connected = true;
              updateState(StateListener.ConnectionState.STATE_CONNECTED);
            }
            else {
              // handshake failed
              connected = false;
              // Expired and invalid keys both map to STATE_INVALID_APP_KEY, and key errors take
              // precedence over package-name errors.
              if (intent.hasExtra(NetBroadcasts.EXTRA_APP_KEY_INVALID) || intent.hasExtra(NetBroadcasts.EXTRA_APP_KEY_EXPIRED)) {
                updateState(StateListener.ConnectionState.STATE_INVALID_APP_KEY);
              }
              else if (intent.hasExtra(NetBroadcasts.EXTRA_APP_KEY_INVALID_BUNDLE_ID)) {
                updateState(StateListener.ConnectionState.STATE_INVALID_PACKAGE_NAME);
              }
              else {
                // The handshake failed with no recognised reason.
                updateState(StateListener.ConnectionState.STATE_DISCONNECTED);
              }
            }
          }
        }
      });
    }
  };

  //endregion
}
