/*
 * Checked exception that carries only a detail message and no extra fields.
 */
package ch.solrerix.p2pkit.discovery;

public class DiscoveryInfoTooLongInternalException extends Exception {

    public DiscoveryInfoTooLongInternalException(String detailMessage) {
        super(detailMessage);
    }
}
