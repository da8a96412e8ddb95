/*
 * Carries an app's connection request, and its body layout depends on the envelope version. Below
 * 6 it reads a legacy layout with a sender ID and legacy IDs, adding the two flags from version 4
 * and client info from version 5. From 6 on it reads app ID, proxy ID, kit version, flags and
 * client info. writeTo produces only the version 6 and later layout, which matches the version 10
 * that MessageCodec stamps.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class AppConnectRequestMessage extends Message {

    /**
     * Taken from the envelope, not from the body.
     */
    private int protocolVersion;

    public int appId;

    public String proxyId;

    public String p2pKitVersion;

    public boolean discoveryEnabled;

    public boolean messagingEnabled;

    private int senderId;

    /**
     * Filled only from the legacy layout and never written back.
     */
    private String legacyProxyId;

    private String legacyEphemeralId;

    public String clientInfo;

    @Override
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        protocolVersion = reader.version;

        if (protocolVersion < 6) {
            appId = reader.input.readInt();
            senderId = reader.input.readInt();
            legacyProxyId = reader.readString();
            legacyEphemeralId = reader.readString();
            if (reader.version >= 4) {
                // Only the value 1 means true; 0, 2 or any other int reads as false.
                discoveryEnabled = reader.input.readInt() == 1;
                messagingEnabled = reader.input.readInt() == 1;
            } else {
                // Senders below version 4 sent no flags, so both default to enabled.
                discoveryEnabled = true;
                messagingEnabled = true;
            }
            if (reader.version >= 5) {
                clientInfo = reader.readString();
            }
        } else {
            appId = reader.input.readInt();
            proxyId = reader.readString();
            p2pKitVersion = reader.readString();
            discoveryEnabled = reader.input.readInt() == 1;
            messagingEnabled = reader.input.readInt() == 1;
            clientInfo = reader.readString();
        }

    }

    @Override
    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(appId);
        writer.writeString(proxyId);
        writer.writeString(p2pKitVersion);
        writer.writeInt(discoveryEnabled ? 1 : 0);
        writer.writeInt(messagingEnabled ? 1 : 0);
        // A null clientInfo goes out as "unknown", so after a round trip the reader sees "unknown"
        // rather than null.
        writer.writeString(clientInfo == null ? "unknown" : clientInfo);
    }

    @Override
    public MessageType getType() {
        return MessageType.APP_CONNECT_REQUEST;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("AppConnectRequestMessage [protocolVersion=").append(protocolVersion)
                .append(", appId=").append(appId).append(", discoveryEnabled=").append(discoveryEnabled)
                .append(", messagingEnabled=").append(messagingEnabled).append(", p2pkitversion=").append(p2pKitVersion)
                .append("]").toString();
    }
}
