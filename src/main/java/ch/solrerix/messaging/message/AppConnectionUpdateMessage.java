/*
 * Updates an app's discovery and messaging flags as three ints in the order app ID, discovery,
 * messaging. Flags go out as 1 or 0, and on read only 1 counts as true.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class AppConnectionUpdateMessage extends Message {

    private int appId;

    private boolean discoveryEnabled;

    private boolean messagingEnabled;

    /**
     * readFrom and writeTo must keep the same field order, because the body has no field tags.
     */
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        appId = reader.input.readInt();
        discoveryEnabled = reader.input.readInt() == 1;
        messagingEnabled = reader.input.readInt() == 1;
    }

    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(appId);
        writer.writeInt(discoveryEnabled ? 1 : 0);
        writer.writeInt(messagingEnabled ? 1 : 0);
    }

    @Override
    public MessageType getType() {
        return MessageType.APP_CONNECTION_UPDATE;
    }

}
