/*
 * Runs Bluetooth Low Energy discovery of app peers by combining a cycling scanner, a GATT reader
 * and two peer lists. Scan results that advertise the app service UUID are parsed at once into
 * confirmed peers, which are reported through the DiscoveryListener. Devices that show only
 * manufacturer data under id 76 go into a cache of candidates. When the scanner activates,
 * tryConnect may stop it and open a GattDiscoverer to the best candidate; the result callbacks
 * parse the packet, clear the connection and resume scanning. A self-rescheduling 5-second timer
 * expires confirmed peers and stale proximity, power mode changes swap the scanner, and subclasses
 * supply startScanning and stopScanning.
 */
package ch.solrerix.p2pkit.internal.discovery.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager2;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.BeaconPacket;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.DiscoveryListener;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.AdvertisingData;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.BluetoothDiscovery;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.PeerList;
import ch.solrerix.p2pkit.internal.discovery.bluetooth.scan.ProximityTracker;
import ch.solrerix.p2pkit.internal.util.DelayedRunnable;
import ch.solrerix.p2pkit.internal.util.InternalDiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.util.ShortUuid;
import ch.solrerix.p2pkit.internal.util.UniqueId;
import ch.solrerix.p2pkit.internal.util.timer.AlarmCycleTimer;
import ch.solrerix.p2pkit.internal.util.timer.CycleTimer;
import ch.solrerix.p2pkit.internal.util.timer.HandlerCycleTimer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as its own scanner, GATT and power-mode listener; being removed from the scanner while a
 * GATT read is open is what keeps an activation from starting a second one.
 */
public abstract class BleDiscoveryBase implements DiscoveryConfig.PowerModeListener, GattDiscoverer.GattDiscoveryListener, CycleTimer.TimerListener {

    private static final String TAG = BleDiscoveryBase.class.getSimpleName();

    /**
     * Static, so shared by all instances; once a check finds permission it stays true for the
     * process and later calls skip the check.
     */
    private static boolean locationPermissionGranted = false;

    private final Context context;
    private final ProximityTracker proximityTracker;
    private final DiscoveryListener callback;
    private final Handler handler;
    private final BluetoothDiscovery bluetoothAdapterHelper;
    /**
     * Holds one entry, the token's node id under "APP_SERVICE_UUID"; onScanResult reads it by that
     * key and its values are handed to each GattDiscoverer.
     */
    private final Map<String, UUID> serviceUuids = new HashMap<>();
    /**
     * Confirmed peers whose packet has been parsed; only these are reported found, updated and
     * lost to the callback, and each is matched by any address it has used.
     */
    private final List<Peer> peers = new LinkedList<>();
    /**
     * Addresses that sent a bad packet or failed GATT reads; only the manufacturer-data branch of
     * onScanResult consults it, and the same address may be added more than once.
     */
    private final List<String> ignoredAddresses = new LinkedList<>();
    /**
     * Candidate devices seen only through manufacturer data, kept until a GATT read resolves them
     * or onDeactivated prunes them after peerTimeout.
     */
    private final PeerList peerCache;

    private DelayedRunnable timer;
    public CycleTimer scanner;
    /**
     * Set only while a GATT read is pending; the three result callbacks act only while it is
     * non-null, so nulling it makes a late result be ignored.
     */
    public GattDiscoverer connection;

    /**
     * tryConnect does nothing while this is false; this class only reads it.
     */
    public boolean running = false;
    private boolean restartTimer = true;

    /**
     * Counts scan rounds since the last connection attempt; tryConnect uses it to gate connecting.
     */
    public int failedAttempts = 0;

    /**
     * Ages out the candidate cache only: 120000 ms in low power, 20000 ms otherwise, fixed at
     * construction. Confirmed peers use the power mode interval instead.
     */
    private long peerTimeout;

