/*
 * Base for every wire message: getType ties a class to its type code, writeTo emits the body, and
 * readFrom fills a fresh instance from a body in the same field order.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public abstract class Message {

    public abstract MessageType getType();

    public abstract void readFrom(TypedEnvelopeReader reader) throws IOException;

    public abstract void writeTo(EnvelopeWriter writer) throws IOException;

}
