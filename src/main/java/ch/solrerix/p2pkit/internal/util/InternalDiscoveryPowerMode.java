package ch.solrerix.p2pkit.internal.util;

/**
 * Internal representation of the discovery power modes.
 */
public enum InternalDiscoveryPowerMode {

    /**
     * The device is in "high-performance" mode.
     */
    HIGH_PERFORMANCE,

    /**
     * The device is in "low power" mode.
     */
    LOW_POWER
}
