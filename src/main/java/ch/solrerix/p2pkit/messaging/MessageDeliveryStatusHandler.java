package ch.solrerix.p2pkit.messaging;

/**
 * Interface used to get notified about message delivery status updates.
 */
public interface MessageDeliveryStatusHandler {

    // Error codes
    int ERROR_PEER_UNKNOWN = 1;
    /**
     * Each code is a distinct power of two (1, 2, 4, 8, 16, 32), so no two codes share a bit; a
     * new code would take 64.
     */
    int ERROR_MESSAGING_NOT_ALLOWED = 2;
    int ERROR_DISCOVERY_NOT_RUNNING = 4;
    int ERROR_SERVER_CONNECTION_UNAVAILABLE = 8;
    int ERROR_INVALID_MESSAGE = 16;
    int ERROR_THROTTLED = 32;

    /**
     * Called when a message has been successfully sent.
     */
    void onMessageSendSucceeded();

    /**
     * Called when sending a message has failed.
     *
     * @param errorStatus Error code describing the issue. Possible values are {@link #ERROR_PEER_UNKNOWN},
     *                    {@link #ERROR_MESSAGING_NOT_ALLOWED}, {@link #ERROR_DISCOVERY_NOT_RUNNING},
     *                    {@link #ERROR_SERVER_CONNECTION_UNAVAILABLE}, {@link #ERROR_INVALID_MESSAGE}
     *                    and {@link #ERROR_THROTTLED}.
     */
    void onMessageSendFailed(int errorStatus);

}