    BleDiscoveryBase(Context context, ProximityTracker proximityTracker, DiscoveryListener callback, Handler handler) {
        this.context = context;
        this.proximityTracker = proximityTracker;
        this.callback = callback;
        this.handler = handler;

        bluetoothAdapterHelper = new BluetoothDiscovery(context, handler);
        peerCache = new PeerList();

        // The scanner matches the current power mode and this instance registers for its activate
        // and deactivate callbacks; onPowerModeChanged repeats this when the mode changes.
        scanner = createScanner(DiscoveryConfig.getPowerMode());
        scanner.addListener(this);

        if (InternalDiscoveryPowerMode.LOW_POWER.equals(DiscoveryConfig.getPowerMode())) {
            peerTimeout = 1000 * 120;
        } else {
            peerTimeout = 1000 * 20;
        }
        DiscoveryConfig.addPowerModeListener(this);

        // Registered under the key that onScanResult relies on to recognise app advertisements.
        serviceUuids.put("APP_SERVICE_UUID", DiscoveryConfig.getToken().nodeId);

        // Starts the 5-second maintenance loop, which keeps rescheduling itself until shutdown
        // clears restartTimer.
        startTimer();
    }

    /**
     * Returns true at once below Android M or once an earlier call found permission; otherwise
     * either coarse or fine location is enough. A denial is not cached, so later calls check
     * again.
     */
    public static boolean checkLocationPermission(Context ctx) {
        if (!locationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean coarseLocationPermission = ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            boolean fineLocationPermission = ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            locationPermissionGranted = coarseLocationPermission | fineLocationPermission;
            return locationPermissionGranted;
        } else {
            //Already granted, or not needed below Marshmallow
            return true;
        }
    }

    /**
     * Clearing restartTimer stops a timer run that is already due from rescheduling itself, in
     * addition to cancelling the pending one.
     */
    public final synchronized void shutdown() {
        cancelConnection();
        stopScanning();
        restartTimer = false;
        if (bluetoothAdapterHelper != null) {
            bluetoothAdapterHelper.close();
        }
        if (timer != null && !timer.isCancelled()) {
            timer.cancel();
            timer = null;
        }
        if (scanner != null) {
            scanner.removeListener(this);
            scanner.release();
            // Nulling the scanner lets the delayed restart posted by scheduleNextScan see the
            // shutdown and skip starting it.
            scanner = null;
        }
        DiscoveryConfig.removePowerModeListener(this);
    }

    abstract void startScanning();

    abstract void stopScanning();

    @Override
    public final void onActivated() {
        tryConnect();
    }

    @Override
    public final void onDeactivated() {
        stopScanning();
        //drop cached peers that were not seen within the timeout
        Iterator<Peer> iterator = peerCache.peers.iterator();
        while (iterator.hasNext()) {
            Peer peer = iterator.next();
            if (System.currentTimeMillis() - peer.lastSeen > peerTimeout) {
                iterator.remove();
            }
        }
    }

    @Override
    public final void onPowerModeChanged() {
        if (connection != null) {
            cancelConnection();
        }
        failedAttempts = 0;
        scanner.stop();
        scanner.removeListener(this);
        scanner.release();
        scanner = createScanner(DiscoveryConfig.getPowerMode());
        scanner.addListener(this);
        scanner.start();
    }

    private synchronized void tryConnect() {
        if (running) {
            boolean tryConnect = false;
            // An empty cache never connects, so each activation then scans and failedAttempts
            // keeps growing.
            if (peerCache.getPeerCount() > 0) {
                //peers with a strong signal weigh more
                int nearbyCount = 0;
                for (Peer peer : peerCache.peers) {
                    if (proximityTracker.getRssi(peer.uuid) > -50) {
                        nearbyCount++;
                    }
                }
                // peerScore is 5 per cached peer plus 25 per peer above -50 dBm, clamped to
                // 0..100; failedAttemptsScore is 100 with no failed rounds and 0 from one on.
                // Since peerScore never exceeds 100, the first activation after a reset always
                // scans. Example: 2 cached, 1 nearby gives 10+25=35; 35>100 fails, then 35>0
                // connects next time.
                int peerScore = Math.max(Math.min(5 * peerCache.getPeerCount() + 25 * nearbyCount, 100), 0);
                int failedAttemptsScore = Math.max(Math.min(100 - 100 * failedAttempts, 100), 0);
                tryConnect = peerScore > failedAttemptsScore;
            }

            if (tryConnect) {
                failedAttempts = 0;
                // The proximity tracker decides which cached candidate is best.
                Peer peer = peerCache.getBestPeer(proximityTracker);
                connection = new GattDiscoverer(peer, context, this, serviceUuids.values(), handler);
                connection.connect();
                // The scanner stops and loses this listener so no activation can start a second
                // GATT read; scheduleNextScan re-adds both.
                scanner.removeListener(this);
                scanner.stop();
            } else {
                // A scan round counts as a failed attempt, which drops failedAttemptsScore to 0
                // for the next activation.
                failedAttempts++;
                startScanning();
            }
        }
    }

