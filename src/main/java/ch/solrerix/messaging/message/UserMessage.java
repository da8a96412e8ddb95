/*
 * Routed message that carries an opaque application payload as a length-prefixed byte array after
 * the routing header.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class UserMessage extends RoutedMessage {

    public byte[] payload;

    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        super.readFrom(reader);

        // A null payload from the sender comes back null, and an empty one comes back as a
        // zero-length array.
        payload = reader.readByteArray();
    }

    public void writeTo(EnvelopeWriter writer) throws IOException {
        super.writeTo(writer);

        writer.writeByteArray(payload);
    }

    @Override
    public MessageType getType() {
        return MessageType.USER_UNICAST;
    }

    @Override
    public String toString() {
        // Only the length is printed, with null shown as 0, so logs never contain payload bytes.
        int payloadLen = payload == null ? 0 : payload.length;
        return new StringBuilder().append("UserMessage [protocolVersion=").append(protocolVersion).append(", appId=")
                .append(appId).append(", senderProxyId=").append(senderProxyId).append(", recipientProxyId=")
                .append(recipientProxyId).append(", payloadLength=").append(payloadLen).append("]").toString();
    }
}
