/*
 * Checked exception that carries only a detail message and no extra fields.
 */
package ch.solrerix.p2pkit.discovery;

public class DiscoveryInfoUpdatedTooOftenInternalException extends Exception {

    public DiscoveryInfoUpdatedTooOftenInternalException(String detailMessage) {
        super(detailMessage);
    }
}
