package ch.solrerix.p2pkit;

/**
 * Checked exception, so callers of enable must handle a repeated enable call.
 */
public class AlreadyEnabledException extends Exception {
    /**
     * Exception thrown whenever a call to {@link P2PKit#enable} happens
     * while the P2PKit Service is already enabled.
     *
     * @param detailMessage detail message of the exception
     */
    public AlreadyEnabledException(String detailMessage) {
        // The message is taken over from the internal exception.
        super(detailMessage);
    }
}
