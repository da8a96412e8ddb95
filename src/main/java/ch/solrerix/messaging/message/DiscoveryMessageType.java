/*
 * Maps the discovery sub-kinds to the int codes that DiscoveryUnicastMessage carries.
 */
package ch.solrerix.messaging.message;

public enum DiscoveryMessageType {

    DISCOVER_REQUEST(10),

    DISCOVER_RESPONSE(11),

    UPDATE(20),

    LOST(30),

    PING_REQUEST(40),

    PING_RESPONSE(41);

    final int code;

    DiscoveryMessageType(int code) {
        this.code = code;
    }

    public static DiscoveryMessageType fromCode(int code) {
        for (DiscoveryMessageType status : values()) {
            if (code == status.code) {
                return status;
            }
        }
        // An unknown code gives null, so callers must check before use.
        return null;
    }
}
