/*
 * Runs a single, process-wide peer-discovery and messaging kit behind static entry points. enable
 * sets the application context and creates the instance and its worker HandlerThread, and most
 * later calls go through getInstance, which throws until that context is set. Most calls post
 * their work to the worker handler, where the flags and listener sets are changed, while each
 * listener callback is posted on its own to the main looper. Connection states from the network
 * gateway and states from the discovery manager all feed handleStateChange. It maps them to the
 * reported discovery state and, once a disable is under way and discovery is off and disconnected,
 * tears the instance down and reports onDisabled.
 */
package ch.solrerix.p2pkit;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.solrerix.messaging.message.UserMessage;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongInternalException;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoUpdatedTooOftenInternalException;
import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.discovery.DefaultDiscoveryManager;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager;
import ch.solrerix.p2pkit.internal.discovery.PeerListener;
import ch.solrerix.p2pkit.internal.relay.IncomingPayloadDispatcher;
import ch.solrerix.p2pkit.internal.relay.NetServiceConnector;
import ch.solrerix.p2pkit.internal.relay.NetworkGateway;
import ch.solrerix.p2pkit.internal.relay.StateListener;
import ch.solrerix.p2pkit.internal.util.DelayedRunnable;
import ch.solrerix.p2pkit.internal.util.InternalDiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.util.UniqueId;
import ch.solrerix.p2pkit.messaging.MessageDeliveryStatusHandlerInternal;
import ch.solrerix.p2pkit.messaging.MessageListenerInternal;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class P2PKitInternal {
    private static final String TAG = P2PKitInternal.class.getSimpleName();

    /**
     * Static and final, so it outlives any instance; every listener callback and delivery result
     * is posted through it, so clients receive them on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so these sets outlive an instance: teardown empties the discovery and message sets
     * and notifyDisabled empties this one. Being HashSets, a listener added twice is stored and
     * notified once.
     */
    private static final Set<P2PKitStatusListenerInternal> statusListeners = new HashSet<>();
    private static final Set<DiscoveryListenerInternal> discoveryListeners = new HashSet<>();
    private static final Set<MessageListenerInternal> messageListeners = new HashSet<>();
    private final DiscoveryManager discoveryController;
    private final NetworkGateway connectionManager;
    private final IncomingPayloadDispatcher messageRouter;
    /**
     * Mirrors the gateway's last reported connection state; teardown only proceeds once it is
     * false.
     */
    private boolean connected = false;
    /**
     * True from a startDiscovery run until stopDiscoveryInternal; it makes a repeated start a
     * no-op and a repeated stop return early.
     */
    private boolean discovering = false;
    /**
     * True exactly while reconnectRunnable is queued, so both a reconnect and a stop know to
     * cancel it.
     */
    private boolean reconnectPending = false;
    /**
     * Once set, handleStateChange acts only on the off state and passes no other state to
     * listeners.
     */
    private boolean disabling = false;
    /**
     * Last state handed to updateState, starting at off (-1); getDiscoveryState and sendMessage
     * read it instead of asking the discovery manager.
     */
    private int discoveryState = DiscoveryListenerInternal.STATE_OFF;

    private final StateListener connectionListener = new StateListener() {
        @Override
        public void onStateChanged(StateListener.ConnectionState newConnectionState) {
            // Only the connected and disconnected cases touch discovery; each of the three
            // rejection cases reports its error code and then starts a non-immediate disable.
            switch (newConnectionState) {
                case STATE_CONNECTED:
                    connected = true;
                    if (discovering) {
                        // Reconnect within the timeout: the queued unbind is cancelled and,
                        // because connected is now true, re-reporting the controller's state
                        // replaces paused with its real state. Example with a timeout of 30000 ms:
                        // a drop at 0 s and a reconnect at 10 s keep discovery bound.
                        if (reconnectPending) {
                            reconnectPending = false;
                            workerHandler.removeCallbacks(reconnectRunnable);

                            if (discoveryController.getState() == DiscoveryListenerInternal.STATE_OFF) {
                                discoveryController.bind(appContext);
                            } else {
                                handleStateChange(discoveryController.getState());
                            }
                        } else {
                            // First connection after startDiscovery; discovery is only bound once
                            // the server is reachable, not when discovery is started.
                            discoveryController.bind(appContext);
                        }
                    }
                    break;

                case STATE_DISCONNECTED:
                    connected = false;
                    // Runs after connected is cleared, so while discovering the reported state
                    // becomes paused (32). Discovery is only unbound if the connection is not back
                    // within DiscoveryConfig.getReconnectTimeout().
                    handleStateChange(discoveryController.getState());
                    if (discovering) {
                        reconnectPending = true;
                        // If no connected state arrives before the timeout, reconnectRunnable
                        // unbinds discovery; stopDiscoveryInternal cancels it if discovery is
                        // stopped first.
                        workerHandler.postDelayed(reconnectRunnable, DiscoveryConfig.getReconnectTimeout());
                    }
                    break;

                case STATE_INVALID_APP_KEY:
                    // notifyError posts before the disable runs, so on the main thread onError
                    // always precedes any onDisabled that follows from this rejection.
                    notifyError(110);
                    requestDisable(false);
                    break;

                case STATE_INVALID_PACKAGE_NAME:
                    notifyError(130);
                    requestDisable(false);
                    break;

                case STATE_VERSION_TOO_OLD:
                    notifyError(140);
                    requestDisable(false);
                    break;
            }
        }
    };

    /**
     * Stays attached across stops and is removed only during teardown, so state changes that
     * follow an unbind still reach handleStateChange.
     */
    private ch.solrerix.p2pkit.internal.discovery.StateListener discoveryStateListener = new ch.solrerix.p2pkit.internal.discovery.StateListener() {
        @Override
        public void onStateChanged(int state) {
            handleStateChange(state);
        }
    };

    /**
     * Every peer event is logged and then posted once per registered discovery listener; the set
     * is walked on the calling thread and each callback runs later on the main thread.
     */
    private PeerListener peerListener = new PeerListener() {
        @Override
        public void onPeerDiscovered(final PeerInternal peer) {
            KitLog.d(TAG, "notify discovery listener onPeerDiscovered with peer: " + peer.getPeerId().toString());
            for (final DiscoveryListenerInternal listener : discoveryListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPeerDiscovered(peer);
                    }
                });
            }
        }

        @Override
        public void onPeerLost(final PeerInternal peer) {
            KitLog.d(TAG, "notify discovery listener onPeerLost for peer: " + peer.getPeerId().toString());
            for (final DiscoveryListenerInternal listener : discoveryListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPeerLost(peer);
                    }
                });
            }
        }

        @Override
        public void onPeerProximityChanged(final PeerInternal peer) {
            KitLog.d(TAG, "notify discovery listener onPeerChangedProximityStrength for peer: " + peer
                    .getPeerId().toString() + " with new strength: " + peer.getProximityStrength());
            for (final DiscoveryListenerInternal listener : discoveryListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProximityStrengthChanged(peer);
                    }
                });
            }
        }

        @Override
        public void onPeerInfoUpdated(final PeerInternal peer) {
            KitLog.d(TAG, "notify discovery listener onPeerUpdateDiscoveryInfo for peer: " + peer
                    .getPeerId().toString());
            for (final DiscoveryListenerInternal listener : discoveryListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPeerUpdatedDiscoveryInfo(peer);
                    }
                });
            }
        }
    };

    /**
     * Attached to the dispatcher by startDiscovery; fans each received payload out to the static
     * message listeners, with one main-thread post per listener.
     */
    private MessageListenerInternal messageListener = new MessageListenerInternal() {
        @Override
        public void onMessageReceived(final byte[] message, final PeerInternal peerInternal) {
            KitLog.d(TAG, "notify message listener onMessageReceived for peer: " + peerInternal.getPeerId()
                    .toString());
            for (final MessageListenerInternal listener : messageListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessageReceived(message, peerInternal);
                    }
                });
            }
        }
    };

    /**
     * Scheduled after a disconnect while discovering; unbinds discovery if the connection
     * is not restored in time.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectPending = false;
            discoveryController.unbind(appContext);
        }
    };

    /**
     * Set by enable and cleared during teardown; getInstance throws while it is null, which is how
     * calls made before enable or after teardown are rejected.
     */
    private static Context appContext;
    private static P2PKitInternal instance;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    /**
     * Volatile because it is written on the worker thread once a token is valid and read from any
     * thread by getMyPeerId; teardown does not clear it.
     */
    private static volatile UUID myPeerId;
    /**
     * Caller-side time of the last accepted pushDiscoveryInfo; starting at 0 means the first push
     * passes the interval check.
     */
    private static long lastDiscoveryInfoTime;

    static int getDiscoveryInfoMaxSize() {
        return DiscoveryConfig.getMaxDiscoveryInfoLength();
    }

    static int getMessageMaxSize() {
        return DiscoveryConfig.getMaxMessageLength();
    }

    /**
     * Synchronized on the class, as getInstance is, so two concurrent enables cannot both see a
     * null instance; the second one throws.
     */
    static synchronized void enable(final Context context,
                                    final String appKey,
                                    final P2PKitStatusListenerInternal statusListener)
            throws AlreadyEnabledInternalException {

        if (instance != null) {
            throw new AlreadyEnabledInternalException("Please do not call enable more than once");
        } else {
            // Has to come before getInstance, which throws while appContext is null and otherwise
            // builds the instance and starts the worker thread.
            appContext = context.getApplicationContext();
            final P2PKitInternal internal = getInstance();
            // Token validation runs on the worker thread, so enable returns before the outcome is
            // known; the result arrives later as onEnabled or onError.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerStatusListener(statusListener);
                    internal.disabling = false;

                    if (appKey != null && appKey.length() <= DiscoveryConfig.getMaxPeerCount()) {
                        DiscoveryConfig.loadNodeId(appContext);

                        AppToken token = new AppToken(appKey);
                        // The token's state is replaced by the result of validating it against
                        // this app's package name, and only VALID leads to onEnabled.
                        token.state = TokenVerifier.validateToken(token.token, appContext.getPackageName());
                        if (token.state == AppToken.TokenState.VALID) {
                            DiscoveryConfig.setToken(token);
                            myPeerId = DiscoveryConfig.getNodeId();
                            for (final P2PKitStatusListenerInternal listener : statusListeners) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onEnabled();
                                    }
                                });
                            }
                        } else {
                            KitLog.e(TAG, "Token invalid or not provided? Status: " + token.state);
                            int errorCode;
                            // INVALID_BUNDLE_ID maps to 130, the same code the gateway's
                            // STATE_INVALID_PACKAGE_NAME produces, OFFLINE maps to 150, and every
                            // other non-valid state falls back to 110.
                            switch (token.state) {
                                case INVALID_BUNDLE_ID:
                                    errorCode = 130;
                                    break;
                                case OFFLINE:
                                    errorCode = 150;
                                    break;
                                default:
                                    errorCode = 110;
                            }
                            internal.notifyError(errorCode);
                            // Discovery has not started yet, so requestDisable reports off
                            // directly and, with no connection, tears down at once; listeners see
                            // onError and then onDisabled.
                            internal.requestDisable(false);
                        }
                    } else {
                        // A null key, or one longer than DiscoveryConfig.getMaxPeerCount(),
                        // reports 110 and drops the listener without any disable, so the instance
                        // and context stay and isEnabled keeps returning true.
                        internal.notifyError(110);
                        unregisterStatusListener(statusListener);
                    }
                }
            });
        }
    }

    /**
     * Holds the class lock while blocking until stopScanning has run on the worker thread, then
     * queues the disable behind it. After teardown the next call fails in getInstance.
     */
    static synchronized void disable() {
        final P2PKitInternal internal = getInstance();
        FutureTask<Void> stopTask = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                internal.discoveryController.stopScanning();
            }
        }, null);
        workerHandler.post(stopTask);
        try {
            // The caller blocks here; interruption, failure or cancellation of the stop task is
            // ignored and the disable is queued regardless.
            stopTask.get();
        } catch(InterruptedException|ExecutionException|CancellationException e) {
            // ignored
        }
        // Posted on its own, so requestDisable runs on the worker thread after the scan stop and
        // after all work queued before it.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                internal.requestDisable(false);
            }
        });
    }

    /**
     * Tracks only whether an instance exists: true from enable until teardown, including after an
     * invalid-key rejection that never disables.
     */
    static synchronized boolean isEnabled() {
        return instance != null;
    }

    static void addStatusListener(final P2PKitStatusListenerInternal statusListener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                registerStatusListener(statusListener);
            }
        });
    }

    static void removeStatusListener(final P2PKitStatusListenerInternal statusListener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                unregisterStatusListener(statusListener);
            }
        });
    }

    /**
     * Returns null until the worker thread has validated a token.
     */
    static UUID getMyPeerId() {
        getInstance();
        return myPeerId;
    }


    /**
     * The size check runs on the calling thread so the exception reaches the caller, and a null
     * discoveryInfo skips it; all remaining work is posted to the worker thread.
     */
    static void startDiscovery(@Nullable final byte[] discoveryInfo,
                               @NonNull final InternalDiscoveryPowerMode powerMode,
                               @Nullable final DiscoveryListenerInternal discoveryListener)
            throws DiscoveryInfoTooLongInternalException {

        if (discoveryInfo != null && discoveryInfo.length > DiscoveryConfig.getMaxDiscoveryInfoLength()) {
            throw new DiscoveryInfoTooLongInternalException(
                    "Discovery info cannot be longer than " + DiscoveryConfig.getMaxDiscoveryInfoLength() +
                            " bytes!");
        }

        final P2PKitInternal internal = getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A start while already discovering is ignored as a whole, including its power
                // mode, discovery info and listener.
                if (!internal.discovering) {
                    internal.discovering = true;

                    DiscoveryConfig.setPowerMode(powerMode);
                    DiscoveryConfig.setBackupDeviceName(null);
                    DiscoveryConfig.setDeviceNameRestorePending(false);
                    registerDiscoveryListener(discoveryListener);
                    // Each start gets a fresh ephemeral id. The gateway is started before the
                    // discovery manager's listeners are attached, and binding waits for
                    // STATE_CONNECTED.
                    DiscoveryConfig.setEphemeralId(new UniqueId());
                    DiscoveryConfig.setDiscoveryInfo(discoveryInfo);
                    internal.connectionManager.addStateListener(internal.connectionListener);
                    internal.connectionManager.start(appContext);
                    internal.discoveryController.addStateListener(internal.discoveryStateListener);
                    internal.discoveryController.addPeerListener(internal.peerListener);
                    internal.messageRouter.listeners.add(internal.messageListener);
                    // Attached on every start, as stopDiscoveryInternal detaches it.
                    internal.connectionManager.addPayloadListener(internal.messageRouter);
                }
            }
        });

    }

    /**
     * Posted, so a stop queued behind a start still sees discovering set; stopDiscoveryInternal
     * returns early if discovery is not running.
     */
    static void stopDiscovery() {
        final P2PKitInternal internal = getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                internal.stopDiscoveryInternal(false);
            }
        });
    }

    static void pushDiscoveryInfo(final byte[] discoveryInfo)
            throws DiscoveryInfoTooLongInternalException, DiscoveryInfoUpdatedTooOftenInternalException {

        // The interval is checked first, so an oversized push inside the interval gets the rate
        // error. The message uses integer division of the millisecond interval, so 60000 prints 60
        // and 1500 prints 1.
        if ((System.currentTimeMillis() - lastDiscoveryInfoTime) < DiscoveryConfig.getDiscoveryInfoInterval()) {
            throw new DiscoveryInfoUpdatedTooOftenInternalException(
                    "Discovery info can be updated only once per " + DiscoveryConfig.getDiscoveryInfoInterval() /
                            1000
                            + " seconds!");
        } else if (discoveryInfo != null && discoveryInfo.length > DiscoveryConfig
                .getMaxDiscoveryInfoLength()) {
            throw new DiscoveryInfoTooLongInternalException(
                    "Discovery info cannot be longer than " + DiscoveryConfig.getMaxDiscoveryInfoLength() +
                            " bytes!");
        }

        // Recorded before getInstance, so the interval starts with this call even if getInstance
        // then throws; the new info is only stored in DiscoveryConfig on the worker thread.
        lastDiscoveryInfoTime = System.currentTimeMillis();
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DiscoveryConfig.setDiscoveryInfo(discoveryInfo);
            }
        });
    }

    /**
     * Fixed-window limiter state, read and written only inside sendMessage's worker runnable; a
     * start of 0 means no window has been opened yet.
     */
    private static long messageWindowStart = 0L;
    private static int  messageCountInWindow = 0;

    /**
     * Only a null message throws on the calling thread; every other outcome reaches statusHandler,
     * when one is given, asynchronously on the main thread.
     */
    static void sendMessage(final byte[] message,
                            final UUID peerId,
                            @Nullable final MessageDeliveryStatusHandlerInternal statusHandler) {

        if (null == message)  {
            throw new NullPointerException("Message can not be null!");
        }
        final P2PKitInternal  internal = getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first matching check wins, in this order: size 16, paused 8, stopped (-1) 4,
                // messaging not allowed 2, unknown or null peer 1, rate limit 32. The state is read
                // from the instance, not through getDiscoveryState, whose class lock disable holds
                // while it waits for this thread.
                int errorCode = MessageDeliveryStatusHandlerInternal.SUCCESS;
                if (message.length > DiscoveryConfig.getMaxMessageLength()) {
                    errorCode = MessageDeliveryStatusHandlerInternal.ERROR_INVALID_MESSAGE;
                } else if (internal.discoveryState == DiscoveryListenerInternal.STATE_SERVER_CONNECTION_UNAVAILABLE) {
                    errorCode = MessageDeliveryStatusHandlerInternal.ERROR_SERVER_CONNECTION_UNAVAILABLE;
                } else if (internal.discoveryState == DiscoveryListenerInternal.STATE_OFF) {
                    errorCode = MessageDeliveryStatusHandlerInternal.ERROR_DISCOVERY_NOT_RUNNING;
                } else if (!DiscoveryConfig.isMessagingAllowed()) {
                    errorCode = MessageDeliveryStatusHandlerInternal.ERROR_MESSAGING_NOT_ALLOWED;
                } else if (peerId == null || !internal.discoveryController.hasPeer(peerId)) {
                    errorCode = MessageDeliveryStatusHandlerInternal.ERROR_PEER_UNKNOWN;
                } else  {
                    // A new window opens once more than getMessagingLimitInterval() ms have
                    // passed. Example with a limit of 3: sends at 0, 1 and 2 s count 1 to 3, a
                    // fourth inside the interval is throttled without counting, and the first send
                    // after it opens a new window at count 1.
                    if (messageWindowStart == 0L ||
                        (System.currentTimeMillis() - messageWindowStart) > DiscoveryConfig.getMessagingLimitInterval()) {
                        messageWindowStart = System.currentTimeMillis();
                        messageCountInWindow = 0;
                    }
                    if (messageCountInWindow >= DiscoveryConfig.getMessagingLimit()) {
                        errorCode = MessageDeliveryStatusHandlerInternal.ERROR_THROTTLED;
                    } else {
                        // Counted before the second round of checks below, so a message that then
                        // fails on a lost peer or connection still uses a slot.
                        messageCountInWindow++;
                    }
                }

                if (errorCode == MessageDeliveryStatusHandlerInternal.SUCCESS) {
                    IncomingPayloadDispatcher router = internal.messageRouter;
                    if (message != null && message.length <= DiscoveryConfig.getMaxMessageLength()) {
                        // The peer and the gateway connection are checked again through the
                        // dispatcher right before the message is built.
                        if (!router.discovery.hasPeer(peerId)) {
                            KitLog.d(TAG, "Cannot send user message, peer '" + peerId.toString() +
                                    "' is not discovered");
                            errorCode = MessageDeliveryStatusHandlerInternal.ERROR_PEER_UNKNOWN;
                        } else if (!router.gateway.isConnected()) {
                            errorCode = MessageDeliveryStatusHandlerInternal.ERROR_SERVER_CONNECTION_UNAVAILABLE;
                        } else {
                            // The message is addressed by proxy ids, using the peer UUID string as
                            // recipient and this node's id as sender, and is tagged with the
                            // token's short app id.
                            UserMessage userMessage = new UserMessage();
                            userMessage.payload = message;
                            userMessage.setAppId(DiscoveryConfig.getToken().shortId);
                            userMessage.setRecipientProxyId(peerId.toString());
                            userMessage.setSenderProxyId(DiscoveryConfig.getNodeId().toString());
                            router.gateway.sendMessage(userMessage);
                            errorCode = MessageDeliveryStatusHandlerInternal.SUCCESS;
                        }
                    } else {
                        errorCode = MessageDeliveryStatusHandlerInternal.ERROR_INVALID_MESSAGE;
                    }
                }
                if (errorCode == MessageDeliveryStatusHandlerInternal.SUCCESS) {
                    if (statusHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                statusHandler.onMessageSent();
                            }
                        });
                    }
                } else {
                    // Failures reach only the given handler; with a null handler they are dropped
                    // without a trace.
                    internal.notifyMessageFailed(statusHandler, errorCode);
                }
            }
        });
    }

    static void enableProximityRanging() {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DiscoveryConfig.enableProximityRanging();
            }
        });
    }

    static void setDiscoveryPowerMode(final InternalDiscoveryPowerMode powerMode) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DiscoveryConfig.setPowerMode(powerMode);
            }
        });
    }

    /**
     * Read on the calling thread straight from DiscoveryConfig, so a setDiscoveryPowerMode still
     * queued on the worker thread is not yet visible.
     */
    static InternalDiscoveryPowerMode getDiscoveryPowerMode() {
        getInstance();
        return DiscoveryConfig.getPowerMode();
    }

    /**
     * Returns the last value updateState stored, read from the calling thread without posting,
     * which keeps it usable while disable holds the class lock.
     */
    static int getDiscoveryState() {
        P2PKitInternal internal = getInstance();
        return internal.discoveryState;
    }

    static void addDiscoveryListener(final DiscoveryListenerInternal discoveryListener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                registerDiscoveryListener(discoveryListener);
            }
        });
    }

    static void removeDiscoveryListener(final DiscoveryListenerInternal discoveryListener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                discoveryListeners.remove(discoveryListener);
            }
        });
    }

    /**
     * Listeners added here only receive payloads while startDiscovery's messageListener is
     * attached to the dispatcher.
     */
    static void addMessageListener(final MessageListenerInternal listener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    messageListeners.add(listener);
                }
            }
        });
    }

    static void removeMessageListener(final MessageListenerInternal listener) {
        getInstance();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    messageListeners.remove(listener);
                }
            }
        });
    }


    /**
     * The class lock ensures at most one instance between an enable and its teardown, and most
     * entry points call this as their enabled check.
     */
    private static P2PKitInternal getInstance() {
        synchronized (P2PKitInternal.class) {
            if (appContext == null) {
                throw new NotEnabledInternalException(
                        "Please enable p2pkit first before calling any other method on it!");
            } else {
                if (instance == null) {
                    instance = new P2PKitInternal();
                }
                return instance;
            }
        }
    }

    /**
     * The worker thread is built first because all three components take its handler; the
     * dispatcher comes last because it needs both the gateway and the discovery manager.
     */
    private P2PKitInternal() {
        workerThread = new HandlerThread("P2PKitHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // An uncaught exception on the worker thread is reported to each status listener as
        // onException, then triggers an immediate disable.
        workerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable ex) {
                KitLog.e(TAG, "notify status listener onCrash with throwable message: " + ex.getMessage
                        ());
                for (final P2PKitStatusListenerInternal statusListener : statusListeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            statusListener.onException(ex);
                        }
                    });
                }
                requestDisable(true);
            }
        });
        connectionManager = new NetServiceConnector(workerHandler);
        discoveryController = new DefaultDiscoveryManager(workerHandler, connectionManager);
        messageRouter = new IncomingPayloadDispatcher(connectionManager, discoveryController);
    }


    /**
     * The flag is set before anything else so every state that follows is filtered by
     * handleStateChange; without a running discovery there is nothing to stop, so off is reported
     * at once.
     */
    private void requestDisable(boolean immediate) {
        disabling = true;
        if (discovering) {
            stopDiscoveryInternal(immediate);
        } else {
            handleStateChange(DiscoveryListenerInternal.STATE_OFF);
        }
    }

    private static void registerStatusListener(P2PKitStatusListenerInternal statusListener) {
        if (statusListener != null) {
            statusListeners.add(statusListener);
        }
    }

    private static void unregisterStatusListener(P2PKitStatusListenerInternal statusListener) {
        if (statusListener != null) {
            statusListeners.remove(statusListener);
        }
    }

    /**
     * Returns early while not discovering, so repeated stops are harmless. The reconnect timer is
     * cancelled so it cannot unbind discovery after the stop.
     */
    private void stopDiscoveryInternal(boolean immediate) {
        if (!discovering) {
            return;
        }
        discovering = false;
        if (reconnectPending) {
            workerHandler.removeCallbacks(reconnectRunnable);
            reconnectPending = false;
        }
        // immediate comes from requestDisable and is true only for the worker-thread crash path; a
        // plain stopDiscovery passes false.
        connectionManager.stop(appContext, immediate);
        connectionManager.removeStateListener(connectionListener);
        IncomingPayloadDispatcher router = messageRouter;
        router.listeners.remove(messageListener);
        router.gateway.removePayloadListener(router);
        // Clearing the dispatcher's list removes every listener it holds, not only
        // messageListener; the next startDiscovery adds messageListener again.
        router.listeners.clear();


        // If the controller is already off, off is reported directly; otherwise the peer listener
        // is dropped and the unbind's later states arrive through discoveryStateListener.
        if (discoveryController.getState() == DiscoveryListenerInternal.STATE_OFF) {
            handleStateChange(DiscoveryListenerInternal.STATE_OFF);
        } else {
            discoveryController.removePeerListener(peerListener);
            discoveryController.unbind(appContext);
        }
    }

    private static void registerDiscoveryListener(DiscoveryListenerInternal discoveryListener) {
        if (discoveryListener != null) {
            discoveryListeners.add(discoveryListener);
        }
    }

    /**
     * With disabling set, only the off state is acted on; otherwise the state is passed on,
     * replaced by paused while discovering without a connection.
     */
    private void handleStateChange(int state) {
        KitLog.d(TAG, "Handle new state: " + state + " isConnected: " + connected + " isDisabling: " +
                disabling);
        if (disabling) {
            if (state == DiscoveryListenerInternal.STATE_OFF) {
                updateState(DiscoveryListenerInternal.STATE_OFF);
                if (!connected) {
                    // Teardown runs once: the -1 that stopDiscoveryInternal feeds in after its
                    // disconnect has already torn down only updates the state.
                    disabling = false;
                    discoveryController.removeStateListener(discoveryStateListener);

                    // Clearing appContext and instance makes getInstance throw again until the
                    // next enable; the static listener sets are emptied so they do not carry into
                    // that enable.
                    appContext = null;
                    instance = null;
                    discoveryListeners.clear();
                    messageListeners.clear();
                    DelayedRunnable.quitBackgroundThread();
                    workerThread.setUncaughtExceptionHandler(null);
                    workerHandler = null;
                    // quitSafely, available from API 18, still handles messages already due before
                    // stopping the looper; older versions use quit, which drops the remaining
                    // queue.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        workerThread.quitSafely();
                    } else {
                        workerThread.quit();
                    }
                    workerThread = null;
                    notifyDisabled();
                }
            }
        } else {
            // While discovering without a server connection the state is reported as paused (32)
            if (discovering && !connected) {
                state = DiscoveryListenerInternal.STATE_SERVER_CONNECTION_UNAVAILABLE;
            }
            updateState(state);
        }
    }

    /**
     * Runs as the last teardown step; the copy gives each listener one onDisabled, while the live
     * set is emptied before any of those posts run.
     */
    private void notifyDisabled() {
        Set<P2PKitStatusListenerInternal> toBeNotified = new HashSet<>(statusListeners);
        statusListeners.clear(); // Immediately remove listeners so that the client
        // gets no further notifications!

        for (final P2PKitStatusListenerInternal statusListener : toBeNotified) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusListener.onDisabled();
                }
            });
        }
    }

    /**
     * Posts one onError per current status listener, wrapping the unchanged code in a
     * StatusResultInternal.
     */
    private void notifyError(final int errorCode) {
        for (final P2PKitStatusListenerInternal statusListener : statusListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusListener.onError(new StatusResultInternal(errorCode));
                }
            });
        }
    }

    /**
     * Only changes are announced: a disconnect that reports paused followed by another controller
     * state while still disconnected posts a single callback.
     */
    private void updateState(final int state) {
        if (discoveryState != state) {
            discoveryState = state;
            for (final DiscoveryListenerInternal listener : discoveryListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state);
                    }
                });
            }
        }
    }

    /**
     * Accepts a null handler and then posts nothing, so callers can pass their optional handler
     * straight through.
     */
    private void notifyMessageFailed(final MessageDeliveryStatusHandlerInternal statusHandler, final int errorCode) {
        if (statusHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusHandler.onMessageFailed(errorCode);
                }
            });
        }
    }
}
