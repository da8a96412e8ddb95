/*
 * Scans for BLE peers on API 18 to 20 with BluetoothAdapter.startLeScan, for BleDiscoveryBase.
 * Start and stop are posted to the main thread, and the scanning flag decides whether results are
 * used. Each accepted advertisement is parsed with ScanRecord2 and handed to the inherited
 * onScanResult on the callback handler. While a scan runs, tracker.h is registered through
 * tracker.f for adapter state and discovery broadcasts, and stopScanning unregisters it.
 */
package ch.solrerix.p2pkit.internal.discovery.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import a.a.a.a_2;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryListener;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;
import ch.solrerix.p2pkit.internal.discovery.scan.ScanRecord2;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class KitkatScanner extends BleDiscoveryBase {

    private static final String TAG = KitkatScanner.class.getSimpleName();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler callbackHandler;
    private final a_2 tracker;
    /**
     * Dont accept results from stopped scans
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Results are dropped once the callback thread has ended or the scan was stopped.
            if (callbackHandler.getLooper().getThread().isAlive() && scanning.get()) {
                // Track distinct addresses and clear them out before there are too many
                tracker.g.add(device.getAddress());
                // When g.size() exceeds 1590, for example at entry 1591, and only while tracker.b
                // is false, this callback's scan is stopped and tracker.c then tracker.b run.
                // scanning stays true, so stopScanning still unregisters the receiver later.
                if (tracker.g.size() > 1590 && !tracker.b) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                    tracker.c();
                    tracker.b();
                }

                // Records that ScanRecord2 cannot parse are skipped, and the parsed fields are
                // read later on the callback thread.
                final ScanRecord2 record = ScanRecord2.parseRecord(scanRecord);
                if (record != null) {
                    callbackHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    onScanResult(device, rssi, record.deviceName, record.serviceData, record.serviceUuids, record.manufacturerData);
                                }
                            }
                    );
                }
            }

        }
    };

    public KitkatScanner(Context context, ProximityTracker proximityTracker, DiscoveryListener listener, Handler callback) {
        super(context, proximityTracker, listener, callback);
        // Lollipop and later must use LollipopScanner, so this class only runs on API 18 to 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Wrong scanner for the sdk version, use the BleLollipopScanner!");
        }
        this.callbackHandler = callback;
        tracker = new a_2(context);
    }

    @Override
    final void startScanning() {
        mainHandler.post(
                new Runnable() {
                    public final void run() {
                        // Runs on the main thread, as stopScanning does. Between these runnables,
                        // scanning is true only after a start that succeeded and registered the
                        // receiver.
                        if (!scanning.get()) {
                            scanning.set(true);
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter != null && adapter.isEnabled()) {
                                // A null UUID filter reports every BLE device.
                                if (adapter.startLeScan(null, scanCallback)) {
                                    // Let the tracker follow adapter state and discovery
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                                    filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                                    filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                                    tracker.f.registerReceiver(tracker.h, filter);
                                } else {
                                    // A refused start clears the flag so a later call can retry,
                                    // and calls disableAdapterIfUnused. An absent or disabled
                                    // adapter only clears the flag.
                                    scanning.set(false);
                                    disableAdapterIfUnused();
                                }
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
                        // Only a scan started here is stopped, which keeps registerReceiver and
                        // unregisterReceiver paired. With no default adapter nothing runs and the
                        // flag stays set.
                        if (scanning.get()) {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter != null) {
                                try {
                                    // cleared first, so a throwing stop still matches the receiver
                                    // unregistered below
                                    scanning.set(false);
                                    adapter.stopLeScan(scanCallback);
                                } catch (NullPointerException e) {
                                    // ignored
                                }
                                tracker.f.unregisterReceiver(tracker.h);
                                tracker.d();
                            }
                        }
                    }
                }
        );
    }
}
