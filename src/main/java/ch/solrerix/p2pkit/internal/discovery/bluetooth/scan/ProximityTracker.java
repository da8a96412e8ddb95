/*
 * Maps each peer UUID to its last RSSI and to a proximity band taken from that value. updateRssi
 * is the only writer and reports band changes. The getters return defaults for unknown peers, and
 * getWeight turns the band into a scan weight.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth.scan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the last RSSI of each scanned peer and the proximity strength it falls in: 0 before any
 * reading, then 1 (weak, below -80 dBm), 2 (medium, below -60 dBm) or 3 (strong).
 */
public final class ProximityTracker {

    /**
     * Returned by getRssi for a peer that has no entry.
     */
    private static final int NO_RSSI = -127;

    /**
     * Public and mutable, so code outside may add or drop entries; not synchronized.
     */
    public final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * Records a reading; true when the peer's proximity strength changed with it.
     */
    public boolean updateRssi(UUID peer, int rssi) {
        Entry entry = entries.get(peer);
        if (entry == null) {
            entry = new Entry();
            entries.put(peer, entry);
        }
        // Saved before the update so the return value compares old and new band. A new entry
        // starts at 0, so a peer's first reading always reports a change.
        int previousProximity = entry.proximity;
        entry.rssi = rssi;
        // The bounds are exclusive: -85 gives 1, -80 gives 2, -70 gives 2, -60 gives 3.
        entry.proximity = rssi < -80 ? 1 : rssi < -60 ? 2 : 3;
        entry.lastUpdate = System.currentTimeMillis();
        return entry.proximity != previousProximity;
    }

    public int getRssi(UUID peer) {
        Entry entry = entries.get(peer);
        return entry == null ? NO_RSSI : entry.rssi;
    }

    public int getProximity(UUID peer) {
        Entry entry = entries.get(peer);
        return entry == null ? 0 : entry.proximity;
    }

    /**
     * The scan weight: a stronger peer weighs more, one without a reading nothing.
     */
    public int getWeight(UUID peer) {
        // Example: proximity 2 gives 200; an unknown peer gives 0.
        return 100 * getProximity(peer);
    }

    /**
     * After removal, the next reading counts as a first reading and returns true.
     */
    public void remove(UUID peer) {
        entries.remove(peer);
    }

    public static final class Entry {
        int rssi;
        int proximity;
        public long lastUpdate;
    }
}
