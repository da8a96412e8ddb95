/*
 * Tests Bluetooth LE discovery end to end on Robolectric. Helpers feed scan results into the kit's
 * scanner callbacks, and RemotePeer instances on the relay play second peers that answer the kit's
 * discover requests. setUp builds Behind with Bluetooth LE present and begins right after the
 * licence check. Each test starts discovery through Behind and moves the main looper's clock with
 * idleFor, because scan cycles, expiry checks and permission checks are all timed there. The tests
 * cover scanning, advertising, proximity ranging, Bluetooth state changes, the location
 * permission, the cycle timers and reading peers over GATT.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.p2pkit.discovery.DiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.discovery.ble.BleDiscoveryBase;
import ch.solrerix.p2pkit.internal.discovery.ble.GattDiscoverer;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BeaconPacket;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BluetoothDiscovery;
import ch.solrerix.p2pkit.internal.util.ShortUuid;
import ch.solrerix.p2pkit.internal.util.UniqueId;
import ch.solrerix.p2pkit.internal.util.timer.CycleTimer;
import ch.solrerix.p2pkit.internal.util.timer.HandlerCycleTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE discovery: scan results delivered into the scanner's callback as the radio would,
 * peers resolved over the relay with second peers scripted there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleTest.RecordingAdvertiser.class)
public class BleTest {

    /** The radio's advertiser, keeping the data that the kit advertises. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * Static and volatile so the test can read, from any thread, what the kit last asked to
         * advertise; only the latest data is kept.
         */
        static volatile AdvertiseData advertised;
        @RealObject private BluetoothLeAdvertiser real;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData response,
                                        AdvertiseCallback callback) {
            advertised = data;
            // @Direct calls the advertiser's own implementation instead of this shadow method
            // again, which would otherwise call itself.
            reflector(Direct.class, real).startAdvertising(settings, data, response, callback);
        }

        @ForType(BluetoothLeAdvertiser.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData response,
                                  AdvertiseCallback callback);
        }
    }

    /**
     * Passed to the kit as status and discovery listener; the tests read its events list, its
     * counts and its peers.
     */
    private final Recorder recorder = new Recorder();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every remote peer made by remote(), kept so tearDown can close it.
     */
    private final List<RemotePeer> remotes = new ArrayList<>();
    private Behind behind;

    @Before
    public void setUp() throws Exception {
        // true: the host reports Bluetooth LE.
        behind = new Behind(true);
        behind.begin(recorder);
    }

    @After
    public void tearDown() throws Exception {
        for (RemotePeer remote : remotes) {
            // Remote peers are closed before Behind.close stops the relay they are connected to.
            remote.closeBlocking();
        }
        behind.close();
    }

    private RemotePeer remote() throws Exception {
        RemotePeer remote = new RemotePeer(behind);
        remotes.add(remote);
        return remote;
    }

    /** An advertisement as a peer of this app sends it: the node id as service, its packet as data. */
    private static byte[] advertisement(RemotePeer remote) {
        // The service UUID is the token's node id, whose short form also keys the kit's own
        // advertised service data.
        UUID service = DiscoveryConfig.getToken().nodeId;
        byte[] packet = new BeaconPacket(remote.ephemeralId).toBytes();
        // Two length-prefixed structures. The first takes 18 bytes: length byte 17, its type byte
        // and 16 UUID bytes. The second takes 4 bytes (length, type and a 2-byte short UUID) plus
        // the packet, hence 22 + packet.length in all. Each length byte counts its type byte and
        // what follows, so the second one is 3 + packet.length.
        ByteBuffer record = ByteBuffer.allocate(22 + packet.length).order(ByteOrder.LITTLE_ENDIAN);
        // The least significant half goes first, and the little-endian buffer reverses each half,
        // giving the byte order UuidUtils.parseUuidFrom reads back.
        record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // The expanded UUID's top 32 bits hold the short value; the cast to short below keeps its
        // low 16 bits.
        long shortUuid = ShortUuid.expand(service).getMostSignificantBits() >>> 32;
        record.put((byte) (3 + packet.length)).put((byte) 0x16).putShort((short) shortUuid).put(packet);
        return record.array();
    }

    /** Company id 76, version byte 1: a peer that advertises only manufacturer data. */
    private static final byte[] MANUFACTURER_ONLY = {5, (byte) 0xFF, 76, 0, 1, 0};

    private BluetoothDevice device(int number) {
        // Each number gives its own device address, differing only in the last byte written as two
        // hex digits.
        return adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", number));
    }

    private void scan(BluetoothDevice device, byte[] record, int rssi) throws Exception {
        // scan cycles run on the clock: it moves on until the scanner is on
        Host.await("scan", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
        });
        // Every registered callback gets the same result, with the record parsed as the platform
        // would and a timestamp of 0.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
        }
    }

    /** The kit resolves the advertised ephemeral id over the relay; the peer answers with its info. */
    private void resolve(final RemotePeer remote, String info) throws Exception {
        // Waits for exactly one discover request, so resolve works only once per remote peer; a
        // second request would push the count past 1 and the wait would never be met.
        Host.await("discover request", () -> remote.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.DISCOVER_REQUEST) == 1);
        remote.sendDiscovery(DiscoveryMessageType.DISCOVER_RESPONSE, info.getBytes());
        // The recorder's entry is "discovered " followed by the peer id.
        Host.await("discovered", () -> recorder.has("discovered " + remote.id));
    }

    @Test
    public void peersAreResolvedTrackedAndLost() throws Exception {
        behind.startDiscovery(recorder, "mine".getBytes(), 8);
        RemotePeer first = remote();
        RemotePeer second = remote();
        // Both advertisements are scanned before either is resolved, so two discover requests are
        // pending at the same time.
        scan(device(1), advertisement(first), -60);
        scan(device(2), advertisement(second), -60);
        resolve(first, "first");
        resolve(second, "second");
        // Index 0 is the first peer because it was resolved before the second.
        assertArrayEquals("first".getBytes(), recorder.peers.get(0).getDiscoveryInfo());
        assertEquals(2, recorder.count("discovered"));

        // a peer seen over Bluetooth is tracked: its ping is answered
        first.sendDiscovery(DiscoveryMessageType.PING_REQUEST, null);
        Host.await("ping response", () -> first.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.PING_RESPONSE) == 1);

        // Ages every scanner peer record by 61 s, so the next expiry check is expected to drop
        // both peers.
        behind.age(61000, "bluetoothDiscovery", "scanner", "peers");
        // the expiry check runs every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.await("lost", () -> recorder.count("lost") == 2);
        // Besides the local lost report, the remote peer must receive a LOST message over the
        // relay.
        Host.await("lost message", () -> first.count(DiscoveryUnicastMessage.class, DiscoveryMessageType.LOST) == 1);
    }

    @Test
    public void ownAdvertisementStartsAndStops() throws Exception {
        behind.startDiscovery(recorder, null, 8);
        // Exactly one advertisement start is requested once discovery runs.
        Host.await("advertising", () -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 1);
        // The kit's own beacon packet is advertised as service data under the short form of the
        // node id, expanded back to a full UUID for the lookup.
        ParcelUuid dataUuid = new ParcelUuid(ShortUuid.expand(DiscoveryConfig.getToken().nodeId));
        assertArrayEquals(new BeaconPacket(DiscoveryConfig.getEphemeralId()).toBytes(),
                RecordingAdvertiser.advertised.getServiceData().get(dataUuid));
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        // Once the service is destroyed, no advertisement request remains.
        Host.await("stopped", () -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 0);
    }

    @Test
    public void proximityStrengthChangesOnlyWithRanging() throws Exception {
        behind.startDiscovery(recorder, null, 8);
        RemotePeer remote = remote();
        scan(device(1), advertisement(remote), -90);
        resolve(remote, "info");
        // A second reading while ranging is still off; it must produce no proximity event.
        scan(device(1), advertisement(remote), -40);
        Host.await("sighting", () -> true);
        assertEquals(0, recorder.count("proximity"));

        P2PKit.enableProximityRanging();
        // With ranging on, -90 lies below -80 and gives level 1, -85 stays in that band and
        // reports nothing, and -40 lies above -60 and gives 3, matching ProximityTracker's bands.
        scan(device(1), advertisement(remote), -90);
        scan(device(1), advertisement(remote), -85);
        scan(device(1), advertisement(remote), -40);
        Host.await("proximity", () -> recorder.has("proximity " + remote.id + " 3"));
        // the first reading sets the level, a reading in the same level changes nothing
        assertEquals("[proximity " + remote.id + " 1, proximity " + remote.id + " 3]",
                recorder.events.subList(recorder.events.size() - 2, recorder.events.size()).toString());
        // Exactly two proximity events in all, none from the readings taken before ranging was on.
        assertEquals(2, recorder.count("proximity"));
    }

    private static Intent bluetoothState(int state, int previous) {
        // Builds the adapter state broadcast with both the new and the previous state.
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
    }

    @Test
    public void scanningResumesAfterAStartThatFoundNoScanner() throws Exception {
        behind.startDiscovery(recorder, null, 8);
        Host.await("scanning", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // With Bluetooth off the kit must stop scanning, which shows as the scanner's callback
        // list emptying.
        behind.app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON));
        Host.await("scan stopped", () -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Bluetooth is back, but off again when the scan that its return asks for starts
        behind.app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF));
        // Disabled and without always-available scanning, the adapter offers no LE scanner, so the
        // restart asked for by the ON broadcast is expected to leave leScanner null.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        Host.await("start without scanner", () -> Behind.field(Behind.field(Behind.field(behind.discovery.get(),
                "bluetoothDiscovery"), "scanner"), "leScanner") == null);
        // Bluetooth comes back with no further broadcast; moving the clock in 100 ms steps must
        // still bring scanning back.
        shadowOf(adapter).setEnabled(true);
        Host.await("scanning again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
        });
    }

    @Test
    public void locationGrantedAfterTheStopStartsNothing() throws Exception {
        // locationPermissionGranted is static; it is forced to false so the kit, like the host,
        // starts this test without the permission.
        Behind.set(BleDiscoveryBase.class, "locationPermissionGranted", false);
        shadowOf(behind.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 8 | 64: Bluetooth LE waits for the location permission
        behind.startDiscovery(recorder, null, 72);
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        // The permission is granted only after the service is destroyed, so the next check runs
        // against a stopped service.
        shadowOf(behind.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the permission is looked at every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A surviving worker and no recorded exception show the late grant caused no failure.
        assertTrue(Host.workerSurvives());
        assertEquals(0, recorder.count("exception"));
    }

    @Test
    public void bluetoothDiscoveryStopsOnceAndWithoutLe() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        BeaconPacket packet = new BeaconPacket(new UniqueId());
        // Built directly, outside the kit, with an empty first callback.
        BluetoothDiscovery supported = new BluetoothDiscovery(() -> { }, null, behind.app, packet, handler);
        supported.stop();
        // A second stop on the same instance must not throw.
        supported.stop();
        shadowOf(behind.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the LE feature, stop must also return without throwing; the test asserts nothing
        // beyond that.
        new BluetoothDiscovery(() -> { }, null, behind.app, packet, handler).stop();
    }

    @Test
    public void cycleTimerStoppedAndStartedAtOnceRunsOneCycle() {
        HandlerCycleTimer timer = new HandlerCycleTimer(2000, 8000, new Handler(Looper.getMainLooper()));
        final List<String> phases = new ArrayList<>();
        timer.addListener(new CycleTimer.TimerListener() {
            @Override public void onActivated() { phases.add("on"); }
            @Override public void onDeactivated() { phases.add("off"); }
        });
        // start, stop and start again at once give on, off, on. The 10 s idle then adds one off
        // and one on, and the final stop adds the last off: six phases. A callback left over from
        // the first start would add more.
        timer.start();
        timer.stop();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        timer.stop();
        assertEquals("[on, off, on, off, on, off]", phases.toString());
    }

    private boolean cycleAlarmScheduled() {
        AlarmManager alarms = (AlarmManager) behind.app.getSystemService(Context.ALARM_SERVICE);
        // Looks for any scheduled alarm whose PendingIntent carries an action with the kit's cycle
        // prefix; alarms without an action are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action != null && action.startsWith("P2PKIT_INTERNAL.ACTION_CYCLE_")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lowPowerRunsTheAlarmCycleTimer() throws Exception {
        behind.startDiscovery(recorder, null, DiscoveryPowerMode.LOW_POWER, 8);
        // In low power the alarm is already scheduled right after start.
        assertTrue(cycleAlarmScheduled());
        assertEquals(DiscoveryPowerMode.LOW_POWER, P2PKit.getDiscoveryPowerMode());

        P2PKit.setDiscoveryPowerMode(DiscoveryPowerMode.HIGH_PERFORMANCE);
        // Switching to high performance must remove the alarm, and switching back must schedule it
        // again, while the reported mode follows each switch.
        Host.await("handler cycle", () -> !cycleAlarmScheduled());
        P2PKit.setDiscoveryPowerMode(DiscoveryPowerMode.LOW_POWER);
        Host.await("alarm cycle", this::cycleAlarmScheduled);
        assertEquals(DiscoveryPowerMode.LOW_POWER, P2PKit.getDiscoveryPowerMode());
    }

    /** Runs scan cycles until the kit connects to the device's GATT server. */
    private BluetoothGatt awaitGatt(final BluetoothDevice device, final int connections) throws Exception {
        Host.await("gatt connection", () -> {
            // Each poll moves the clock one second, letting scan cycles run until the device has
            // the expected number of GATT objects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(device).getBluetoothGatts().size() == connections;
        });
        // The newest connection is the last one in the list.
        return shadowOf(device).getBluetoothGatts().get(connections - 1);
    }

    @Test
    public void manufacturerDataPeerIsReadOverGatt() throws Exception {
        behind.startDiscovery(recorder, null, 8);
        RemotePeer remote = remote();
        BluetoothDevice device = device(7);
        // Only manufacturer data, with no service data, so the test expects the kit to fetch the
        // packet over GATT.
        scan(device, MANUFACTURER_ONLY, -60);
        BluetoothGatt gatt = awaitGatt(device, 1);
        BluetoothGattCallback kit = shadowOf(gatt).getGattCallback();

        // The service carries the node id as its UUID and holds the readable characteristic the
        // kit looks up.
        BluetoothGattService service = new BluetoothGattService(DiscoveryConfig.getToken().nodeId,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattDiscoverer.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The kit's callback is driven by hand in stack order: connected, services discovered,
        // characteristic read. The idles in between let the kit's posted steps run.
        kit.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        gatt.discoverServices();
        kit.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The characteristic holds the remote's beacon packet, whose ephemeral id the kit then
        // resolves over the relay.
        characteristic.setValue(new BeaconPacket(remote.ephemeralId).toBytes());
        kit.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        resolve(remote, "read over gatt");

        // the scan restarts 2 s after the read; a stop before that leaves nothing to restart
        P2PKit.stopDiscovery();
        behind.destroyDiscoveryWhenUnbound();
        // 3 s goes past the 2 s restart point after the service is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Host.workerSurvives());
        assertEquals(0, recorder.count("exception"));
    }

    @Test
    public void gattReadFailingThreeTimesIgnoresTheAddress() throws Exception {
        behind.startDiscovery(recorder, null, 8);
        BluetoothDevice device = device(9);
        scan(device, MANUFACTURER_ONLY, -60);
        // Each forced failure is expected to trigger a new attempt, which shows as one more GATT
        // object; three failures are forced.
        for (int attempt = 1; attempt <= 3; attempt++) {
            BluetoothGatt gatt = awaitGatt(device, attempt);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
        // A fresh sighting of the same address after the three failures.
        scan(device, MANUFACTURER_ONLY, -60);
        // 30 steps of one second each, with short sleeps for the kit's other threads; another
        // attempt would show as a fourth GATT object.
        for (int cycle = 0; cycle < 30; cycle++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(5);
        }
        // Still three attempts, and no peer discovered: the address is ignored after three failed
        // reads.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        assertTrue(recorder.count("discovered") == 0);
    }
}
