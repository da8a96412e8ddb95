/*
 * Lists each message kind with its wire code and the class MessageCodec instantiates for it. Codes
 * must stay unique, because fromCode returns the first match.
 */
package ch.solrerix.messaging.message;

public enum MessageType {

    PROXY_CONNECT_REQUEST(200, ProxyConnectRequestMessage.class),

    PROXY_CONNECT_RESPONSE(201, ProxyConnectResponseMessage.class),

    APP_CONNECT_REQUEST(300, AppConnectRequestMessage.class),

    APP_CONNECT_RESPONSE(301, AppConnectResponseMessage.class),

    APP_CONNECTION_UPDATE(302, AppConnectionUpdateMessage.class),

    APP_DISCONNECT(303, AppDisconnectMessage.class),

    DISCOVERY_UNICAST(400, DiscoveryUnicastMessage.class),

    USER_UNICAST(500, UserMessage.class),

    CLUSTER_INSTANCE(1000, ClusterInstanceMessage.class);

    public final int code;

    /**
     * deserialize creates instances of this class reflectively, so each listed class needs an
     * accessible no-argument constructor.
     */
    public final Class<? extends Message> messageClass;

    MessageType(int code, Class<? extends Message> messageClass) {
        this.code = code;
        this.messageClass = messageClass;
    }

    public static MessageType fromCode(int code) {
        for (MessageType type : MessageType.values()) {
            if (code == type.code) {
                return type;
            }
        }
        // Returns null for an unknown code, which MessageCodec turns into an exception.
        return null;
    }

}
