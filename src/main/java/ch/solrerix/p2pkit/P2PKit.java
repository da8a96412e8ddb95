package ch.solrerix.p2pkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongException;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoTooLongInternalException;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoUpdatedTooOftenException;
import ch.solrerix.p2pkit.discovery.DiscoveryInfoUpdatedTooOftenInternalException;
import ch.solrerix.p2pkit.discovery.DiscoveryListener;
import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;
import ch.solrerix.p2pkit.discovery.Peer;
import ch.solrerix.p2pkit.discovery.PeerInternal;
import ch.solrerix.p2pkit.internal.util.InternalDiscoveryPowerMode;
import ch.solrerix.p2pkit.messaging.MessageDeliveryStatusHandler;
import ch.solrerix.p2pkit.messaging.MessageDeliveryStatusHandlerInternal;
import ch.solrerix.p2pkit.messaging.MessageListener;
import ch.solrerix.p2pkit.messaging.MessageListenerInternal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Static facade over P2PKitInternal. It turns internal exceptions and types into public ones, and
 * passes each internal callback on to the application's listener sets. Disabling empties every
 * listener set, so listeners must be added again after each enable.
 */
public final class P2PKit {

    /**
     * Returns the current DISCOVERY_INFO_MAX_SIZE value
     *
     * @return current DISCOVERY_INFO_MAX_SIZE value
     */
    public static int getDiscoveryInfoMaxSize() {
        return P2PKitInternal.getDiscoveryInfoMaxSize();
    }

    /**
     * Returns the current MESSAGE_MAX_SIZE value
     *
     * @return current MESSAGE_MAX_SIZE value
     */
    public static int getMessageMaxSize() {
        return P2PKitInternal.getMessageMaxSize();
    }

    /**
     * Enables P2PKit.
     *
     * @param context Application context
     * @param appKey      valid p2pkit app key
     * @param listener    P2PKit status listener
     * @throws AlreadyEnabledException if P2PKit is already enabled
     */
    public static void enable(@NonNull Context context, @NonNull String appKey,
                              @Nullable P2PKitStatusListener listener) throws AlreadyEnabledException {
        // The listener is registered before the internal enable so that a status callback fired
        // while enabling already reaches it.
        final boolean registeredBefore = sStatusListeners.contains(listener);
        if (listener != null) {
            sStatusListeners.add(listener);
        }
        try {
            P2PKitInternal.enable(context, appKey, sP2PKitStatusListenerInternal);
        } catch (AlreadyEnabledInternalException e) {
            // Undo the registration so a rejected enable leaves no listener behind, but keep a
            // listener that was registered before this call; remove(null) is harmless when no
            // listener was given.
            if (!registeredBefore) {
                sStatusListeners.remove(listener);
            }
            throw new AlreadyEnabledException(e.getMessage());
        }
    }

