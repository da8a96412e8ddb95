/*
 * Turns messages into framed byte arrays and back. serialize has the message write its body, then
 * wraps it as version, type code and length-prefixed body. deserialize reads that frame, finds the
 * class for the type code, builds an instance and has it read the body using the frame's version.
 * Both methods are static and share no state.
 */
package ch.solrerix.messaging.codec;

import ch.solrerix.envelope.EnvelopeReader;
import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.NetEnvelope;
import ch.solrerix.envelope.TypedEnvelopeReader;
import ch.solrerix.messaging.message.Message;
import ch.solrerix.messaging.message.MessageType;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public final class MessageCodec {

    public final List<MessageVisitor> handlers = new LinkedList<MessageVisitor>();

    public static byte[] serialize(final Message message) throws IOException {
        // serialize message body

        EnvelopeWriter bodyWriter = new EnvelopeWriter();
        message.writeTo(bodyWriter);

        NetEnvelope netEnvelope = new NetEnvelope();
        netEnvelope.messageType = message.getType().code;
        netEnvelope.messageBody = bodyWriter.buffer.toByteArray();

        // serialize net envelope

        EnvelopeWriter netEnvelopeWriter = new EnvelopeWriter();
        // Example: an AppDisconnectMessage with appId 7 has a 4-byte body, so the frame is 10,
        // 303, length 4, then those 4 bytes, 16 bytes in all.
        netEnvelopeWriter.writeInt(netEnvelope.version);
        netEnvelopeWriter.writeInt(netEnvelope.messageType);
        netEnvelopeWriter.writeByteArray(netEnvelope.messageBody);

        return netEnvelopeWriter.buffer.toByteArray();
    }

    public static Message deserialize(final byte[] messageBuffer) throws IOException {
        // deserialize net envelope

        EnvelopeReader netEnvelopeReader = new EnvelopeReader(messageBuffer);

        NetEnvelope netEnvelope = new NetEnvelope();
        // A buffer shorter than the 12-byte header fails here or on the next two reads with
        // EOFException.
        netEnvelope.version = netEnvelopeReader.input.readInt();
        netEnvelope.messageType = netEnvelopeReader.input.readInt();
        netEnvelope.messageBody = netEnvelopeReader.readByteArray();

        MessageType type = MessageType.fromCode(netEnvelope.messageType);
        if (type == null) {
            // An unknown code fails with an unchecked exception rather than IOException, so a
            // caller catching only IOException won't catch it.
            throw new RuntimeException("Unknown message type code: " + netEnvelope.messageType);
        }

        // instantiate message class

        Message message = null;
        try {
            // The class from MessageType needs an accessible no-argument constructor; any
            // reflective failure is wrapped in RuntimeException.
            message = type.messageClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // deserialize message

        TypedEnvelopeReader bodyReader = new TypedEnvelopeReader(netEnvelope.version, netEnvelope.messageBody);
        message.readFrom(bodyReader);

        return message;
    }
}
