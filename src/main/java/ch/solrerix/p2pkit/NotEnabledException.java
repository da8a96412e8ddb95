package ch.solrerix.p2pkit;

/**
 * Unchecked, so every method other than enable can throw it without declaring it.
 */
public class NotEnabledException extends RuntimeException {
    /**
     * Exception thrown whenever any other method on the P2PKit Service
     * (not the {@link P2PKit#enable} method) is called,
     * while the P2PKit Service is not enabled.
     *
     * @param detailMessage detail message of the exception
     */
    public NotEnabledException(String detailMessage) {
        super(detailMessage);
    }

}