    /**
     * Marks the GattDiscoverer finished and forgets it; any result it still delivers finds
     * connection null and is ignored.
     */
    public final void cancelConnection() {
        if (connection != null) {
            connection.finished = true;
            connection = null;
        }
    }

    private void startTimer() {
        // Each run schedules a fresh DelayedRunnable 5000 ms later, so the loop repeats on the
        // handler until restartTimer is false.
        timer = new DelayedRunnable(handler) {

            @Override
            protected final void execute() {
                if (restartTimer) {
                    // Confirmed peers unseen for longer than the power mode interval are reported
                    // lost.
                    removeExpiredPeers(DiscoveryConfig.getPowerModeInterval());
                    if (DiscoveryConfig.isProximityRangingEnabled()) {
                        expireStaleProximity();
                    }
                    startTimer();
                }
            }
        };
        timer.schedule(5000);
    }

    /**
     * Low power uses an alarm-driven cycle; other modes use a handler cycle built with 2000 and
     * 8000 ms.
     */
    private CycleTimer createScanner(InternalDiscoveryPowerMode powerMode) {
        if (InternalDiscoveryPowerMode.LOW_POWER.equals(powerMode)) {
            return new AlarmCycleTimer(handler, context);
        }

        return new HandlerCycleTimer(2000, 8000, handler);
    }

    @Override
    public final void onDeviceDiscovered(@NonNull Peer peer, byte[] service_data) {
        if (connection != null) {
            connection = null;
            peerCache.removePeer(peer);
            BeaconPacket packet = null;
            try {
                packet = new BeaconPacket(service_data);
            } catch (Exception e) {
                ignoreAddress(peer.device.getAddress());
            }
            if (packet != null) {
                handleParsedPacket(peer.device, proximityTracker.getRssi(peer.uuid), packet);
            }
            // Scanning resumes whether or not the packet parsed.
            scheduleNextScan();
        }
    }

    @Override
    public final void onDiscoveryFailed(@NonNull Peer peer) {
        if (connection != null) {
            connection = null;
            peer.failures++;
            if (peer.failures >= 3) {
                peerCache.removePeer(peer);
                ignoreAddress(peer.device.getAddress());
            }
            scheduleNextScan();
        }
    }

    @Override
    public final void onDeviceNotFound(@NonNull Peer peer) {
        if (connection != null) {
            connection = null;
            peerCache.removePeer(peer);
            ignoreAddress(peer.device.getAddress());
            scheduleNextScan();
        }
    }

