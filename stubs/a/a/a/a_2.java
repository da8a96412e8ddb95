/*
 * Stand-in for the address tracker a.a.a.a_2 of KitkatScanner (API 18 to 20 only). It counts the
 * distinct addresses a scan has seen and clears the Bluetooth stack's list of them through a
 * classic discovery, which the receiver h follows with the adapter's state.
 */
package a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class a_2 {

    /** Distinct addresses seen. */
    public final Set<String> g = new HashSet<>();
    /** Whether a clearing of the address list is under way. */
    public boolean b = false;
    public final Context f;

    /** Ends a clearing when the discovery finishes or the adapter goes off. */
    public final BroadcastReceiver h = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                    || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)) {
                g.clear();
                b = false;
            }
        }
    };

    public a_2(Context context) {
        f = context;
    }

    /** Marks a clearing as under way. */
    public void c() {
        b = true;
    }

    /** Starts the discovery that clears the list; without one the clearing ends at once. */
    public void b() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.startDiscovery()) {
            g.clear();
            b = false;
        }
    }

    /** Ends a clearing under way when scanning stops. */
    public void d() {
        if (b) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            b = false;
        }
    }
}
