package ch.solrerix.p2pkit.messaging;

/**
 * Internal-only interface for providing message delivery status updates from messaging to connecting modules
 */
public interface MessageDeliveryStatusHandlerInternal {

    /**
     * The error codes are distinct powers of two from 1 to 32, each using its own bit. SUCCESS is
     * 0, with no bit set.
     */
    int SUCCESS = 0;
    int ERROR_PEER_UNKNOWN = 1;
    int ERROR_MESSAGING_NOT_ALLOWED = 1 << 1;
    int ERROR_DISCOVERY_NOT_RUNNING = 1 << 2;
    int ERROR_SERVER_CONNECTION_UNAVAILABLE = 1 << 3;
    int ERROR_INVALID_MESSAGE = 1 << 4;
    int ERROR_THROTTLED = 1 << 5;

    void onMessageSent();

    /**
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_PEER_UNKNOWN}
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_MESSAGING_NOT_ALLOWED}
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_SERVER_CONNECTION_UNAVAILABLE}
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_INVALID_MESSAGE}
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_DISCOVERY_NOT_RUNNING}
     * @see {@link MessageDeliveryStatusHandlerInternal#ERROR_THROTTLED}
     */
    void onMessageFailed(int errorCode);
}
