package ch.solrerix.p2pkit.discovery;

/**
 * This exception class is thrown when the discovery info is set to a value that is too long.
 */
public class DiscoveryInfoTooLongException extends Exception {

    /**
     * Checked exception, so callers setting discovery info must catch or declare it.
     */
    public DiscoveryInfoTooLongException(String message) {
        super(message);
    }

}
