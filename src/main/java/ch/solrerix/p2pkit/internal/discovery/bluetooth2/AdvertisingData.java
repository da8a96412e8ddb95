/*
 * Collects the values decoded from one advertisement so they can be used later. Each setter stores
 * its value and raises the matching has-flag, so a reader can tell a field that was never set from
 * one that was set to null. serviceUuid and ephemeralId have no flag and stay null until they are
 * assigned.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth2;

import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.UUID;

/**
 * Helper class for intermediate storage of advertising data
 */
public final class AdvertisingData {

    /**
     * Zero is also the value before any assignment, so only hasProximity shows whether a real
     * reading was stored.
     */
    public int proximity = 0;

    public boolean hasPrimaryUuid = false;
    public boolean hasSecondaryUuid = false;
    public boolean hasTertiaryUuid = false;
    public boolean hasPayload = false;
    /**
     * hasProximity and the serviceUuid and ephemeralId fields have no setter and are assigned
     * directly.
     */
    public boolean hasProximity = false;

    public UUID primaryUuid;
    public UUID secondaryUuid;
    public UUID tertiaryUuid;
    public UUID serviceUuid;
    public UniqueId ephemeralId;
    public byte[] payload;

    public final void setPrimaryUuid(UUID primaryUuid) {
        this.primaryUuid = primaryUuid;
        this.hasPrimaryUuid = true;
    }

    public final void setSecondaryUuid(UUID secondaryUuid) {
        this.secondaryUuid = secondaryUuid;
        this.hasSecondaryUuid = true;
    }

    public final void setTertiaryUuid(UUID tertiaryUuid) {
        this.tertiaryUuid = tertiaryUuid;
        this.hasTertiaryUuid = true;
    }

    public final void setPayload(byte[] payload) {
        this.payload = payload;
        this.hasPayload = true;
    }

}
