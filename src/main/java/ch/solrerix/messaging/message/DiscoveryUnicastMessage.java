/*
 * Routed discovery message: after the routing header from RoutedMessage it carries a sub-kind
 * code, an ephemeral ID and discovery info as length-prefixed byte arrays, then an
 * inverse-discovery int. readFrom and writeTo call the superclass first, so the header comes
 * before these fields in both directions.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class DiscoveryUnicastMessage extends RoutedMessage {

    /**
     * Kept as a raw int, so codes that DiscoveryMessageType doesn't list still round-trip;
     * DiscoveryMessageType.fromCode maps a value back to a constant.
     */
    public int discoveryMessageType;

    public byte[] ephemeralId;

    public byte[] discoveryInfo;

    public int inverseDiscovery;

    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        super.readFrom(reader);

        discoveryMessageType = reader.input.readInt();
        // Either array comes back null when the sender wrote the -1 marker.
        ephemeralId = reader.readByteArray();
        discoveryInfo = reader.readByteArray();
        inverseDiscovery = reader.input.readInt();
    }

    public void writeTo(EnvelopeWriter writer) throws IOException {
        super.writeTo(writer);

        writer.writeInt(discoveryMessageType);
        writer.writeByteArray(ephemeralId);
        writer.writeByteArray(discoveryInfo);
        writer.writeInt(inverseDiscovery);
    }

    public final void setDiscoveryType(DiscoveryMessageType type) {
        discoveryMessageType = type.code;
    }

    @Override
    public MessageType getType() {
        return MessageType.DISCOVERY_UNICAST;
    }

    @Override
    public String toString() {
        // Null and empty arrays both print as length 0, and only lengths are printed, never
        // contents.
        int ephemeralIdLen = ephemeralId == null ? 0 : ephemeralId.length;
        int discoveryInfoLen = discoveryInfo == null ? 0 : discoveryInfo.length;
        return new StringBuilder().append("DiscoveryMessage [protocolVersion=").append(protocolVersion)
                .append(", appId=").append(appId).append(", senderProxyId=").append(senderProxyId)
                .append(", recipientProxyId=").append(recipientProxyId).append(", discoveryMessageType=")
                .append(discoveryMessageType).append(", ephemeralIdLength=").append(ephemeralIdLen)
                .append(", discoveryInfoLength=").append(discoveryInfoLen).append(", inverseDiscovery=")
                .append(inverseDiscovery).append("]").toString();
    }
}
