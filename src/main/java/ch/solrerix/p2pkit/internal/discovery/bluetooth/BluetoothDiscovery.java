/*
 * Runs Bluetooth LE peer discovery: it picks a scanner by API level, advertises the given beacon
 * packet as service data on API 21 and above, and reports status changes to the callback. The
 * constructor builds the scanner and advertiser and registers receivers for adapter state and
 * location changes. start() waits for the location permission, sets started, and turns scanning
 * and advertising on while Bluetooth is enabled. The synchronized startAdvertising and
 * stopAdvertising act only while started is true and are driven from start(), stop() and the
 * adapter state receiver, whose work is posted to the shared handler.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.internal.discovery.ble.BleAdvertiser;
import ch.solrerix.p2pkit.internal.discovery.ble.BleDiscoveryBase;
import ch.solrerix.p2pkit.internal.discovery.ble.KitkatScanner;
import ch.solrerix.p2pkit.internal.discovery.ble.LollipopScanner;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;
import ch.solrerix.p2pkit.internal.util.ConstantNameResolver;
import ch.solrerix.p2pkit.internal.util.ShortUuid;

import java.util.Arrays;
import java.util.UUID;

/**
 * {@code BluetoothDiscovery} discovers nearby peers over Bluetooth LE by scanning and by advertising a
 * {@link BeaconPacket} as service data.
 * <p>
 * Bluetooth LE requires API 18 (Android Jelly Bean MR2) or higher, so the discovery is only initialized on such
 * devices.
 */
public class BluetoothDiscovery extends DiscoveryBase {
    private static final String logTag = BluetoothDiscovery.class.getSimpleName();
    private final Context context;

    /**
     * Serialized into both the advertisement and the scan response on each advertising start.
     */
    private final BeaconPacket advertisement;
    private final Handler handler;

    /**
     * Created only on supported devices at API 21 and above, and set to null by stop(); the
     * advertising code reaches it only behind the same API check.
     */
    private BleAdvertiser advertiser;
    /**
     * Non-null from construction on a supported device until stop(); its null state also tells the
     * location poll that discovery has been stopped.
     */
    private BleDiscoveryBase scanner;
    
    /**
     * Set by start() once the location permission is present and cleared by stop(); while false,
     * startAdvertising and stopAdvertising return without touching the scanner.
     */
    private boolean started = false;
    /**
     * Tells stopAdvertising whether callbacks registered with the platform advertiser may need
     * stopping.
     */
    private boolean advertising = false;

    /**
     * True only on API 18 or higher with a default adapter and the BLE system feature; whether the
     * adapter is switched on is checked separately by isBluetoothEnabled.
     */
    public static boolean isSupported(Context context) {
        // API 18 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // at this point, we already know that API is greater or equal to 18
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Reports location as off only on API 23 and above; a missing LOCATION_MODE setting counts as
     * on.
     */
    private boolean isLocationOff() {
        // No location required before API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
            return true;
        }
        return false;
    }

    /**
     * On an unsupported device nothing is created or registered and the listener is told at once,
     * so it can read the unsupported state from getStatus().
     */
    public BluetoothDiscovery(Callback listener,
                              DiscoveryListener discoveryListener,
                              Context context,
                              BeaconPacket advertisement,
                              Handler handler) {
        super(listener);
        this.context = context;
        this.advertisement = advertisement;
        this.handler = handler;

        if (isSupported(context)) {
            // discovery specific
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // kitkat scanner
                scanner = new KitkatScanner(
                        context,
                        new ProximityTracker(),
                        discoveryListener,
                        this.handler);
            } else{
                // lollipop scanner - SDK >= Android 5.0
                scanner = new LollipopScanner(
                        context,
                        new ProximityTracker(),
                        discoveryListener,
                        this.handler);
            }

            // advertisement specific
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                advertiser = new BleAdvertiser(this.handler);
            }

