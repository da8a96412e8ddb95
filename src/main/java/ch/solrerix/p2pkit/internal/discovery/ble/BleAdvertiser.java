/*
 * Checks whether the platform can provide a BLE advertiser, and holds a set of advertise callbacks
 * bound to a handler. isSupported checks the SDK level and the default adapter before asking
 * getAdvertiser, which turns a NullPointerException into a null result. SelfRemovingCallback is
 * built with its owning BleAdvertiser and takes itself out of that owner's set when a start fails,
 * doing the removal on the owner's handler.
 */
package ch.solrerix.p2pkit.internal.discovery.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.Handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the callbacks of advertisements that were started. The set is synchronized because
 * SelfRemovingCallback removes failed entries from a task posted on the handler.
 */
public class BleAdvertiser {

    static final String TAG = BleAdvertiser.class.getSimpleName();

    public final Set<AdvertiseCallback> advertisedCallbacks = Collections.synchronizedSet(new HashSet<AdvertiseCallback>());
    /**
     * Only SelfRemovingCallback posts to this handler, to remove a callback after a failed start.
     */
    final Handler handler;

    public BleAdvertiser(Handler handler) {
        this.handler = handler;
    }

    /**
     * Whether a BLE advertiser can be obtained from the default adapter.
     */
    public static boolean isSupported() {
        // This check comes first because getAdvertiser uses an API that exists only from Lollipop
        // on. Below that level the answer is false without touching the adapter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) return false;

        return getAdvertiser(btAdapter) != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static BluetoothLeAdvertiser getAdvertiser(BluetoothAdapter adapter) {
        // Stays null when the adapter returns no advertiser or its call throws a
        // NullPointerException, so callers must check the result.
        BluetoothLeAdvertiser advertiser = null;
        try {
            advertiser = adapter.getBluetoothLeAdvertiser();
        } catch (NullPointerException e) {
            // no advertiser available
        }
        return advertiser;
    }

    public static final class SelfRemovingCallback extends AdvertiseCallback {

        final BleAdvertiser advertiser;

        public SelfRemovingCallback(BleAdvertiser advertiser) {
            this.advertiser = advertiser;
        }

        /**
         * Does nothing, so a callback whose start succeeded stays in advertisedCallbacks.
         */
        public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        }

        /**
         * The error code is not used: every failure removes this callback. Because the removal is
         * posted, it happens later on the owner's handler, not inside this Bluetooth callback.
         */
        public final void onStartFailure(int errorCode) {
            // Forget the failed callback
            advertiser.handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            advertiser.advertisedCallbacks.remove(SelfRemovingCallback.this);
                        }
                    }
            );
        }
    }
}
