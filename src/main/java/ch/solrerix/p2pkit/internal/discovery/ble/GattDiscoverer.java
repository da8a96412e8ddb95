/*
 * Reads an app-defined characteristic from one nearby BLE peer in three steps: connect, discover
 * services, read. The GATT calls run on the main thread through mainHandler, each after a 100 ms
 * delay. Every Bluetooth callback is re-posted to the given handler, which is where the finished
 * flag, the timeouts and finish are handled. Each step arms singleTimeoutTask for 15 s, and
 * discoveryTimeoutTask caps the whole run at 45 s. Every outcome goes through finish, which
 * reports to the GattDiscoveryListener at most once: found with the read bytes, not found when no
 * app service exists, or failed.
 */
package ch.solrerix.p2pkit.internal.discovery.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattDiscoverer extends BluetoothGattCallback {

    private static final String TAG = GattDiscoverer.class.getSimpleName();
    /**
     * The characteristic read from the first matching app service. A service that lacks it makes
     * the discovery fail rather than report not found.
     */
    public static final UUID characteristicUuid = UUID.fromString("B7011B99-B2A0-4569-8DFE-F1B038E62EAA");

    private final BleDiscoveryBase.Peer target;
    final BluetoothDevice bluetoothDevice;
    final Context context;
    private final GattDiscoveryListener listener;
    /**
     * Checked in iteration order, so the first UUID the peer offers is the one read. When this is
     * empty, a successful service discovery always ends in onDeviceNotFound.
     */
    private final Collection<UUID> serviceUuids;
    /**
     * Runs connectGatt, discoverServices, readCharacteristic and close, while handler runs the
     * callback logic, the timeouts and finish.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Handler handler;


    /**
     * Written in finish, and by BleDiscoveryBase to cancel the discovery without an outcome. Once
     * it is true, later callbacks only close their gatt and timeouts do nothing.
     */
    boolean finished = false;

    /**
     * Per-step timer. It is removed when a step's callback arrives and posted again for the next
     * step, so each step gets its own 15 s.
     */
    final Runnable singleTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            if (!finished) {
                failCommunication(null);
            }
        }
    };

    /**
     * Timer for the whole run. It is armed once in connect and removed only in finish, so after 45
     * s it fails the discovery even if every single step stayed under 15 s.
     */
    final Runnable discoveryTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            if (!finished) {
                failCommunication(null);
            }
        }
    };

    /**
     * Throws below API 18. The device is read from target.device once here and used by
     * ConnectTask.
     */
    GattDiscoverer(BleDiscoveryBase.Peer target, Context context, GattDiscoveryListener listener, Collection<UUID> serviceUuids, Handler handler) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new UnsupportedOperationException("Device does not support ble scan!");
        }
        this.target = target;
        this.bluetoothDevice = target.device;
        this.context = context;
        this.listener = listener;
        this.serviceUuids = serviceUuids;
        this.handler = handler;
    }

    /**
     * Starts the three steps with the connect, posted to the main thread as the other steps are,
     * and the timeouts of the whole discovery and of the first step.
     */
    final void connect() {
        // The connect waits 100 ms on the main thread while both timers start now on handler, so
        // the first 15 s window includes that delay.
        mainHandler.postDelayed(new ConnectTask(this), 100L);
        handler.postDelayed(discoveryTimeoutTask, 45000L);
        handler.postDelayed(singleTimeoutTask, 15000L);
    }

    @Override
    public synchronized void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // Nothing can run on a handler whose thread has ended, the timeouts included, so in that
        // case no listener method is called for this discoverer.
        if (!handler.getLooper().getThread().isAlive()) {
            return;
        }
        // Everything below runs on the handler, where the timers and finish are also handled.
        handler.post(
                new Runnable() {
                    public final void run() {
                        if (gatt == null) {
                            failCommunication(null);
                            return;
                        }

                        // A cancelled or already finished run can still receive an event for a
                        // gatt that may be open, so that gatt is closed without any listener call.
                        if (finished) {
                            GattDiscoverer.this.closeGatt(gatt);
                            return;
                        }

                        // We're interested in the result of this state change, so cancel timer
                        handler.removeCallbacks(singleTimeoutTask);

                        // A non-success status fails the run whatever newState says.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            switch (newState) {
                                case BluetoothProfile.STATE_CONNECTED: {
                                    // Services are discovered only after a successful connect. The
                                    // 15 s step timer below starts now, not when discoverServices
                                    // runs 100 ms later.
                                    mainHandler.postDelayed(
                                            new Runnable() {
                                                public final void run() {
                                                    // Service discovery is started on the main thread; a failed start
                                                    // is reported back on the handler while its thread is alive.
                                                    if (!gatt.discoverServices() && handler.getLooper().getThread().isAlive()) {
                                                        handler.post(
                                                                new Runnable() {
                                                                    public final void run() {
                                                                        failCommunication(gatt);
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                            },
                                            100L
                                    );
                                    handler.postDelayed(singleTimeoutTask, 15000L);
                                    break;
                                }
                                case BluetoothProfile.STATE_DISCONNECTED:
                                // A disconnect that arrives before finish ends the run as failed.
                                case BluetoothProfile.STATE_DISCONNECTING: {
                                    failCommunication(gatt);
                                    break;
                                }
                                case BluetoothProfile.STATE_CONNECTING: {
                                    // Still connecting, so the step timer restarts and gives
                                    // another 15 s.
                                    handler.postDelayed(singleTimeoutTask, 15000L);
                                    break;
                                }
                                default: {
                                    // Any other state throws on the handler instead of reaching
                                    // the listener.
                                    throw new IllegalArgumentException("Unhandled Bluetooth connection state: " + newState);
                                }
                            }
                        } else {
                            failCommunication(gatt);
                        }
                    }
                }
        );
    }

    @Override
    public synchronized void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Same hand-off to the handler, with the same finished and null checks, as in
        // onConnectionStateChange.
        if (!handler.getLooper().getThread().isAlive()) {
            return;
        }
        handler.post(
                new Runnable() {
                    public final void run() {
                        if (gatt == null) {
                            failCommunication(null);
                            return;
                        }

                        if (finished) {
                            GattDiscoverer.this.closeGatt(gatt);
                            return;
                        }

                        // We're interested in the result of this discovery, so cancel timer
                        handler.removeCallbacks(singleTimeoutTask);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Read the app characteristic of the first matching service
                            final List<BluetoothGattService> appServices = findAppServices(gatt, serviceUuids);
                            // With no app service, the gatt is closed and the peer is reported not
                            // found rather than failed.
                            if (appServices.size() > 0) {
                                mainHandler.postDelayed(
                                        new Runnable() {
                                            public final void run() {
                                                // Set only when a read is scheduled; otherwise the
                                                // fallback below reports a failure.
                                                boolean started = false;
                                                final BluetoothGattService service = appServices.get(0);

                                                if (service != null) {
                                                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                                                    if (characteristic != null) {
                                                        started = true;
                                                        // The read waits another 100 ms, so it runs at least
                                                        // 200 ms after the services callback was handled on
                                                        // the handler.
                                                        mainHandler.postDelayed(
                                                                new Runnable() {
                                                                    public final void run() {
                                                                        // The read is started on the main thread; a failed start
                                                                        // is reported back on the handler while its thread is alive.
                                                                        if (!gatt.readCharacteristic(characteristic) && handler.getLooper().getThread().isAlive()) {
                                                                            handler.post(
                                                                                    new Runnable() {
                                                                                        public final void run() {
                                                                                            failCommunication(gatt);
                                                                                        }
                                                                                    }
                                                                            );
                                                                        }
                                                                    }
                                                                },
                                                                100L
                                                        );
                                                        // Start the read characteristic timer
                                                        handler.postDelayed(singleTimeoutTask, 15000L);
                                                    }
                                                }

                                                // Covers a matching service without
                                                // characteristicUuid, which counts as a failure and
                                                // is reported on the handler.
                                                if (!started && handler.getLooper().getThread().isAlive()) {
                                                    handler.post(
                                                            new Runnable() {
                                                                public final void run() {
                                                                    failCommunication(gatt);
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        },
                                        100L
                                );
                            } else {
                                // No step timer is left armed here because it was removed above,
                                // and finish removes the overall one.
                                closeGatt(gatt);
                                finish(false, false, null);
                            }
                        } else {
                            failCommunication(gatt);
                        }
                    }
                }
        );
    }

    @Override
    public synchronized void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if (!handler.getLooper().getThread().isAlive()) {
            return;
        }
        handler.post(
                new Runnable() {
                    public final void run() {
                        if (gatt == null) {
                            failCommunication(null);
                            return;
                        }

                        if (finished) {
                            GattDiscoverer.this.closeGatt(gatt);
                            return;
                        }

                        // We're interested in the result of this discovery, so cancel timer
                        handler.removeCallbacks(singleTimeoutTask);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The value is taken before closing. closeGatt only posts the close,
                            // so it runs later on the main thread.
                            byte[] appData = characteristic.getValue();
                            closeGatt(gatt);
                            finish(false, true, appData);
                        } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                            // This status also goes through finish with failed set, so the listener
                            // gets onDiscoveryFailed. The found flag has no effect while failed is
                            // true.
                            closeGatt(gatt);
                            finish(true, true, null);
                        } else {
                            failCommunication(gatt);
                        }
                    }
                }
        );
    }

    /**
     * Shared failure path for timeouts, refused GATT calls and error statuses. With a null gatt,
     * as from a timeout, nothing is closed because the discoverer holds no connection object of
     * its own.
     */
    final void failCommunication(BluetoothGatt gatt) {
        handler.removeCallbacks(singleTimeoutTask);
        if (gatt != null) {
            closeGatt(gatt);
        }
        finish(true, false, null);
    }

    /**
     * Looks up a public no-argument method named refresh on the gatt's class by reflection and
     * returns its Boolean result. A null gatt, a missing method or any exception from the lookup
     * or the call gives false.
     */
    static boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh;
            if ((gatt != null) && ((refresh = gatt.getClass().getMethod("refresh")) != null)) {
                return ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
            return false;
        } catch (Exception e) {
            // ignore this
        }
        return false;
    }

    /**
     * The close is posted to the main thread like the other GATT calls, so it runs after any call
     * already queued there. A NullPointerException from close is dropped.
     */
    private void closeGatt(final BluetoothGatt gatt) {
        if (gatt != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                gatt.close();
                            } catch (NullPointerException e) {
                                // swallowed
                            }
                        }
                    }
            );
        }
    }

    /**
     * Keeps the order of serviceUuids and skips UUIDs the peer does not offer, so the list holds
     * no null and is empty when none match.
     */
    private static List<BluetoothGattService> findAppServices(BluetoothGatt gatt, Collection<UUID> serviceUuids) {
        List result = new LinkedList();

        for (UUID uuid : serviceUuids) {
            BluetoothGattService service = gatt.getService(uuid);
            if (service != null) {
                result.add(service);
            }
        }

        return result;
    }

    /**
     * failed takes precedence over found, so (true, true) reports onDiscoveryFailed. Every caller
     * reaches this on the handler.
     */
    private void finish(boolean failed, boolean found, byte[] appData) {
        if (finished) {
            // only trigger a finished callback once!
            return;
        }

        // Only the overall timer is removed here. A step timer that still fires later sees
        // finished and does nothing.
        handler.removeCallbacks(discoveryTimeoutTask);
        finished = true;

        if (failed) {
            listener.onDiscoveryFailed(target);
        } else if (!found) {
            listener.onDeviceNotFound(target);
        } else {
            listener.onDeviceDiscovered(target, appData);
        }
    }

    /**
     * Exactly one of these is called per run unless finished is set from outside or the handler's
     * thread ends. Every call happens on the handler.
     */
    interface GattDiscoveryListener {
        /**
         * Called when a peer was discovered successfully.
         *
         * @param peer               must not be null
         * @param bytesFromCharacter from gatt
         */
        void onDeviceDiscovered(@NonNull BleDiscoveryBase.Peer peer, byte[] bytesFromCharacter);

        /**
         * Called when the discovery failed because of a communication problem
         *
         * @param peer must not be null
         */
        void onDiscoveryFailed(@NonNull BleDiscoveryBase.Peer peer);

        /**
         * Called when the discovery succeeds, but the peer offers none of the app services
         *
         * @param peer must not be null
         */
        void onDeviceNotFound(@NonNull BleDiscoveryBase.Peer peer);
    }

    /**
     * Posted by connect to the main thread. It opens the connection with autoConnect false and the
     * discoverer as the callback.
     */
    static final class ConnectTask implements Runnable {

        final GattDiscoverer discoverer;

        ConnectTask(GattDiscoverer discoverer) {
            this.discoverer = discoverer;
        }

        @Override
        public final void run() {
            // The returned gatt is not kept; later steps use the gatt handed to each callback.
            BluetoothGatt gatt = discoverer.bluetoothDevice.connectGatt(discoverer.context, false, discoverer);
            // The result is ignored, and a null gatt simply gives false.
            GattDiscoverer.refreshGatt(gatt);
        }
    }
}
