package ch.solrerix.p2pkit.internal.net;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Contains broadcast action Strings and their associated intent extras.
 */
public final class NetBroadcasts {

    /**
     * The fully qualified prefix keeps these names distinct from other apps' intents, e.g.
     * "ch.solrerix.p2pkit.internal.net.NetBroadcasts.ACTION_DEBUG_EVENT".
     */
    private static final String CLASS_NAME = NetBroadcasts.class.getName();
    /**
     * Action for debug events.
     */
    public static final String ACTION_DEBUG_EVENT = CLASS_NAME + ".ACTION_DEBUG_EVENT";
    /**
     * Carries the current debug message.
     */
    public static final String EXTRA_DEBUG_MESSAGE = CLASS_NAME + ".EXTRA_DEBUG_MESSAGE";
    /**
     * Broadcast when the connection changes its state.
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED = CLASS_NAME
            + ".ACTION_CONNECTION_STATE_CHANGED";
    /**
     * Carries whether the connection state is connected or disconnected.
     */
    public static final String EXTRA_IS_CONNECTED = CLASS_NAME + ".EXTRA_IS_CONNECTED";
    /**
     * Carries the node ID of the local node.
     */
    public static final String EXTRA_NODE_ID = CLASS_NAME + ".EXTRA_NODE_ID";

    public static final String ACTION_APP_CONNECTION_CALLBACK = CLASS_NAME
            + ".ACTION_APP_CONNECTION_CALLBACK";

    public static final String EXTRA_APP_ID = CLASS_NAME + ".EXTRA_APP_ID";

    public static final String EXTRA_APP_KEY_INVALID = CLASS_NAME + ".EXTRA_APP_KEY_INVALID";

    public static final String EXTRA_APP_KEY_EXPIRED = CLASS_NAME + ".EXTRA_APP_KEY_EXPIRED";

    public static final String EXTRA_APP_KEY_INVALID_BUNDLE_ID = CLASS_NAME
            + ".EXTRA_APP_KEY_INVALID_BUNDLE_ID";

    public static final String ACTION_PROXY_PROTOCOL_VERSION_NOT_SUPPORTED = CLASS_NAME
            + ".ACTION_PROXY_PROTOCOL_VERSION_NOT_SUPPORTED";

    final LocalBroadcastManager broadcastManager;

    public NetBroadcasts(Context context) {
        // LocalBroadcastManager returns one shared instance per application, and its broadcasts
        // stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Does nothing except initializing the static constants.
     */
    public static void init() {
    }
}
