/*
 * Announces an app's disconnect; the body is just the app ID as one four-byte int, so it is
 * exactly 4 bytes long.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public final class AppDisconnectMessage extends Message {

    private int appId;

    @Override
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        appId = reader.input.readInt();
    }

    @Override
    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(appId);
    }

    @Override
    public MessageType getType() {
        return MessageType.APP_DISCONNECT;
    }
}
