package ch.solrerix.p2pkit;

/**
 * P2PKit status listener interface
 */
public interface P2PKitStatusListener {

    /**
     * Called to report that the P2PKit Service has been successfully enabled.
     */
    void onEnabled();

    /**
     * Called to report that the P2PKit Service has been disabled.
     */
    void onDisabled();

    /**
     * Called to report an error condition.
     * @param statusResult contains the status code of the error condition
     */
    void onError(StatusResult statusResult);

    /**
     * Called to report an exception.
     * @param reason of the exception
     */
    void onException(Throwable reason);
}
