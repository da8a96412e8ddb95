package ch.solrerix.p2pkit.discovery;

/**
 * Specifies the power/performance trade-off for discovery.
 * <p>
 * In <code>HIGH_PERFORMANCE</code> mode discovery tries to discover other peers as fast as possible.
 * <p>
 * In <code>LOW_POWER</code> mode discovery tries to save as much battery power as possible.
 */
public enum DiscoveryPowerMode {

    /**
     * Declaration order sets ordinal(): HIGH_PERFORMANCE is 0, LOW_POWER is 1.
     */
    HIGH_PERFORMANCE, LOW_POWER

}