            // The receivers are field initializers, which run before this body, so they are
            // already set even though they are declared further down.
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
            // started is still false here, so both calls return at once; scanning and advertising
            // begin only after start().
            if (isBluetoothEnabled()) {
                startAdvertising();
            } else {
                stopAdvertising();
            }
        } else {
            notifyListener();
        }
    }

    /**
     * stopAdvertising must run first, because it does nothing once started is false and it still
     * needs the advertiser's callback set, which is dropped right after.
     */
    @Override
    public final synchronized void stop() {
        stopAdvertising();
        started = false;
        advertiser = null;
        // The receivers are registered together with the scanner, so they go with it: an
        // unsupported device or a second stop has none to unregister.
        if (scanner != null) {
            scanner.shutdown();
            scanner = null;
            context.unregisterReceiver(stateReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M
                context.unregisterReceiver(locationReceiver);
            }
        }
    }

    // -- Scanning
    private synchronized void startAdvertising() {
        // The running flag keeps a repeated call, such as start() followed by a Bluetooth on
        // event, from starting the scanner twice.
        if (started) {
            if (!scanner.running) {
                scanner.running = true;
                scanner.scanner.start();
            }
            if (BleAdvertiser.isSupported()) {
                advertising = true;
                BluetoothAdapter adapter;
                BluetoothLeAdvertiser leAdvertiser;
                // The assignments inside the condition look up the adapter and the platform
                // advertiser only after the version check passes and only on an enabled adapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && (adapter = BluetoothAdapter.getDefaultAdapter()) != null
                        && adapter.isEnabled()
                        && (leAdvertiser = BleAdvertiser.getAdvertiser(adapter)) != null) {
                    // The node id from the token is advertised as a service UUID, and its expanded
                    // form keys the service data that holds the beacon bytes.
                    UUID serviceUuid = DiscoveryConfig.getToken().nodeId;
                    UUID dataUuid = ShortUuid.expand(serviceUuid);
                    // Low latency mode and high transmit power make the device easier to detect
                    // quickly and from farther away, at a higher battery cost.
                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .setConnectable(true).build();
                    // The main packet carries no device name or transmit power, only the service
                    // UUID and beacon bytes; the scan response repeats these and adds the transmit
                    // power level.
                    AdvertiseData advertiseData = new AdvertiseData.Builder().setIncludeDeviceName(false)
                            .setIncludeTxPowerLevel(false).addServiceUuid(new ParcelUuid(serviceUuid))
                            .addServiceData(new ParcelUuid(dataUuid), advertisement.toBytes()).build();
                    AdvertiseData scanResponse = new AdvertiseData.Builder().setIncludeTxPowerLevel(true)
                            .addServiceUuid(new ParcelUuid(serviceUuid))
                            .addServiceData(new ParcelUuid(dataUuid), advertisement.toBytes()).build();
                    // The handle that stopAdvertising passes back to the platform; it drops itself
                    // from the advertiser's set when the start fails.
                    AdvertiseCallback callback = new BleAdvertiser.SelfRemovingCallback(advertiser);
                    Log.d(logTag, "Start advertising service: " + serviceUuid.toString()
                            + " with packet bytes: " + Arrays.toString(advertisement.toBytes()));
                    try {
                        // The callback joins the set only if the start call returns normally, so a
                        // start that throws leaves nothing for stopAdvertising to stop.
                        leAdvertiser.startAdvertising(settings, advertiseData, scanResponse, callback);
                        advertiser.advertisedCallbacks.add(callback);
                    } catch (NullPointerException e) {
                        // the platform may throw while the adapter is switching off
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless started is true; resets running and failedAttempts and cancels any
     * GATT connection, so the next start begins a fresh scan.
     */
    private synchronized void stopAdvertising() {
        if (started) {
            if (scanner.running) {
                scanner.running = false;
                scanner.failedAttempts = 0;
                scanner.scanner.stop();
                if (scanner.connection != null) {
                    scanner.cancelConnection();
                }
            }
            if (advertising) {
                BluetoothAdapter adapter;
                BluetoothLeAdvertiser leAdvertiser;
                // The platform advertiser is only reached while the adapter is on; when it is off,
                // only the advertising flag is reset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && (adapter = BluetoothAdapter.getDefaultAdapter()) != null
                        && adapter.isEnabled()
                        && (leAdvertiser = BleAdvertiser.getAdvertiser(adapter)) != null) {
                    // The set is locked during iteration because SelfRemovingCallback instances
                    // may remove themselves from it.
                    synchronized (advertiser.advertisedCallbacks) {
                        for (AdvertiseCallback callback : advertiser.advertisedCallbacks) {
                            leAdvertiser.stopAdvertising(callback);
                        }
                    }
                    advertiser.advertisedCallbacks.clear();
                }
                advertising = false;
            }
        }
    }

    /**
     * Polls every 5 seconds with no limit until the location permission is granted, or until
     * stop() has dropped the scanner.
     */
    private void scheduleLocationCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanner == null) {
                    // stopped meanwhile
                    return;
                }
                // It calls start() rather than setting started itself, so the permission and
                // Bluetooth checks run again, and then tells the listener that the permission
                // state has changed.
                if (BleDiscoveryBase.checkLocationPermission(context)) {
                    // ready
                    BluetoothDiscovery.this.start();
                    BluetoothDiscovery.this.notifyListener();
                } else {
                    // keep rescheduling
                    scheduleLocationCheck();
                }
            }
        }, 5000); // retry in 5 seconds
    }

    /**
     * Not synchronized; it returns at once if already started. Without the location permission it
     * only schedules a poll and leaves started false, and each such call adds its own poll.
     */
    @Override
    public final void start() {
        if (started) {
            return;
        }

        // location check for Android 6.0+
        if (!BleDiscoveryBase.checkLocationPermission(context)) {
            scheduleLocationCheck();
            return;
        }

        started = true;
        // With Bluetooth off, scanning waits until the state receiver sees the adapter turn on.
        if (isBluetoothEnabled()) {
            startAdvertising();
        }
    }

    /**
     * Recomputed from current system state on every call. Unsupported is returned alone; otherwise
     * the bits combine, so a missing permission with Bluetooth off gives
     * STATE_LOCATION_PERMISSION_NOT_GRANTED | STATE_BLE_DISCOVERY_SUSPENDED, and 0 means no
     * failure is active.
     */
    @Override
    public final int getStatus() {
        if (!isSupported(context)) {
            // technology not available
            return DiscoveryListenerInternal.STATE_BLE_DISCOVERY_UNSUPPORTED;
        }

        int status = 0;
        if (!BleDiscoveryBase.checkLocationPermission(context)) {
            // can not scan without location permission on Android 6.0+
            status |= DiscoveryListenerInternal.STATE_LOCATION_PERMISSION_NOT_GRANTED;
        }
        if (!isBluetoothEnabled()) {
            // Bluetooth disabled
            status |= DiscoveryListenerInternal.STATE_BLE_DISCOVERY_SUSPENDED;
        }
        if (isLocationOff()) {
            // location off
            status |= DiscoveryListenerInternal.STATE_LOCATION_SUSPENDED;
        }
        return status;
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Work is posted to the handler so adapter changes run on the same thread as the
            // location poll.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                            // A missing extra reads as STATE_OFF.
                            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                            int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                                    BluetoothAdapter.STATE_OFF);
                            Log.d(logTag,
                                    "BluetoothAdapter.ACTION_STATE_CHANGED: newState = "
                                            + ConstantNameResolver.nameOf(BluetoothAdapter.class, newState)
                                            + ", prevState = "
                                            + ConstantNameResolver.nameOf(BluetoothAdapter.class, prevState));
                            // Only transitions into or out of STATE_ON act: OFF to TURNING_ON does
                            // nothing, TURNING_ON to ON starts, ON to TURNING_OFF stops, and
                            // TURNING_OFF to OFF does nothing more.
                            if (newState != prevState) {
                                if (newState == BluetoothAdapter.STATE_ON) {
                                    // Both calls do nothing while started is false, so a change
                                    // seen before start() or after stop() only notifies the
                                    // listener.
                                    startAdvertising();
                                    notifyListener();
                                } else if (prevState == BluetoothAdapter.STATE_ON) {
                                    stopAdvertising();
                                    notifyListener();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Location provider changes neither start nor stop scanning; they only prompt the listener to
     * re-read getStatus, whose location bit may have changed.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener();
                    }
                });
            }
        }
    };
}
