/*
 * Scans for BLE peers on API 21 and later through BluetoothLeScanner in low-power mode with no
 * filters, for BleDiscoveryBase. Start and stop run on the main thread. The scanning flag decides
 * whether results are used, and leScanner keeps the scanner that stopScanning must stop. Each
 * result with a scan record is handed, on the callback handler, to the inherited onScanResult with
 * its device, RSSI, name, service data, service UUIDs and manufacturer data. A failed scan clears
 * the flag and calls disableAdapterIfUnused.
 */
package ch.solrerix.p2pkit.internal.discovery.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryListener;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends BleDiscoveryBase {

    private static final String TAG = LollipopScanner.class.getSimpleName();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler callbackHandler;

    /**
     * Set while a scan runs and cleared by stop or by a failed scan. Results after that are
     * ignored, and startScanning may start again.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Fetched again at each start and kept for stop, since stopScan is called on the scanner that
     * started the scan.
     */
    private BluetoothLeScanner leScanner;

    private final ScanCallback scanCallback = new ScanCallback() {

        // The error code is not used; every failure is handled the same way, so a later
        // startScanning can retry.
        public final void onScanFailed(int errorCode) {
            scanning.set(false);
            disableAdapterIfUnused();
        }

        public final void onScanResult(int callbackType, final ScanResult result) {
            // No results are posted once the callback thread has ended.
            if (!callbackHandler.getLooper().getThread().isAlive())
                return;

            if (scanning.get()) {
                final ScanRecord record = result.getScanRecord();
                // Results without a scan record are skipped.
                if (record != null) {
                    callbackHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The outer onScanResult is named with LollipopScanner.this
                                    // because this callback's own onScanResult shadows it. The
                                    // result fields are read on the callback thread.
                                    LollipopScanner.this.onScanResult(result.getDevice(), result.getRssi(), record.getDeviceName(), record.getServiceData(), record.getServiceUuids(), record.getManufacturerSpecificData());
                                }
                            }
                    );
                }
            }

        }
    };

    public LollipopScanner(Context context, ProximityTracker proximityTracker, DiscoveryListener listener, Handler callback) {
        super(context, proximityTracker, listener, callback);
        // Below Lollipop, KitkatScanner must be used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Wrong scanner for the sdk version, use the BleKitkatScanner!");
        }
        this.callbackHandler = callback;
    }

    @Override
    final void startScanning() {
        mainHandler.post(
                new Runnable() {
                    public final void run() {
                        // The flag is set before the adapter is checked, so a second start posted
                        // meanwhile does nothing. Without an adapter or scanner it is cleared again,
                        // so a later startScanning can try again.
                        if (!scanning.get()) {
                            scanning.set(true);
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter != null) {
                                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                                if (leScanner == null) {
                                    scanning.set(false);
                                    return;
                                }
                                // Low-power mode with a null filter list reports every advertiser,
                                // trading scan speed for battery.
                                ScanSettings settings = new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                        .build();
                                // The scan is started with a null filter list.
                                leScanner.startScan(null, settings, scanCallback);
                            } else {
                                scanning.set(false);
                            }
                        }
                    }
                }
        );
    }

    @Override
    final void stopScanning() {
        mainHandler.post(
                new Runnable() {
                    public final void run() {
                        // If stopScan throws IllegalStateException or NullPointerException, as when
                        // Bluetooth has just been turned off, the exception is ignored and scanning
                        // is cleared all the same, so a later startScanning can start again.
                        if (scanning.get() && BluetoothAdapter.getDefaultAdapter() != null && leScanner != null) {
                            try {
                                scanning.set(false);
                                leScanner.stopScan(scanCallback);
                            } catch (IllegalStateException e) {
                                // ignored
                            } catch (NullPointerException e) {
                                // ignored
                            }
                        }
                    }
                }
        );
    }

}
