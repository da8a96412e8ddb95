/*
 * Passes the kit's debug and error lines straight to android.util.Log under the tag the caller
 * gives.
 */
package ch.solrerix.p2pkit;

import android.util.Log;

/**
 * Log output of the kit, on android.util.Log.
 */
final class KitLog {

    private KitLog() {
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
