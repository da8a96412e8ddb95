package ch.solrerix.p2pkit.discovery;

/**
 * This exception is thrown when the discovery info is updated too often.
 */
public class DiscoveryInfoUpdatedTooOftenException extends Exception {

    /**
     * Checked exception; the message goes unchanged to Exception and is returned by getMessage().
     */
    public DiscoveryInfoUpdatedTooOftenException(String message) {
        super(message);
    }

}
