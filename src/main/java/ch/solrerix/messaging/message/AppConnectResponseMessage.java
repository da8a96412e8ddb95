/*
 * Reply to an app connect that carries a protocol version and a status, read and written in that
 * order. Equality and hashing use exactly these two fields.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class AppConnectResponseMessage extends Message {

    public int status;

    /**
     * Unlike the request classes, this value is a body field, not the envelope version.
     */
    public int protocolVersion;

    @Override
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        protocolVersion = reader.input.readInt();
        status = reader.input.readInt();
    };

    @Override
    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(protocolVersion);
        writer.writeInt(status);
    }

    @Override
    public MessageType getType() {
        return MessageType.APP_CONNECT_RESPONSE;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: protocolVersion 10 and status 0 give 31 × (31 × 1 + 10) + 0 = 1271.
        result = prime * result + protocolVersion;
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppConnectResponseMessage other = (AppConnectResponseMessage) obj;
        if (protocolVersion != other.protocolVersion)
            return false;
        if (status != other.status)
            return false;
        return true;
    }
}
