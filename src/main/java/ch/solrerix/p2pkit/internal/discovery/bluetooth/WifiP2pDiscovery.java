/*
 * Advertises this app over Wi-Fi Direct by rewriting the device's own Wi-Fi Direct name into a
 * Base64 string (a 'W' marker byte followed by serialized discovery packets), and finds peers by
 * decoding the names of nearby devices and looking for a packet with the same app id. The
 * constructor registers receivers for Wi-Fi state, P2P peer and own-device changes, and
 * backup-name broadcasts, all of which repost their work to the shared handler. This object is the
 * power-mode cycle timer's listener: onActivated starts a peer-discovery round and onDeactivated
 * ends it. Peer lists flow through peerListListener into the peers set and out to
 * discoveryListener, while a 5-second refresh loop reports peers not seen within the power-mode
 * interval as lost. Calls go construct, then start (only once Wi-Fi is on), then stop; after stop,
 * enableDiscovery and disableDiscovery do nothing.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import ch.solrerix.p2pkit.DiscoveryConfig;
import ch.solrerix.p2pkit.discovery.DiscoveryListenerInternal;
import ch.solrerix.p2pkit.internal.discovery.DiscoveryManager2;
import ch.solrerix.p2pkit.internal.discovery.bluetooth2.AdvertisingData;
import ch.solrerix.p2pkit.internal.discovery.packet.DiscoveryPacket;
import ch.solrerix.p2pkit.internal.util.DelayedRunnable;
import ch.solrerix.p2pkit.internal.util.InternalDiscoveryPowerMode;
import ch.solrerix.p2pkit.internal.util.UniqueId;
import ch.solrerix.p2pkit.internal.util.timer.AlarmCycleTimer;
import ch.solrerix.p2pkit.internal.util.timer.CycleTimer;
import ch.solrerix.p2pkit.internal.util.timer.HandlerCycleTimer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Serves as both the power-mode listener, rebuilding its scheduler when the mode changes, and the
 * cycle-timer listener that turns discovery rounds on and off.
 */
public class WifiP2pDiscovery extends DiscoveryBase implements DiscoveryConfig.PowerModeListener, CycleTimer.TimerListener {
    static final String TAG = WifiP2pDiscovery.class.getSimpleName();

    /**
     * Period of the reaping loop only; how long a peer may stay unseen comes from
     * DiscoveryConfig.getPowerModeInterval().
     */
    private static final long PEER_REFRESH_INTERVAL = 5 * 1000L;

    public final Context context;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private WifiP2pManager.PeerListListener peerListListener;
    private BroadcastReceiver wifiStateReceiver;
    public BroadcastReceiver peersChangedReceiver;
    private BroadcastReceiver extraReceiver1, extraReceiver2, extraReceiver3, extraReceiver4;
    private BroadcastReceiver backupNameReceiver;
    private CycleTimer powerScheduler;
    /**
     * Tracks the Wi-Fi radio as reported by WifiManager and the state receiver; start() and stop()
     * only touch the P2P manager while this is true.
     */
    private boolean wifiEnabled = false;
    /**
     * Set only by unregisterReceivers; once true, enableDiscovery and disableDiscovery return at
     * once, so a stopped instance cannot be revived.
     */
    private boolean stopped = false;
    /**
     * Peer-list results are dropped while this is false; it is set in onActivated and cleared by
     * stopPeerDiscovery or by a failed discovery request.
     */
    boolean discovering = false;
    private DelayedRunnable peerRequestTask;
    private DelayedRunnable refreshTask;
    private DelayedRunnable flushTask;
    /**
     * Both sets are synchronized wrappers, so any iteration must hold the set's own lock, as the
     * refresh loop and the lookup methods do.
     */
    private final Set<Peer> peers = Collections.synchronizedSet(new HashSet<Peer>());
    /**
     * Addresses already handled in the current discovery round; cleared in onDeactivated, so each
     * device is examined at most once per round.
     */
    private final Set<String> seenAddresses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Our packet, tagged with the token's shortId; that shortId is the app id used to find, keep
     * or remove our packet in any device name.
     */
    private final DiscoveryPacket ownAdvertisement;
    private final DiscoveryListener discoveryListener;
    /**
     * Name most recently passed to setDeviceName; own-device change events are compared with it to
     * recognise echoes of our own renames and truncation by the system.
     */
    private String lastSetDeviceName;
    /**
     * Static, so it is shared by every instance; holds the last observed own name without the
     * "[Phone] " prefix and is what a pending restore reapplies.
     */
    private static String ownDeviceName;
    /**
     * Set only by setOwnNameLost; once true, enableDiscovery refuses to run and getStatus reports
     * discovery as suspended for the rest of this object's life.
     */
    private boolean ownNameLost = false;
    final Handler handler;
    private WifiManager wifiManager;
    /**
     * Found by reflection in the constructor; when null, onActivated uses the public discoverPeers
     * instead.
     */
    private Method discoverPeersWithFlushMethod;
    private int discoverFlushMode;
    /**
     * Cleared by stop(); the refresh loop checks it on each run and stops rescheduling itself.
     */
    private boolean running = true;
    /**
     * Static cache filled by supportsWifiDirect; a null value makes setDeviceName a no-op and
     * makes the whole class report Wi-Fi Direct as unsupported.
     */
    private static Method setDeviceNameMethod;

