package ch.solrerix.envelope;

/**
 * Carries the envelope version that MessageCodec passes in, which readFrom methods treat as the
 * sender's version.
 */
public final class TypedEnvelopeReader extends EnvelopeReader {

    public final int version;

    public TypedEnvelopeReader(final int version, final byte[] buffer) {
        super(buffer);

        this.version = version;
    }

}
