package ch.solrerix.envelope;

/**
 * MessageCodec passes the envelope version as messageType, so readFrom methods treat this field as
 * the sender's version.
 */
public final class TypedEnvelopeReader extends EnvelopeReader {

    public final int messageType;

    public TypedEnvelopeReader(final int messageType, final byte[] buffer) {
        super(buffer);

        this.messageType = messageType;
    }

}
