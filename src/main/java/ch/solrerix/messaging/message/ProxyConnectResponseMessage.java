/*
 * Reply to a proxy connect whose 4-byte body is a single status int; two instances are equal
 * exactly when their status values match.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public class ProxyConnectResponseMessage extends Message {

    public int status;

    /**
     * Marked final, so subclasses can't change the body layout or the type code, even though the
     * class itself can be extended.
     */
    public final void readFrom(TypedEnvelopeReader reader) throws IOException {
        status = reader.input.readInt();
    }

    public final void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(status);
    }

    @Override
    public final MessageType getType() {
        return MessageType.PROXY_CONNECT_RESPONSE;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: status 2 hashes to 31 × 1 + 2 = 33.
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
        ProxyConnectResponseMessage other = (ProxyConnectResponseMessage) obj;
        if (status != other.status)
            return false;
        return true;
    }

}