    private void scheduleNextScan() {
        // Re-adds the listener that tryConnect removed, so activations reach tryConnect again.
        scanner.addListener(this);
        if (InternalDiscoveryPowerMode.LOW_POWER.equals(DiscoveryConfig.getPowerMode())) {
            scanner.start();
        } else {
            // Outside low power, the scanner restarts 2000 ms after the GATT result, unless
            // shutdown has dropped it by then. In low power it restarts at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanner != null) {
                        scanner.start();
                    }
                }
            }, 2000);
        }
    }

    final synchronized void onScanResult(BluetoothDevice device, int rssi, String legacyPacket, Map<ParcelUuid, byte[]> serviceData, List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData) {
        boolean parseOldPacket = false;

        // The token's node id is matched as stored here, while service data is looked up under its
        // expanded form in getAppServiceData.
        boolean containsAppServiceUuid = serviceUuids != null && !serviceUuids.isEmpty()
                && serviceUuids.contains(new ParcelUuid(this.serviceUuids.get("APP_SERVICE_UUID")));
        if (containsAppServiceUuid) {
            //parse packet from service data and update the user peer
            Peer peer = findPeer(device.getAddress());
            if (peer == null) {
                BeaconPacket packet;
                if (hasAppServiceData(serviceData)) {
                    // Service data is preferred over the legacy string packet; a packet that fails
                    // to parse is dropped without ignoring the address.
                    packet = parseServiceDataPacket(null, device, serviceData);
                } else {
                    packet = parseStringPacket(null, device, legacyPacket);
                }
                if (packet != null) {
                    handleParsedPacket(device, rssi, packet);
                }
            } else {
                peer.lastSeen = System.currentTimeMillis();
                updateProximity(peer.uuid, rssi);
                // Known peers are re-parsed at most every 5000 ms; a new ephemeral id is reported
                // as a fresh discovery under the same local uuid.
                if ((System.currentTimeMillis() - peer.lastParsed > 5000)) {
                    BeaconPacket packet = null;
                    if (hasAppServiceData(serviceData)) {
                        packet = parseServiceDataPacket(peer, device, serviceData);
                    } else {
                        packet = parseStringPacket(peer, device, legacyPacket);
                    }
                    if (packet != null) {
                        boolean newEphemeralUid = !packet.ephemeralId.equals(peer.ephemeralId);
                        peer.ephemeralId = packet.ephemeralId;
                        if (newEphemeralUid) {
                            notifyPeerDiscovered(peer);
                        }
                    }
                }
            }
        } else {
            String address = device.getAddress();

            // Ignored addresses are skipped here, so a banned device never re-enters the candidate
            // cache.
            if (!ignoredAddresses.contains(address)) {
                //manufacturer specific data under company id 76 starting with version 1
                if (manufacturerSpecificData != null && manufacturerSpecificData.get(76) != null) {
                    byte[] data = manufacturerSpecificData.get(76);
                    if (data.length > 0 && data[0] == 1) {
                        Peer peer = findPeer(device.getAddress());
                        if (peer != null) {
                            peer.lastSeen = System.currentTimeMillis();
                            updateProximity(peer.uuid, rssi);
                        } else {
                            // A device not yet confirmed needs a GATT read to get its packet, so
                            // it is queued as a candidate.
                            parseOldPacket = true;
                        }
                    }
                }
            }
        }
        if (parseOldPacket) {
            // An existing candidate is reused, keeping its uuid and failure count; otherwise a new
            // one with no ephemeral id is made.
            Peer peer = peerCache.findPeer(device.getAddress());
            if (peer == null) {
                peer = new Peer(null, device);
            }
            peer.lastSeen = System.currentTimeMillis();
            // Candidates get an RSSI sample without a callback, since they are not reported yet.
            recordProximity(peer.uuid, rssi);
            //replace the cached entry for this address
            Peer cachedPeer = peerCache.findPeer(peer.device.getAddress());
            if (cachedPeer != null) {
                peerCache.peers.remove(cachedPeer);
            }
            peerCache.peers.add(peer);
        }
    }

    /**
     * Only version 0 packets are accepted. A matching ephemeral id among confirmed peers means a
     * known peer seen under a new address; otherwise a new confirmed peer is created, replacing
     * any candidate at the same address.
     */
    private void handleParsedPacket(BluetoothDevice device, int rssi, BeaconPacket packet) {
        if (packet.version == 0) {
            //notify for new devices
            Peer peer = null;
            if (packet.ephemeralId != null) {
                for (Peer p : peers) {
                    if (packet.ephemeralId.equals(p.ephemeralId)) {
                        peer = p;
                        break;
                    }
                }
            }

            if (peer == null) {
                peer = peerCache.findPeer(device.getAddress());
                if (peer != null) {
                    // A GATT read still open to this device is marked finished, since its
                    // advertisement already confirmed it.
                    if (connection != null && connection.bluetoothDevice.equals(device)) {
                        connection.finished = true;
                    }
                    peerCache.removePeer(peer);
                }
                // The uuid reported to the callback is random and local to this Peer, not taken
                // from the packet.
                peer = new Peer(packet.ephemeralId, device);
                peers.add(peer);
                //discovered a new device
                recordProximity(peer.uuid, rssi);
                notifyPeerDiscovered(peer);
            } else {
                //update the currently known device and update proximity
                peer.lastSeen = System.currentTimeMillis();
                // Recording the address lets findPeer match later scan results from it.
                peer.addresses.add(device.getAddress());
                peer.device = device;
                updateProximity(peer.uuid, rssi);
            }
        } else {
            //not a correct packet
            ignoreAddress(device.getAddress());
        }
    }

    /**
     * Returns null when there is no app service data or it does not parse; a given peer's
     * lastParsed is stamped either way, so the 5-second throttle still applies.
     */
    private static BeaconPacket parseServiceDataPacket(Peer peer, BluetoothDevice device, Map<ParcelUuid, byte[]> serviceData) {
        BeaconPacket packet = null;
        byte[] appServiceData = getAppServiceData(serviceData);
        if (appServiceData != null) {
            try {
                packet = new BeaconPacket(appServiceData);
            } catch (Exception e) {
                // not a discovery packet: none is returned
            }
        }
        if (peer != null) {
            peer.lastParsed = System.currentTimeMillis();
        }
        return packet;
    }

    /**
     * Same contract as parseServiceDataPacket, reading the legacy string instead; a null string
     * gives null.
     */
    private static BeaconPacket parseStringPacket(Peer peer, BluetoothDevice device, String legacyPacket) {
        BeaconPacket packet = null;
        if (legacyPacket != null) {
            try {
                packet = new BeaconPacket(legacyPacket);
            } catch (Exception e) {
                // not a discovery packet: none is returned
            }
        }
        if (peer != null) {
            peer.lastParsed = System.currentTimeMillis();
        }
        return packet;
    }

    private static boolean hasAppServiceData(Map<ParcelUuid, byte[]> serviceData) {
        byte[] data = getAppServiceData(serviceData);
        if (data != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches confirmed peers only; candidates are found through peerCache.findPeer.
     */
    private Peer findPeer(String address) {
        Peer foundPeer = null;
        for (Peer peer : peers) {
            if (peer.hasAddress(address)) {
                foundPeer = peer;
                break;
            }
        }
        return foundPeer;
    }

    /**
     * Proximity is attached only when ranging is enabled, taken from the tracker's current value.
     */
    private void notifyPeerDiscovered(Peer peer) {
        if (callback == null) {
            return;
        }

        AdvertisingData advertisingData = new AdvertisingData();
        advertisingData.ephemeralId = peer.ephemeralId;
        advertisingData.setPrimaryUuid(peer.uuid);

        if (DiscoveryConfig.isProximityRangingEnabled()) {
            int proximity = proximityTracker.getProximity(peer.uuid);
            advertisingData.proximity = proximity;
            advertisingData.hasProximity = true;
        }

        callback.onPeerFound(DiscoveryManager2.Technology.BLE, peer.uuid, advertisingData);
    }

    private void notifyProximityUpdate(UUID uuid, int proximity) {
        if (callback == null) {
            return;
        }

        callback.onPeerRssi(DiscoveryManager2.Technology.BLE, uuid, proximity);
    }

    /**
     * This notifies only when the tracker reports a change. Without a callback or before
     * proximity ranging is enabled, nothing is recorded either.
     */
    private void updateProximity(UUID uuid, int rssi) {
        if (callback == null) {
            return;
        }

        if (DiscoveryConfig.isProximityRangingEnabled()) {
            // updateRssi reports whether the proximity changed, so repeated samples at the same
            // level stay silent.
            boolean proximityChanged = proximityTracker.updateRssi(uuid, rssi);
            if (proximityChanged) {
                notifyProximityUpdate(uuid, proximityTracker.getProximity(uuid));
            }
        }
    }

    /**
     * This records without notifying. It still requires proximity ranging to be enabled.
     */
    private void recordProximity(UUID uuid, int rssi) {
        if (DiscoveryConfig.isProximityRangingEnabled()) {
            proximityTracker.updateRssi(uuid, rssi);
        }
    }

    /**
     * Drops each expired peer's tracker state before reporting it lost. Example: with a 10000 ms
     * timeout, a peer last seen 12000 ms ago is lost on the next 5-second tick.
     */
    private synchronized void removeExpiredPeers(long timeout) {
        Iterator<Peer> iterator = peers.iterator();
        while (iterator.hasNext()) {
            Peer peer = iterator.next();
            if ((System.currentTimeMillis() - peer.lastSeen) > timeout) {
                proximityTracker.remove(peer.uuid);
                if (callback != null) {
                    callback.onPeerLost(DiscoveryManager2.Technology.BLE, peer.uuid);
                }
                iterator.remove();
            }
        }
    }

    /**
     * An entry older than 30000 ms is removed and the tracker's value after removal is sent. A
     * missing entry counts as lastUpdate 0, so such a peer is treated as stale on every tick.
     */
    private synchronized void expireStaleProximity() {
        for (Peer peer : peers) {
            long now = System.currentTimeMillis();
            ProximityTracker.Entry entry = proximityTracker.entries.get(peer.uuid);
            long delta = now - (entry == null ? 0L : entry.lastUpdate);
            if (delta > 30000) {
                proximityTracker.remove(peer.uuid);
                notifyProximityUpdate(peer.uuid, proximityTracker.getProximity(peer.uuid));
            }
        }
    }

    private static byte[] getAppServiceData(Map<ParcelUuid, byte[]> serviceData) {
        // serviceData must not be null.
        // The token holds a short UUID. Service data keys are full 128-bit UUIDs, so it is
        // expanded before the lookup.
        UUID appServiceUuid = ShortUuid.expand(DiscoveryConfig.getToken().nodeId);
        byte[] data = serviceData.get(new ParcelUuid(appServiceUuid));
        if (data != null) {
            return data;
        }
        return null;
    }

    /**
     * Duplicates are kept, and this class never removes entries.
     */
    private void ignoreAddress(String address) {
        ignoredAddresses.add(address);
    }

    /**
     * Local identity of a device: uuid is random per instance and stays fixed while device and
     * addresses follow its changing addresses.
     */
    public final class Peer {

        public final UUID uuid;
        public BluetoothDevice device;
        public long lastSeen;
        /**
         * Counted by onDiscoveryFailed; the third failure removes the candidate.
         */
        public int failures = 0;
        final Set<String> addresses = new HashSet<>();
        UniqueId ephemeralId;
        long lastParsed;

        Peer(UniqueId ephemeralId, BluetoothDevice device) {
            uuid = UUID.randomUUID();

            this.ephemeralId = ephemeralId;
            lastSeen = System.currentTimeMillis();
            // Starting lastParsed now delays the first re-parse in onScanResult by 5000 ms.
            lastParsed = System.currentTimeMillis();
            addresses.add(device.getAddress());
            this.device = device;
        }

        public final boolean hasAddress(String address) {
            return addresses.contains(address);
        }
    }

    /**
     * Disables the adapter only when no profile device is connected, it is enabled and
     * enableRequested is clear; setting the flag first stops repeat disable calls while it stays
     * set.
     */
    final synchronized void disableAdapterIfUnused() {
        if (!bluetoothAdapterHelper.profileListener.hasConnectedDevices() && bluetoothAdapterHelper.adapter.isEnabled() && !bluetoothAdapterHelper.enableRequested) {
            bluetoothAdapterHelper.enableRequested = true;
            bluetoothAdapterHelper.adapter.disable();
        }
    }
}