    /**
     * A peer seen over Wi-Fi Direct
     */
    private final class Peer {
        /**
         * The id reported to the listener; it stays with this Peer object when the ephemeral id or
         * the address changes, so the listener sees one stable peer.
         */
        final UUID id = UUID.randomUUID();
        UniqueId ephemeralId;
        long lastSeen;
        String address;

        private Peer(UniqueId ephemeralId, String address) {
            this.ephemeralId = ephemeralId;
            // Starts at creation time; the refresh loop compares it with the power-mode interval.
            this.lastSeen = System.currentTimeMillis();
            this.address = address;
        }
    }

    /**
     * Returns true only if the reflective setDeviceName lookup succeeds and the device has the
     * Wi-Fi Direct feature; a failed lookup leaves the cache null, so the lookup is tried again on
     * the next call.
     */
    public static boolean supportsWifiDirect(Context context) {
        if (setDeviceNameMethod == null) {
            try {
                setDeviceNameMethod = WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                setDeviceNameMethod.setAccessible(true);
            } catch (Exception e) {
                // can't set device name via wifi api
                setDeviceNameMethod = null;
            }
        }
        final boolean supportsSetDeviceName = setDeviceNameMethod != null;
        return supportsSetDeviceName && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    /**
     * Starts true and is cleared the first time our own name carries no marker while a backup name
     * is stored; until then, every marked own-name event re-sends the stored backup name.
     */
    private boolean backupBroadcastPending = true;

    /**
     * Without Wi-Fi Direct support nothing below runs: no receivers, scheduler or refresh loop are
     * created, and getStatus reports the feature as unsupported.
     */
    public WifiP2pDiscovery(Context context, DiscoveryListener discoveryListener, Callback listener, BeaconPacket ownBeaconPkt, Handler handler) {
        super(listener);
        this.context = context;
        this.discoveryListener = discoveryListener;
        this.ownAdvertisement = new DiscoveryPacket(ownBeaconPkt, DiscoveryConfig.getToken().shortId);
        this.handler = handler;
        if (supportsWifiDirect(context)) {
            // Fetch the hidden discover peers with flush mode and method, if available
            try {
                // Field.getInt ignores its object argument for a static field, so reading the
                // constant works while p2pManager is still null.
                final Field discoverPeersWithFlushField = WifiP2pManager.class.getField("DISCOVER_PEERS_WITH_FLUSH");
                discoverPeersWithFlushField.setAccessible(true);
                discoverFlushMode = discoverPeersWithFlushField.getInt(p2pManager);
                discoverPeersWithFlushMethod = WifiP2pManager.class.getMethod("discoverPeersWithFlush", WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class);
                discoverPeersWithFlushMethod.setAccessible(true);
            } catch (Exception e) {
                // Any reflection failure only clears the method; discoverFlushMode is read nowhere
                // else, so a leftover value has no effect.
                this.discoverPeersWithFlushMethod = null;
            }
            // handles the list of peers found by the discovery
            peerListListener = new WifiP2pManager.PeerListListener() {
                @Override
                public synchronized void onPeersAvailable(final WifiP2pDeviceList list) {
                    // the list is processed on the handler thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!discovering) {
                                return;
                            }
                            // Every listed device is recorded in seenAddresses at the end, even
                            // without a marker, so devices without an advertisement are skipped
                            // for the rest of the round.
                            for (WifiP2pDevice dev : list.getDeviceList()) {
                                if (seenAddresses.contains(dev.deviceAddress)) {
                                    continue;
                                }
                                // Names that are not valid Base64 decode to null, so hasMarker
                                // rejects them and the device is only recorded as seen.
                                final byte[] devNameData = decodeName(dev.deviceName.replace("[Phone] ", ""));
                                if ((hasMarker(devNameData))) {
                                    // A known address is matched first; a packet without our app
                                    // id leaves the peer untouched, so it will age out in the
                                    // refresh loop.
                                    final Peer existingPeer = findPeerByAddress(dev.deviceAddress);
                                    if (existingPeer != null) {
                                        // we know this device
                                        final DiscoveryPacket packet = findPacketByAppId(parsePackets(devNameData), DiscoveryConfig.getToken().shortId);
                                        if (packet != null) {
                                            existingPeer.lastSeen = System.currentTimeMillis();
                                            // Same address with a new ephemeral id: the existing
                                            // Peer keeps its UUID and is reported as found again
                                            // with the new id.
                                            if (!existingPeer.ephemeralId.equals(packet.payload.ephemeralId)) {
                                                // Ephemid has changed, this is a new peer
                                                existingPeer.ephemeralId = packet.payload.ephemeralId;
                                                notifyPeerFound(existingPeer);
                                            }

                                        }
                                    } else {
                                        // this might be a peer we are looking for, search by eph id
                                        final DiscoveryPacket packet = findPacketByAppId(parsePackets(devNameData), DiscoveryConfig.getToken().shortId);
                                        if (packet != null) {
                                            Peer peerByEphId = findPeerByEphemeralId(packet.payload.ephemeralId);
                                            if (peerByEphId != null) {
                                                // we have an entry for this eph id, just update the mac
                                                peerByEphId.lastSeen = System.currentTimeMillis();
                                                // Only the address and timestamp change here; the
                                                // listener is not notified because the peer is the
                                                // same.
                                                peerByEphId.address = dev.deviceAddress;
                                            } else {
                                                // this is a new peer
                                                Peer newPeer = new Peer(packet.payload.ephemeralId, dev.deviceAddress);
                                                peers.add(newPeer);
                                                notifyPeerFound(newPeer);
                                            }
                                        }
                                    }
                                }
                                seenAddresses.add(dev.deviceAddress);
                            }
                        }
                    });
                }
            };

            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // the intent is handled on the handler thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String action = intent.getAction();
                            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                                // Both states default to disabled when the extra is missing, so an
                                // intent without extras counts as no change and is ignored.
                                final int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                                final int oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                                if (newState != oldState) {
                                    if (WifiManager.WIFI_STATE_ENABLED == newState) {
                                        // Re-enabling is posted with a 200 ms delay on the handler
                                        // rather than run in this callback.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                enableDiscovery();
                                            }
                                        }, 200L);
                                    } else if (WifiManager.WIFI_STATE_ENABLED == oldState) {
                                        // Leaving the enabled state marks a restore as pending, so
                                        // the next own-device change event reapplies ownDeviceName
                                        // instead of parsing the name.
                                        DiscoveryConfig.setDeviceNameRestorePending(true);
                                        disableDiscovery();
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // Registered once in the constructor and released in unregisterReceivers, which stop()
            // calls.
            context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            peersChangedReceiver = new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(Context context, final Intent intent) {
                    // the intent is handled on the handler thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleP2pEvent(intent);
                        }
                    });
                }
            };
            final IntentFilter peersChangedFilter = new IntentFilter();
            peersChangedFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            peersChangedFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            // Both actions reach handleP2pEvent, which throws for any other action, so this filter
            // must match what that method handles.
            context.registerReceiver(peersChangedReceiver, peersChangedFilter);
            backupNameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        final String action = intent.getAction();
                        // The action string is checked again because the receiver is called with
                        // whatever intent it is given; null names are later ignored by
                        // setBackupDeviceName.
                        if ("P2PKIT_INTERNAL.ACTION_BROADCAST_BACKUP_DEVICE_NAME".equals(action)) {
                            final String backupDeviceName = intent.getStringExtra("P2PKIT_INTERNAL.EXTRA_BACKUP_DEVICE_NAME");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setBackupDeviceName(backupDeviceName);
                                }
                            });
                        }
                    }
                }
            };
            // only from apps that may rename the device themselves, as the kit's own apps do
            context.registerReceiver(backupNameReceiver, new IntentFilter("P2PKIT_INTERNAL.ACTION_BROADCAST_BACKUP_DEVICE_NAME"),
                    Manifest.permission.CHANGE_WIFI_STATE, null);
            // add scheduler and power mode listener
            powerScheduler = createScheduler(DiscoveryConfig.getPowerMode());
            // The scheduler's listener and the power-mode listener must be undone in
            // unregisterReceivers, or the stopped instance would keep receiving callbacks.
            powerScheduler.addListener(this);
            DiscoveryConfig.addPowerModeListener(this);
            // Starts only when Wi-Fi is already on; otherwise the state receiver calls
            // enableDiscovery once Wi-Fi comes up.
            if (wifiManager.isWifiEnabled()) {
                wifiEnabled = true;
                start();
            }
            // schedule loop to check if peers haven't returned
            scheduleRefresh();
        }
    }

    /**
     * Guards start() against repeated calls; disableDiscovery resets it so that a later
     * enableDiscovery can reinitialise the channel.
     */
    private boolean started = false;

    @Override
    public final void start() {
        if (started) {
            // already started
            return;
        }
        started = true;
        // The manager and channel exist only between start and disableDiscovery; every later use
        // checks p2pManager for null.
        if (wifiEnabled) {
            p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            // The channel uses the main looper, so P2P callbacks arrive on the main thread and are
            // reposted to the handler from there.
            p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), null);
            powerScheduler.start();
        }
    }

    /**
     * Clean up receiver and state
     */
    @Override
    public final synchronized void stop() {
        // removeOwnPacket must run before disableDiscovery, because it renames the device through
        // p2pManager, which disableDiscovery sets to null.
        if (wifiEnabled) {
            stopPeerDiscovery();
            removeOwnPacket();
            disableDiscovery();
        }
        running = false;
        // Also sets stopped, so Wi-Fi state events that are already posted can no longer re-enable
        // discovery.
        unregisterReceivers(context);
    }

    @Override
    public final synchronized int getStatus() {
        if (supportsWifiDirect(context)) {
            if (!wifiEnabled || ownNameLost) {
                return DiscoveryListenerInternal.STATE_WIFI_DISCOVERY_SUSPENDED;
            } else {
                // Zero means active: Wi-Fi is on and our advertisement has not been lost from the
                // device name.
                return 0;
            }
        } else {
            return DiscoveryListenerInternal.STATE_WIFI_DISCOVERY_UNSUPPORTED;
        }
    }

    @Override
    public final void onPowerModeChanged() {
        // power mode changed, update scheduler
        powerScheduler.stop();
        powerScheduler.removeListener(this);
        powerScheduler.release();
        powerScheduler = createScheduler(DiscoveryConfig.getPowerMode());
        powerScheduler.addListener(this);
        powerScheduler.start();
    }

    /**
     * Each reference is set to null after it is unregistered or cancelled, so a repeated call
     * skips what is already released.
     */
    private synchronized void unregisterReceivers(Context context) {
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        if (peersChangedReceiver != null) {
            context.unregisterReceiver(peersChangedReceiver);
            peersChangedReceiver = null;
        }
        if (extraReceiver1 != null) {
            context.unregisterReceiver(extraReceiver1);
            extraReceiver1 = null;
        }
        if (extraReceiver2 != null) {
            context.unregisterReceiver(extraReceiver2);
            extraReceiver2 = null;
        }
        if (extraReceiver3 != null) {
            context.unregisterReceiver(extraReceiver3);
            extraReceiver3 = null;
        }
        if (extraReceiver4 != null) {
            context.unregisterReceiver(extraReceiver4);
            extraReceiver4 = null;
        }
        if (backupNameReceiver != null) {
            context.unregisterReceiver(backupNameReceiver);
            backupNameReceiver = null;
        }
        // Pending delayed tasks are cancelled so that none of them runs after teardown.
        if (flushTask != null && !flushTask.isCancelled()) {
            flushTask.cancel();
            flushTask = null;
        }
        if (peerRequestTask != null && !peerRequestTask.isCancelled()) {
            peerRequestTask.cancel();
            peerRequestTask = null;
        }
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (powerScheduler != null) {
            powerScheduler.removeListener(this);
            powerScheduler.release();
            powerScheduler = null;
        }
        // The power-mode listener is removed even when the scheduler was never created.
        DiscoveryConfig.removePowerModeListener(this);
        wifiManager = null;
        stopped = true;
    }

    /**
     * LOW_POWER uses an alarm-based timer; every other mode uses a handler timer with fixed 5000
     * ms and 15000 ms periods.
     */
    private CycleTimer createScheduler(InternalDiscoveryPowerMode powerMode) {
        if (InternalDiscoveryPowerMode.LOW_POWER.equals(powerMode)) {
            return new AlarmCycleTimer(handler, context);
        }
        return new HandlerCycleTimer(5 * 1000L, 15 * 1000L, handler);
    }

    /**
     * Called when wifi gets enabled
     */
    final synchronized void enableDiscovery() {
        // Returns at once after stop, and also while our advertisement is missing from the name,
        // leaving discovery suspended.
        if (stopped) {
            return;
        }
        if (ownNameLost) {
            // Not ok to activate discovery while our advertisement is missing from the device name
            return;
        }
        wifiEnabled = true;
        // The listener is told about the state change before start() opens the channel.
        notifyListener();
        start();
    }

    /**
     * Called when wifi gets disabled
     */
    private synchronized void disableDiscovery() {
        if (stopped) {
            return;
        }
        wifiEnabled = false;
        // Only a started instance has a running scheduler and channel to release; started is reset
        // so that the next enableDiscovery can call start() again.
        if (started) {
            started = false;
            powerScheduler.stop();
            p2pManager = null;
            p2pChannel = null;
        }
        notifyListener();
    }

    @Override
    public final void onActivated() {
        // Does nothing until start() has created the manager, so a timer tick while Wi-Fi is off
        // is harmless.
        if (wifiEnabled) {
            if (wifiEnabled && p2pManager != null) {
                // Set before the request so that peer lists arriving while the request is in
                // flight are processed.
                discovering = true;
                boolean performedWithDiscoverMethod = false;

                // prefer the hidden discovery with flush, fall back to the public discovery
                if (discoverPeersWithFlushMethod != null) {
                    try {
                        discoverPeersWithFlushMethod.invoke(p2pManager, p2pChannel, discoverFlushMode, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int reason) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failure is only recorded by clearing discovering on
                                        // the handler thread, so later peer lists are ignored
                                        // until the next activation.
                                        discovering = false;
                                    }
                                });
                            }
                        });
                        performedWithDiscoverMethod = true;

                    } catch (Exception ignored) {

                    }
                }

                if (!performedWithDiscoverMethod) {
                    p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int reason) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    discovering = false;
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onDeactivated() {
        // Clearing seenAddresses makes the next round examine every device again, including those
        // without an advertisement.
        stopPeerDiscovery();
        seenAddresses.clear();
    }

    /**
     * Each run schedules the next one, so the loop repeats every 5 s until running is false.
     */
    private void scheduleRefresh() {
        refreshTask = new DelayedRunnable(handler) {
            @Override
            protected void execute() {
                if (!running) {
                    return;
                }
                // Example: with a 15000 ms interval, a peer last seen 16000 ms ago is reported
                // lost and removed; because the loop runs every 5 s, a loss can be reported up to
                // 5 s after the interval ends.
                long peerIntervalTimeout = DiscoveryConfig.getPowerModeInterval();
                synchronized (peers) {
                    // The iteration holds the synchronized set's lock, as its wrapper requires,
                    // and removes through the iterator to avoid concurrent modification.
                    Iterator<Peer> peerIterator = peers.iterator();
                    while (peerIterator.hasNext()) {
                        Peer peerToCheck = peerIterator.next();
                        if (System.currentTimeMillis() - peerToCheck.lastSeen > peerIntervalTimeout) {
                            // reap peer
                            notifyPeerLost(peerToCheck);
                            peerIterator.remove();
                        }
                    }
                }
                // schedule for next iteration
                scheduleRefresh();
            }
        };
        refreshTask.schedule(PEER_REFRESH_INTERVAL);
    }

    private void notifyPeerLost(Peer lostPeer) {
        if (lostPeer != null) {
            // Uses the Peer's stable UUID, the same id that notifyPeerFound reported.
            discoveryListener.onPeerLost(DiscoveryManager2.Technology.WIFI, lostPeer.id);
        }
    }

    public void stopPeerDiscovery() {
        // Cleared before the null check, so late peer lists are dropped even when the manager is
        // already gone.
        discovering = false;
        if (p2pManager == null) {
            return;
        }
        p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });

    }

    /**
     * Records the name before the call; handleP2pEvent relies on lastSetDeviceName to recognise
     * the change event this call causes.
     */
    private void setDeviceName(final String name) {
        // setting the name is not supported or wifi direct is not started
        if (setDeviceNameMethod == null || p2pManager == null) {
            return;
        }

        lastSetDeviceName = name;
        try {
            setDeviceNameMethod.invoke(p2pManager, p2pChannel, name, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(final int reason) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // the name couldn't be set, if it is an advertisement retry with a shorter one,
                            // as long as there is a shorter one
                            final byte[] marker = decodeName(name);
                            // Only a generic ERROR for a name that is an advertisement leads to a
                            // retry; other failures and plain names are dropped.
                            if (reason == WifiP2pManager.ERROR && hasMarker(marker)) {
                                final LinkedList<DiscoveryPacket> p2pKitPackets = parsePackets(decodeName(name));
                                // Rebuilds with a 15-byte limit. Example: marker plus two 10-byte
                                // packets (21 bytes) becomes marker plus one packet (11 bytes); if
                                // the rebuilt name equals the failed one, no retry is made, which
                                // ends the recursion.
                                final String trimmed = buildAdvertisement(p2pKitPackets, 15);
                                if (!trimmed.equals(name)) {
                                    setDeviceName(trimmed);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the handler thread; only the two actions registered in the constructor are expected
     * here.
     */
    private synchronized void handleP2pEvent(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // the list of available peers has changed
            if (p2pManager != null) {
                // The result arrives asynchronously at peerListListener.
                p2pManager.requestPeers(p2pChannel, peerListListener);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // After Wi-Fi was turned off, the first own-device event reapplies the last known own
            // name instead of inspecting the reported one.
            if (DiscoveryConfig.isDeviceNameRestorePending()) {
                // restore the last known own device name
                DiscoveryConfig.setDeviceNameRestorePending(false);
                setDeviceName(ownDeviceName);
            } else {
                // Stored without the "[Phone] " prefix so that it decodes as Base64 and compares
                // with lastSetDeviceName.
                ownDeviceName = device.deviceName.replace("[Phone] ", "");
                // compare the current name with the last name we have set
                if (lastSetDeviceName != null && lastSetDeviceName.equals(ownDeviceName)) {
                    // last name matches current exactly, this is due to our own advertisement
                    return;
                } else if (lastSetDeviceName != null && lastSetDeviceName.startsWith(ownDeviceName)) {
                    // the last name was cut short, retry with a shorter advertisement
                    setDeviceName(buildAdvertisement(parsePackets(decodeName(lastSetDeviceName)), 15));
                    return;
                }

                final byte[] nameData = decodeName(ownDeviceName);
                // check whether a name has been stored
                if (DiscoveryConfig.getBackupDeviceName() == null) {

                    // The name already carries other advertisements, so there is no readable name
                    // to keep and "My Phone" is stored as the backup.
                    if (hasMarker(nameData)) {
                        setBackupDeviceName("My Phone");
                        // the name already holds advertisements, replace our packets and add own
                        final LinkedList<DiscoveryPacket> dpList = parsePackets(nameData);
                        // Stale copies of our packet are removed and ours is placed first, so it
                        // always fits within the 24-byte limit while trailing packets may be cut.
                        removePacketsWithAppId(dpList, DiscoveryConfig.getToken().shortId);
                        dpList.addFirst(ownAdvertisement);
                        setDeviceName(buildAdvertisement(dpList, 24));
                    } else {
                        // keep the current name and set our advertisement
                        setBackupDeviceName(device.deviceName.replace("[Phone] ", ""));
                        List<DiscoveryPacket> dpa = new ArrayList<DiscoveryPacket>();
                        dpa.add(ownAdvertisement);
                        setDeviceName(buildAdvertisement(dpa, 24));
                    }

                } else {
                    // With a backup stored, the name must still carry our packet; a plain name or
                    // a marked name without our app id suspends discovery.
                    boolean nameLost = true;
                    if (hasMarker(nameData)) {
                        // Sends the stored backup name to the backup-name receivers, which save it
                        // through setBackupDeviceName.
                        if (backupBroadcastPending) {
                            // send out the stored name
                            final Intent backupBroadcast = new Intent();
                            backupBroadcast.setAction("P2PKIT_INTERNAL.ACTION_BROADCAST_BACKUP_DEVICE_NAME");
                            backupBroadcast.putExtra("P2PKIT_INTERNAL.EXTRA_BACKUP_DEVICE_NAME", DiscoveryConfig.getBackupDeviceName());
                            context.sendBroadcast(backupBroadcast);
                        }
                        // check if our packet is in the current name
                        final DiscoveryPacket ourPacketFromDeviceData = findPacketByAppId(parsePackets(nameData), DiscoveryConfig.getToken().shortId);
                        if (ourPacketFromDeviceData != null) {
                            nameLost = false;
                        }
                    } else {
                        // A plain own name stops further backup broadcasts for this instance.
                        backupBroadcastPending = false;
                    }
                    if (nameLost) {
                        setOwnNameLost();
                    }
                }
            }
        } else {
            // Both registered actions are handled above, so this is reached only if the intent
            // filter gains an action that is not handled here.
            throw new IllegalArgumentException("Not handling action: " + action);
        }
    }

    /**
     * Ignores null so that a stored name is never cleared from here; removeOwnPacket clears it
     * directly.
     */
    private static void setBackupDeviceName(String backupName) {
        if (backupName != null) {
            DiscoveryConfig.setBackupDeviceName(backupName);
        }
    }

    /**
     * Whether the data starts with the advertisement marker byte
     */
    private static boolean hasMarker(byte[] data) {
        // Returns false for null or empty data, so names that fail to decode are treated as
        // non-advertisements.
        return data != null && data.length > 0 && data[0] == 'W';
    }

    /**
     * Any exception, such as invalid Base64 or a null name, yields null, which hasMarker and
     * parsePackets both accept.
     */
    private static byte[] decodeName(String name) {
        try {
            return Base64.decode(name, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encodeBase64(byte[] data) {
        try {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Acts only when both the current and the last-set name are advertisements and our packet is
     * present; otherwise the name is left as it is.
     */
    public final synchronized void removeOwnPacket() {
        byte[] currentName = decodeName(ownDeviceName);
        byte[] lastSet = decodeName(lastSetDeviceName);
        if (hasMarker(currentName)) {
            if (hasMarker(lastSet)) {
                // both the current and the last set name hold advertisements
                // remove our packet and rebroadcast name
                LinkedList<DiscoveryPacket> packetList = parsePackets(currentName);
                if (findPacketByAppId(packetList, DiscoveryConfig.getToken().shortId) == null) {
                    // the packet isn't in our current name, nothing to remove
                    return;
                }
                // When ours is the only packet, the device gets its backup name, or "My Phone",
                // and the stored backup is cleared so that the next run saves the name again.
                if (packetList.size() == 1) {
                    // only our packet is there, remove it
                    removePacketsWithAppId(packetList, DiscoveryConfig.getToken().shortId);
                    // set to the stored name or a default name
                    String backupName = DiscoveryConfig.getBackupDeviceName();
                    if (backupName != null) {
                        setDeviceName(backupName);
                    } else {
                        setDeviceName("My Phone");
                    }
                    DiscoveryConfig.setBackupDeviceName(null);
                } else {
                    // remove our packet and rebroadcast
                    removePacketsWithAppId(packetList, DiscoveryConfig.getToken().shortId);
                    // Other apps' packets are kept in their existing order, rebuilt within 24
                    // bytes.
                    setDeviceName(buildAdvertisement(packetList, 24));
                }
                return;
            }

        }
    }

    /**
     * Our packet is no longer in the device name, stop discovery.
     */
    private void setOwnNameLost() {
        // disable discovery if not disabled
        ownNameLost = true;
        // Suspends discovery through the same path as Wi-Fi turning off, which also notifies the
        // listener.
        disableDiscovery();
    }

    /**
     * Removes every packet with the id, not just the first, so duplicates of our packet are
     * cleared.
     */
    private static void removePacketsWithAppId(List<DiscoveryPacket> packetList, int appId) {
        final Iterator<DiscoveryPacket> it = packetList.iterator();
        while (it.hasNext()) {
            DiscoveryPacket iteratedPacket = it.next();
            if (iteratedPacket.appId == appId) {
                it.remove();
            }
        }
    }

    /**
     * Creates a string encoded advertisement of packets
     */
    private static String buildAdvertisement(List<DiscoveryPacket> packetList, int maxBytes) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write marker byte
        baos.write('W');
        // append advertisements
        for (DiscoveryPacket packet : packetList) {
            // The first packet that does not fit ends the loop; smaller packets after it are not
            // tried.
            if ((baos.size() + packet.toBytes().length) > maxBytes) {
                // we can't fit any more advertisements
                break;
            }
            baos.write(packet.toBytes(), 0, packet.toBytes().length);
        }
        return encodeBase64(baos.toByteArray());
    }

    /**
     * Parse advertisements into a list of packets
     */
    private static LinkedList<DiscoveryPacket> parsePackets(byte[] data) {
        final LinkedList<DiscoveryPacket> parsedPackets = new LinkedList<DiscoveryPacket>();
        // nothing to parse
        if (data == null) {
            return parsedPackets;
        }
        // skip the marker byte
        int currentAdvBegin = 1;
        while (currentAdvBegin < data.length) {
            // The first byte of each packet holds its length minus one, so 4 means a 5-byte packet
            // including that byte. Java bytes are signed, so values of 0x80 and up give a length
            // of zero or less and stop parsing.
            final int packetLength = data[currentAdvBegin] + 1;
            if (packetLength <= 0) {
                // invalid length, the rest can't be parsed
                break;
            }
            try {
                // A packet that runs past the end is zero-padded by copyOfRange, and
                // DiscoveryPacket decides whether it is valid.
                final DiscoveryPacket newPacket = new DiscoveryPacket(Arrays.copyOfRange(data, currentAdvBegin, currentAdvBegin + packetLength));
                parsedPackets.add(newPacket);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // this packet is invalid, ignore
            } finally {
                // Advancing in finally skips invalid packets as well; since packetLength is at
                // least 1 here, the loop always ends.
                currentAdvBegin += packetLength;
            }
        }
        return parsedPackets;
    }

    /**
     * Returns the first matching packet or null; a null list also gives null.
     */
    private static DiscoveryPacket findPacketByAppId(List<DiscoveryPacket> packets, int appId) {
        DiscoveryPacket result = null;
        if (packets != null) {
            for (DiscoveryPacket packet : packets) {
                if (packet.appId == appId) {
                    result = packet;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reports the peer's stable UUID both as the id and as the secondary UUID in the advertising
     * data, together with its current ephemeral id.
     */
    private void notifyPeerFound(Peer peer) {
        if (peer != null) {
            final AdvertisingData advData = new AdvertisingData();
            advData.setSecondaryUuid(peer.id);
            advData.ephemeralId = peer.ephemeralId;
            discoveryListener.onPeerFound(DiscoveryManager2.Technology.WIFI, peer.id, advData);
        }
    }

    private Peer findPeerByAddress(String address) {
        Peer result = null;
        // Searching under the set's lock keeps the search safe against the refresh loop removing
        // entries.
        synchronized (peers) {
            if (address != null) {
                for (Peer peer : peers) {
                    if (peer.address.equals(address)) {
                        result = peer;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null id never matches, so a packet without an ephemeral id is treated as a new peer.
     */
    private Peer findPeerByEphemeralId(UniqueId uniqueId) {
        Peer result = null;
        synchronized (peers) {
            if (uniqueId != null) {
                for (Peer peer : peers) {
                    if (uniqueId.equals(peer.ephemeralId)) {
                        result = peer;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
