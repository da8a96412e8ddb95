package ch.solrerix.p2pkit.internal.discovery.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Connects directly (autoConnect false) with the discoverer as callback, then refreshes the
 * returned gatt.
 */
final class GattDiscoverer$4 implements Runnable {

    final GattDiscoverer discoverer;

    GattDiscoverer$4(GattDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public final void run() {
        BluetoothGatt gatt = discoverer.bluetoothDevice.connectGatt(discoverer.context, false, discoverer);
        GattDiscoverer.refreshGatt(gatt);
    }
}
