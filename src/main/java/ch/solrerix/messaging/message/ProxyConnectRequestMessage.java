/*
 * A proxy's connection request, carrying a proxy ID and, from envelope versions above 6, an
 * ephemeral ID. writeTo always writes both strings, which fits the version 10 that MessageCodec
 * stamps.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class ProxyConnectRequestMessage extends Message {

    /**
     * Copied from the envelope and never written to the body.
     */
    protected int protocolVersion;

    public String ephemeralId;

    public String proxyId;

    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        protocolVersion = reader.version;
        proxyId = reader.readString();
        // At version 6 or below the ephemeral ID is not read and stays null.
        if (protocolVersion > 6) {
            ephemeralId = reader.readString();
        }
    }

    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeString(proxyId);
        writer.writeString(ephemeralId);
    }

    @Override
    public MessageType getType() {
        return MessageType.PROXY_CONNECT_REQUEST;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ProxyConnectRequestMessage [protocolVersion=").append(protocolVersion)
                .append(", proxyId=").append(proxyId).append(", ephemeralId=").append(ephemeralId).append("]")
                .toString();
    }

}
