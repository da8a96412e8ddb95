/*
 * Holds process-wide SDK settings as static fields behind accessors synchronized on the class,
 * mixing fixed limits with values filled in at runtime. loadNodeId must run once with a Context
 * before getNodeId returns a non-null id. After a VALID token reply, TokenVerifier writes the
 * server's app key, messaging flag and limits here. Changes to discovery info and power mode reach
 * registered listeners only when the new value differs from the stored one. Callbacks run while
 * the class lock is held, so on that thread they can read other settings without blocking.
 */
package ch.solrerix.p2pkit;

import android.content.Context;
import android.content.SharedPreferences;

import ch.solrerix.p2pkit.internal.util.InternalDiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DiscoveryConfig {

    private final static String logTag = DiscoveryConfig.class.getSimpleName();

    private final static String P2PKIT_SHARED_PREFERENCES = "internal_p2pkit_preferences";
    private final static String NODE_ID = "kanka_id";
    private final static int DISCOVERY_INFO_MAX_LENGTH = 440;
    private final static int MESSAGE_MAX_LENGTH = 102400;
    private final static long MESSAGING_LIMIT_INTERVAL = 1000L;
    private final static long LEASE_DURATION = 170000L;
    private final static long POWER_MODE_INTERVAL = 60000L;
    private final static long POWER_MODE_INTERVAL_IN_LOW_POWER = 135000L;
    private final static int MAX_PEER_COUNT = 500;
    private final static int RECONNECT_TIMEOUT = 60000;
    private final static int DISCOVERY_INFO_DEFAULT_INTERVAL_IN_MS = 60000;
    private final static int MESSAGING_DEFAULT_COUNT_USAGE = 20;
    private final static String ANALYTICS_HOST = "analytics-host.example";
    private final static String ANALYTICS_URL = "https://analytics-host.example/analytics/appstart";

    /**
     * Listeners are kept in HashSets, so registering the same instance twice has no effect and
     * notification order is unspecified. A listener must not add or remove listeners during its
     * callback, because the set is being iterated at that time.
     */
    private final static Set<DiscoveryInfoListener> discoveryInfoListeners = new HashSet<DiscoveryInfoListener>();
    private final static Set<PowerModeListener> powerModeListeners = new HashSet<PowerModeListener>();

    private static UniqueId ephemeralId;
    private static String backupDeviceName;
    private static UUID nodeId;
    private static AppToken token;
    private static byte[] discoveryInfo;
    private static String appKey;
    /**
     * The default is HIGH_PERFORMANCE, so getPowerModeInterval returns 60000 ms until setPowerMode
     * switches to LOW_POWER.
     */
    private static InternalDiscoveryPowerMode powerMode = InternalDiscoveryPowerMode.HIGH_PERFORMANCE;
    private static int discoveryInfoInterval = DISCOVERY_INFO_DEFAULT_INTERVAL_IN_MS;
    private static int messagingLimit = MESSAGING_DEFAULT_COUNT_USAGE;
    private static boolean messagingAllowed = false;

    private static boolean proximityRangingEnabled = false;
    private static boolean deviceNameRestorePending = false;

    private DiscoveryConfig() {
    }

    /**
     * The first call on a device generates a random UUID and stores it in private preferences with
     * apply(), which writes asynchronously. Later calls, even after a restart, parse the stored
     * string, so the id stays stable. A stored value that is not in UUID form makes
     * UUID.fromString throw.
     */
    static synchronized void loadNodeId(Context context) {
        SharedPreferences p2PPrefs = context.getSharedPreferences(
                P2PKIT_SHARED_PREFERENCES,
                Context.MODE_PRIVATE
        );

        String nodeIdStr;

        if ((nodeIdStr = p2PPrefs.getString(NODE_ID, null)) == null) {
            nodeIdStr = UUID.randomUUID().toString();
            p2PPrefs.edit().putString(NODE_ID, nodeIdStr).apply();
        }

        nodeId = UUID.fromString(nodeIdStr);
    }

    public static synchronized int getMaxDiscoveryInfoLength() {
        return DISCOVERY_INFO_MAX_LENGTH;
    }

    public static synchronized int getMaxMessageLength() {
        return MESSAGE_MAX_LENGTH;
    }

    static synchronized long getMessagingLimitInterval() {
        return MESSAGING_LIMIT_INTERVAL;
    }

    /**
     * Returns the int limit widened to long. It stays at 20 until setMessagingLimit is called, as
     * TokenVerifier does when the reply carries messagingLimit.
     */
    static synchronized long getMessagingLimit() {
        return messagingLimit;
    }

    static synchronized void setMessagingLimit(int messagingLimit) {
        DiscoveryConfig.messagingLimit = messagingLimit;
    }

    public static synchronized long getLeaseDuration() {
        return LEASE_DURATION;
    }

    /**
     * Example: LOW_POWER yields 135000 ms, and every other mode, including the default, yields
     * 60000 ms.
     */
    public static synchronized long getPowerModeInterval() {
        if (InternalDiscoveryPowerMode.LOW_POWER.equals(powerMode)) {
            return POWER_MODE_INTERVAL_IN_LOW_POWER;
        } else {
            return POWER_MODE_INTERVAL;
        }
    }

    static synchronized int getMaxPeerCount() {
        return MAX_PEER_COUNT;
    }

    static synchronized int getReconnectTimeout() {
        return RECONNECT_TIMEOUT;
    }

    /**
     * Value is in milliseconds. TokenVerifier stores the server's seconds times 1000, so 30
     * becomes 30000 and replaces the 60000 default.
     */
    static synchronized long getDiscoveryInfoInterval() {
        return discoveryInfoInterval;
    }

    static synchronized void setDiscoveryInfoInterval(int discoveryInfoInterval) {
        DiscoveryConfig.discoveryInfoInterval = discoveryInfoInterval;
    }

    static synchronized String getAnalyticsHost() {
        return ANALYTICS_HOST;
    }

    static synchronized String getAnalyticsUrl() {
        return ANALYTICS_URL;
    }

    static synchronized void setEphemeralId(UniqueId ephemeralId) {
        DiscoveryConfig.ephemeralId = ephemeralId;
    }

    public static synchronized UniqueId getEphemeralId() {
        return ephemeralId;
    }

    static synchronized void setToken(AppToken token) {
        DiscoveryConfig.token = token;
    }

    public static synchronized AppToken getToken() {
        return token;
    }

    public static synchronized UUID getNodeId() {
        return nodeId;
    }

    static synchronized void setAppKey(String appKey) {
        DiscoveryConfig.appKey = appKey;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized void setBackupDeviceName(String backupDeviceName) {
        DiscoveryConfig.backupDeviceName = backupDeviceName;
    }

    public static synchronized String getBackupDeviceName() {
        return backupDeviceName;
    }

    static synchronized void setMessagingAllowed(boolean messagingAllowed) {
        DiscoveryConfig.messagingAllowed = messagingAllowed;
    }

    public static synchronized boolean isMessagingAllowed() {
        return messagingAllowed;
    }

    /**
     * One-way switch: no method here turns ranging off again.
     */
    public static synchronized void enableProximityRanging() {
        proximityRangingEnabled = true;
    }

    public static synchronized boolean isProximityRangingEnabled() {
        return proximityRangingEnabled;
    }

    public static synchronized void setDeviceNameRestorePending(boolean deviceNameRestorePending) {
        DiscoveryConfig.deviceNameRestorePending = deviceNameRestorePending;
    }

    public static synchronized boolean isDeviceNameRestorePending() {
        return deviceNameRestorePending;
    }

    /**
     * A null array counts as length 0 and is accepted, while anything over 440 bytes throws before
     * any state changes. Arrays.equals treats two nulls or equal contents as unchanged, so setting
     * identical bytes again notifies nobody. The caller's array is kept by reference, and
     * getDiscoveryInfo hands out that same array.
     */
    static synchronized void setDiscoveryInfo(byte[] discoveryInfo) {

    	int discoveryInfoLength = discoveryInfo == null? 0 : discoveryInfo.length;

    	if (discoveryInfoLength > DISCOVERY_INFO_MAX_LENGTH) {
            throw new IllegalArgumentException("Discovery info is too long");
        }

    	if (!Arrays.equals(DiscoveryConfig.discoveryInfo, discoveryInfo)) {
    		DiscoveryConfig.discoveryInfo = discoveryInfo;
    		notifyDiscoveryInfoListeners();
    	} 

    }

    public static synchronized byte[] getDiscoveryInfo() {
        return discoveryInfo;
    }

    public static synchronized void addDiscoveryInfoListener(DiscoveryInfoListener listener) {
        discoveryInfoListeners.add(listener);
    }

    public static synchronized void removeDiscoveryInfoListener(DiscoveryInfoListener listener) {
        discoveryInfoListeners.remove(listener);
    }

    /**
     * Runs inside the setter's lock, so each listener already sees the new value stored.
     */
    private static synchronized void notifyDiscoveryInfoListeners() {
        for (DiscoveryInfoListener listener : discoveryInfoListeners) {
            listener.onDiscoveryInfoChanged();
        }
    }

    /**
     * A null mode throws NullPointerException from equals. Setting the current mode again notifies
     * no listener.
     */
    static synchronized void setPowerMode(InternalDiscoveryPowerMode powerMode) {
        if (!powerMode.equals(DiscoveryConfig.powerMode)) {
            DiscoveryConfig.powerMode = powerMode;
            notifyPowerModeListeners();
        }
    }

    public static synchronized InternalDiscoveryPowerMode getPowerMode() {
        return powerMode;
    }

    public static synchronized void addPowerModeListener(PowerModeListener listener) {
        powerModeListeners.add(listener);
    }

    public static synchronized void removePowerModeListener(PowerModeListener listener) {
        powerModeListeners.remove(listener);
    }

    private static synchronized void notifyPowerModeListeners() {
        for (PowerModeListener listener : powerModeListeners) {
            listener.onPowerModeChanged();
        }
    }

    public interface DiscoveryInfoListener {

        void onDiscoveryInfoChanged();
    }

    public interface PowerModeListener {
        void onPowerModeChanged();
    }
}