    /**
     * Disables P2PKit from running.
     *
     * @throws NotEnabledException
     */
    public static void disable() {
        try {
            P2PKitInternal.disable();
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Returns whether the P2PKit Service is enabled.
     */
    public static boolean isEnabled() {
        return P2PKitInternal.isEnabled();
    }

    /**
     * Adds a status listener to the list of listeners.
     * Listeners can be removed via {@link P2PKit#removeStatusListener}
     *
     * @throws NotEnabledException
     */
    public static void addStatusListener(@NonNull P2PKitStatusListener listener) {
        // Refused while disabled, because the status listener set only lasts for one enable and
        // disabling clears it.
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        sStatusListeners.add(listener);
    }

    /**
     * Remove a status listener from the list of listeners.
     * Listeners can be added via {@link P2PKit#addStatusListener}
     *
     * @throws NotEnabledException
     */
    public static void removeStatusListener(@NonNull P2PKitStatusListener listener) {
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        sStatusListeners.remove(listener);
    }

    /**
     * Returns this peer's unique Peer ID
     *
     * @return this peer's unique Peer ID
     * @throws NotEnabledException
     */
    public static UUID getMyPeerId() {
        try {
            return P2PKitInternal.getMyPeerId();
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Starts discovery with the given discovery information and power mode.
     * The given listener, if any, is added to the discovery listeners.
     *
     * @throws DiscoveryInfoTooLongException if the discovery info is too long
     * @throws NotEnabledException if {@link P2PKit#isEnabled()} is false
     */
    public static void startDiscovery(@Nullable byte[] discoveryInfo, @NonNull DiscoveryPowerMode discoveryPowerMode,
                                      @Nullable DiscoveryListener listener) throws
            DiscoveryInfoTooLongException {
        // Every mode other than LOW_POWER, including null, maps to HIGH_PERFORMANCE. equals is
        // called on the constant, so a null mode throws nothing here.
        InternalDiscoveryPowerMode internalDiscoveryPowerMode = InternalDiscoveryPowerMode.HIGH_PERFORMANCE;
        if (DiscoveryPowerMode.LOW_POWER.equals(discoveryPowerMode)) {
            internalDiscoveryPowerMode = InternalDiscoveryPowerMode.LOW_POWER;
        }
        // Registered before starting so state changes fired while discovery starts reach it;
        // removed again if starting fails.
        if (listener != null) {
            sDiscoveryListeners.add(listener);
        }
        try {
            P2PKitInternal.startDiscovery(discoveryInfo, internalDiscoveryPowerMode, sDiscoveryListenerInternal);
        } catch (DiscoveryInfoTooLongInternalException e) {
            sDiscoveryListeners.remove(listener);
            throw new DiscoveryInfoTooLongException(e.getMessage());
        } catch (NotEnabledInternalException e) {
            sDiscoveryListeners.remove(listener);
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Stops discovery.
     *
     * @throws NotEnabledException
     */
    public static void stopDiscovery() {
        try {
            P2PKitInternal.stopDiscovery();
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Updates the Discovery Info, which is published by this peer.
     *
     * @param discoveryInfo
     * @throws DiscoveryInfoTooLongException if discovery info does not pass the constraints
     * @throws DiscoveryInfoUpdatedTooOftenException if discovery info is pushed too often
     * @throws NotEnabledException if {@link P2PKit#isEnabled()} is false
     */
    public static void pushDiscoveryInfo(@Nullable byte[] discoveryInfo) throws DiscoveryInfoTooLongException, DiscoveryInfoUpdatedTooOftenException {
        try {
            // Each internal failure maps to the public exception of the same name and keeps its
            // message text.
            P2PKitInternal.pushDiscoveryInfo(discoveryInfo);
        } catch (DiscoveryInfoTooLongInternalException e) {
            throw new DiscoveryInfoTooLongException(e.getMessage());
        } catch (DiscoveryInfoUpdatedTooOftenInternalException e) {
            throw new DiscoveryInfoUpdatedTooOftenException(e.getMessage());
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }


    /**
     * Sends a message to a nearby peer.
     *
     * @param message message to send
     * @param peer the peer to which the message should be sent
     * @param deliveryStatusHandler optional, if set you will receive delivery information about the sent message
     * @throws NotEnabledException     if {@link P2PKit#isEnabled()} is false
     */
    public static void sendMessageToNearbyPeer(@NonNull byte[] message, @NonNull Peer peer,
                                               @Nullable final MessageDeliveryStatusHandler deliveryStatusHandler) {
        try {
            // Only the peer ID is passed to the internal layer. Without a handler no adapter is
            // created and null is passed through.
            if (deliveryStatusHandler == null) {
                P2PKitInternal.sendMessage(message, peer.getPeerId(), null);
            } else {
                // Adapter from the internal delivery callbacks to the public ones; the error code
                // is passed on unchanged.
                P2PKitInternal.sendMessage(message, peer.getPeerId(), new MessageDeliveryStatusHandlerInternal() {
                    @Override
                    public void onMessageSent() {
                        deliveryStatusHandler.onMessageSendSucceeded();
                    }

                    @Override
                    public void onMessageFailed(int errorCode) {
                        deliveryStatusHandler.onMessageSendFailed(errorCode);
                    }
                });
            }
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Enables proximity range information on discovered peers.
     *
     * @throws NotEnabledException
     */
    public static void enableProximityRanging() {
        try {
            P2PKitInternal.enableProximityRanging();
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Sets the discovery power mode.
     *
     * @param discoveryPowerMode set preference between power consumption and performance
     * @throws NotEnabledException
     */
    public static void setDiscoveryPowerMode(@NonNull DiscoveryPowerMode discoveryPowerMode) {
        try {
            InternalDiscoveryPowerMode internalDiscoveryPowerMode = InternalDiscoveryPowerMode.HIGH_PERFORMANCE;
            // A null mode throws NullPointerException at this switch, before the internal call.
            // startDiscovery instead treats null as HIGH_PERFORMANCE.
            switch (discoveryPowerMode) {
                case HIGH_PERFORMANCE:
                    internalDiscoveryPowerMode = InternalDiscoveryPowerMode.HIGH_PERFORMANCE;
                    break;
                case LOW_POWER:
                    internalDiscoveryPowerMode = InternalDiscoveryPowerMode.LOW_POWER;
                    break;
            }
            P2PKitInternal.setDiscoveryPowerMode(internalDiscoveryPowerMode);
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Retrieves the current discovery power mode configuration.
     * @return discoveryPowerMode currently set power mode
     * @throws NotEnabledException
     */
    public static DiscoveryPowerMode getDiscoveryPowerMode() {
        try {
            InternalDiscoveryPowerMode internalDiscoveryPowerMode = P2PKitInternal.getDiscoveryPowerMode();
            switch (internalDiscoveryPowerMode) {
                case HIGH_PERFORMANCE:
                    return DiscoveryPowerMode.HIGH_PERFORMANCE;
                case LOW_POWER:
                    return DiscoveryPowerMode.LOW_POWER;
                // Any internal mode without a public counterpart is reported as HIGH_PERFORMANCE.
                default:
                    return DiscoveryPowerMode.HIGH_PERFORMANCE;
            }
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Returns the current discovery state, as reported by {@link DiscoveryListener#onStateChanged(int)}
     *
     * @throws NotEnabledException
     */
    public static int getDiscoveryState() {
        try {
            return P2PKitInternal.getDiscoveryState();
        } catch (NotEnabledInternalException e) {
            throw new NotEnabledException(e.getMessage());
        }
    }

    /**
     * Add a Discovery listener to the list of listeners.
     *
     * Listeners can be removed via {@link P2PKit#removeDiscoveryListener}
     *
     * @param discoveryListener
     * @throws NotEnabledException
     */
    public static void addDiscoveryListener(@NonNull DiscoveryListener discoveryListener) {
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        sDiscoveryListeners.add(discoveryListener);
    }

    /**
     * Remove a Discovery listener from the list of listeners.
     * Listeners can be added via {@link P2PKit#addDiscoveryListener}
     * @param discoveryListener
     * @throws NotEnabledException
     */
    public static void removeDiscoveryListener(@NonNull DiscoveryListener discoveryListener) {
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        sDiscoveryListeners.remove(discoveryListener);
    }

    /**
     * Add a MessageListener to the list of listeners
     * Listeners can be removed via {@link P2PKit#removeMessageListener}
     * @param messageListener
     * @throws NotEnabledException
     */
    public static void addMessageListener(@NonNull MessageListener messageListener) {
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        // The shared internal listener is registered only when the set is empty, so it is added
        // once per enable. Removing the last listener does not unregister it; it then dispatches
        // to an empty set. Because onDisabled clears this set, the first add after re-enabling
        // registers it again.
        final boolean isFirstMessageListener = sMessageListeners.size() == 0;
        if (isFirstMessageListener) {
            P2PKitInternal.addMessageListener(sMessageListenerInternal);
        }
        sMessageListeners.add(messageListener);
    }

    /**
     * Remove a MessageListener from the list of listeners
     * Listeners can be added via {@link P2PKit#addMessageListener}
     * @param messageListener
     * @throws NotEnabledException
     */
    public static void removeMessageListener(@NonNull MessageListener messageListener) {
        if (!P2PKitInternal.isEnabled()) {
            throw new NotEnabledException("Please enable p2pkit first before calling any other method on it!");
        }
        sMessageListeners.remove(messageListener);
    }


    /**
     * Static-only; not instantiable.
     */
    private P2PKit() {}


    //
    //
    // INTERNALS BELOW
    //
    //

    /**
     * Listeners registered by the application, notified by the internal listeners below.
     */
    private static final Set<DiscoveryListener> sDiscoveryListeners = Collections.synchronizedSet(new HashSet<DiscoveryListener>());
    /**
     * The synchronized wrappers only guard single calls. Iteration must hold the set's own
     * monitor, which every notify method does. Callbacks run while that monitor is held, over a
     * copy of the set, so a callback may add or remove listeners; the change counts from the next
     * event on.
     */
    private static final Set<P2PKitStatusListener> sStatusListeners = Collections.synchronizedSet(new HashSet<P2PKitStatusListener>());
    private static final Set<MessageListener> sMessageListeners = Collections.synchronizedSet(new HashSet<MessageListener>());


    private static final MessageListenerInternal sMessageListenerInternal = new MessageListenerInternal() {
        @Override
        public void onMessageReceived(byte[] message, PeerInternal peer) {
            // A new public Peer wraps each internal event, and that one instance is shared by all
            // message listeners of the event.
            P2PKit.notifyOnMessageReceived(message, new Peer(peer));
        }
    };

    private static void notifyOnMessageReceived(byte[] message, Peer peer) {
        synchronized (sMessageListeners) {
            for (MessageListener messageListener : new HashSet<>(sMessageListeners)) {
                messageListener.onMessageReceived(message, peer);
            }
        }
    }

    private static final P2PKitStatusListenerInternal sP2PKitStatusListenerInternal = new P2PKitStatusListenerInternal() {
        @Override
        public void onEnabled() {
            P2PKit.notifyOnEnabled();
        }

        @Override
        public void onDisabled() {
            // Discovery and message listeners are dropped before status listeners are told. An
            // onDisabled handler therefore sees empty sets and must add listeners again after the
            // next enable.
            sDiscoveryListeners.clear();
            sMessageListeners.clear();
            P2PKit.notifyOnDisabled();
        }

        @Override
        public void onError(StatusResultInternal message) {
            // Only the status code is carried over into the public StatusResult.
            P2PKit.notifyOnError(new StatusResult(message.getStatusCode()));
        }

        @Override
        public void onException(Throwable reason) {
            P2PKit.notifyOnException(reason);
        }
    };

    private static void notifyOnEnabled() {
        // Runs while holding the set's monitor, so a slow listener delays other threads that add
        // or remove status listeners.
        synchronized (sStatusListeners) {
            for (P2PKitStatusListener statusListener : new HashSet<>(sStatusListeners)) {
                statusListener.onEnabled();
            }
        }
    }

    private static void notifyOnDisabled() {
        // Copy and clear under the lock, then notify outside it. An onDisabled handler can then
        // add a status listener or call enable without changing the set being iterated. A listener
        // added this way stays, because the clear already happened.
        Set<P2PKitStatusListener> copyOfStatusListeners;
        synchronized (sStatusListeners) {
            copyOfStatusListeners = new HashSet<>(sStatusListeners);
            sStatusListeners.clear();
        }

        for (P2PKitStatusListener statusListener : copyOfStatusListeners) {
            statusListener.onDisabled();
        }
    }

    private static void notifyOnError(StatusResult message) {
        synchronized (sStatusListeners) {
            for (P2PKitStatusListener statusListener : new HashSet<>(sStatusListeners)) {
                statusListener.onError(message);
            }
        }
    }

    private static void notifyOnException(Throwable reason) {
        synchronized (sStatusListeners) {
            for (P2PKitStatusListener statusListener : new HashSet<>(sStatusListeners)) {
                statusListener.onException(reason);
            }
        }
    }

    /**
     * Each event builds one new Peer from the internal peer and hands that same instance to every
     * discovery listener.
     */
    private static final DiscoveryListenerInternal sDiscoveryListenerInternal = new DiscoveryListenerInternal() {
        @Override
        public void onStateChanged(int state) {
            P2PKit.notifyOnStateChanged(state);
        }

        @Override
        public void onPeerDiscovered(PeerInternal peer) {
            P2PKit.notifyOnPeerDiscovered(new Peer(peer));
        }

        @Override
        public void onPeerLost(PeerInternal peer) {
            P2PKit.notifyOnPeerLost(new Peer(peer));
        }

        @Override
        public void onPeerUpdatedDiscoveryInfo(PeerInternal peer) {
            P2PKit.notifyOnPeerUpdatedDiscoveryInfo(new Peer(peer));
        }

        @Override
        public void onProximityStrengthChanged(PeerInternal peer) {
            P2PKit.notifyOnProximityStrengthChanged(new Peer(peer));
        }
    };

    private static void notifyOnStateChanged(int state) {
        synchronized (sDiscoveryListeners) {
            for (DiscoveryListener discoveryListener : new HashSet<>(sDiscoveryListeners)) {
                discoveryListener.onStateChanged(state);
            }
        }
    }

    private static void notifyOnPeerDiscovered(Peer peer) {
        synchronized (sDiscoveryListeners) {
            for (DiscoveryListener discoveryListener : new HashSet<>(sDiscoveryListeners)) {
                discoveryListener.onPeerDiscovered(peer);
            }
        }
    }

    private static void notifyOnPeerLost(Peer peer) {
        synchronized (sDiscoveryListeners) {
            for (DiscoveryListener discoveryListener : new HashSet<>(sDiscoveryListeners)) {
                discoveryListener.onPeerLost(peer);
            }
        }
    }

    private static void notifyOnPeerUpdatedDiscoveryInfo(Peer peer) {
        synchronized (sDiscoveryListeners) {
            for (DiscoveryListener discoveryListener : new HashSet<>(sDiscoveryListeners)) {
                discoveryListener.onPeerUpdatedDiscoveryInfo(peer);
            }
        }
    }

    private static void notifyOnProximityStrengthChanged(Peer peer) {
        synchronized (sDiscoveryListeners) {
            for (DiscoveryListener discoveryListener : new HashSet<>(sDiscoveryListeners)) {
                discoveryListener.onProximityStrengthChanged(peer);
            }
        }
    }

}
