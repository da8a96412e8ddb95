/*
 * Wraps a routed message together with a 64-bit instance ID. The payload is encoded as a complete
 * MessageCodec frame, with its own version and type code, and stored as a length-prefixed byte
 * array after the ID.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;
import ch.solrerix.messaging.codec.MessageCodec;

import java.io.IOException;

public final class ClusterInstanceMessage extends Message {

    @Override
    public MessageType getType() {
        return MessageType.CLUSTER_INSTANCE;
    }

    private long instanceId;

    private RoutedMessage payload;

    @Override
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        instanceId = reader.input.readLong();

        byte[] blob = reader.readByteArray();
        if (blob != null) {
            // The inner frame carries its own version, so the payload is read with that version
            // and not the outer one; a frame whose type isn't a RoutedMessage subclass fails here
            // with ClassCastException.
            payload = (RoutedMessage) MessageCodec.deserialize(blob);
        }
    }

    @Override
    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.output.writeLong(instanceId);

        byte[] messageBuffer = null;
        if (payload != null) {
            messageBuffer = MessageCodec.serialize(payload);
        }
        // a missing payload is written as length -1, which the reader turns back into null
        writer.writeByteArray(messageBuffer);
    }
}
