package ch.solrerix.p2pkit.internal.discovery.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import ch.solrerix.p2pkit.internal.util.ConstantNameResolver;

/**
 * Advertise callback that removes itself from the advertiser's set when starting the advertisement
 * fails.
 */
public final class BleAdvertiser$1 extends AdvertiseCallback {

    final BleAdvertiser advertiser;

    public BleAdvertiser$1(BleAdvertiser advertiser) {
        this.advertiser = advertiser;
    }

    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        String tag = BleAdvertiser.TAG;
    }

    /**
     * The removal is posted to the advertiser's handler instead of running on the Bluetooth
     * callback thread, so it runs in order with the handler's other work.
     */
    public final void onStartFailure(int errorCode) {
        String tag = BleAdvertiser.TAG;
        new StringBuilder("Failed to add BLE advertise, reason: ")
                .append(ConstantNameResolver.nameOf(AdvertiseCallback.class, errorCode));

        // Forget the failed callback
        advertiser.handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        advertiser.advertisedCallbacks.remove(BleAdvertiser$1.this);
                    }
                }
        );
    }
}
