/*
 * Rejects devices without BLE support, then opens proxies for the A2DP, headset and health
 * profiles and watches adapter state broadcasts. Each broadcast is posted to the supplied Handler,
 * whose thread runs onStateChanged. While enableRequested is true, an adapter that switches off is
 * switched back on, and reaching STATE_ON clears the request. ProfileListener gathers the proxies
 * as they connect, so hasConnectedDevices can ask all of them at once. close() unregisters the
 * receiver and releases the proxies the constructor opened.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothDiscovery {

    private static final String TAG = BluetoothDiscovery.class.getSimpleName();

    public final BluetoothAdapter adapter;
    public final Context context;
    public BroadcastReceiver stateReceiver;

    private final Handler handler;
    public boolean enableRequested = false;
    private int enableAttempts = 0;

    public final ProfileListener profileListener = new ProfileListener();

    public BluetoothDiscovery(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // When this throws, no proxy or receiver has been set up yet, so there is nothing to
        // close.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || adapter == null) {
            throw new UnsupportedOperationException("Device does not support ble!");
        }

        this.context = context;
        this.handler = handler;
        // getProfileProxy answers asynchronously through profileListener, so right after
        // construction profiles may still be empty and hasConnectedDevices returns false.
        adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.A2DP);
        adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
        adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEALTH);

        stateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Posting moves the handling off the broadcast thread onto the Handler's thread,
                // where enableRequested is then read and cleared.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        BluetoothDiscovery.this.onStateChanged(intent);
                    }
                });
            }
        };
        this.context.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
    }

    /**
     * Keeps track of the connected Bluetooth profile proxies.
     */
    public final class ProfileListener implements BluetoothProfile.ServiceListener {
        /**
         * Keyed by profile constant and sized for the three profiles requested in the constructor.
         */
        public final SparseArray<BluetoothProfile> profiles = new SparseArray<>(3);

        private ProfileListener() {
        }

        @Override
        public final synchronized void onServiceConnected(int profile, BluetoothProfile proxy) {
            profiles.put(profile, proxy);
        }

        @Override
        public final synchronized void onServiceDisconnected(int profile) {
            profiles.remove(profile);
        }

        /**
         * Returns true at the first proxy that reports any connected device. It holds the same
         * lock as the callbacks, so the array cannot change during the loop.
         */
        public final synchronized boolean hasConnectedDevices() {
            for (int i = 0; i < profiles.size(); i++) {
                int profile = profiles.keyAt(i);
                BluetoothProfile proxy = profiles.get(profile);
                if (!proxy.getConnectedDevices().isEmpty()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Undoes what the constructor set up: the state receiver and the profile proxies.
     */
    public final void close() {
        // Nulling the field makes a second close() skip unregistering, which Android rejects for a
        // receiver that is no longer registered.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        // Same lock the listener callbacks use, so they cannot change the array while it is walked
        // and cleared.
        synchronized (profileListener) {
            for (int i = 0; i < profileListener.profiles.size(); i++) {
                adapter.closeProfileProxy(profileListener.profiles.keyAt(i), profileListener.profiles.valueAt(i));
            }
            profileListener.profiles.clear();
        }
    }

    private void onStateChanged(Intent intent) {
        if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // If both extras are missing, both default to STATE_OFF, which makes them equal and the
        // intent is ignored below.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

        if (state == prevState) {
            return;
        }
        // Example: enableRequested is true and the adapter goes from ON to OFF, so enable() is
        // called again. Once an ON broadcast arrives the request is dropped, and later OFF
        // transitions are left alone.
        if (state == BluetoothAdapter.STATE_OFF && enableRequested) {
            adapter.enable();
            enableAttempts = 0;
        } else if (state == BluetoothAdapter.STATE_ON && enableRequested) {
            enableRequested = false;
        }
    }
}
