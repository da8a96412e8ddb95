/*
 * Base for messages sent between proxies on behalf of an app; it writes and reads a header of app
 * ID, sender proxy ID and recipient proxy ID. Subclasses call super.readFrom and super.writeTo
 * before their own fields, so both ends agree on field positions.
 */
package ch.solrerix.messaging.message;

import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.envelope.TypedEnvelopeReader;

import java.io.IOException;

public abstract class RoutedMessage extends Message {

    /**
     * Set from the envelope version on read; it is not part of the body and is never written.
     */
    protected int protocolVersion;

    protected int appId;

    protected String senderProxyId;

    protected String recipientProxyId;

    @Override
    public void readFrom(TypedEnvelopeReader reader) throws IOException {
        protocolVersion = reader.version;
        appId = reader.input.readInt();
        senderProxyId = reader.readString();
        // Either proxy ID comes back null when the sender wrote the -1 marker.
        recipientProxyId = reader.readString();
    }

    @Override
    public void writeTo(EnvelopeWriter writer) throws IOException {
        writer.writeInt(appId);
        writer.writeString(senderProxyId);
        writer.writeString(recipientProxyId);
    }

    public final int getAppId() {
        return appId;
    }

    public final void setAppId(int appId) {
        this.appId = appId;
    }

    public final String getSenderProxyId() {
        return senderProxyId;
    }

    public final void setSenderProxyId(String senderProxyId) {
        this.senderProxyId = senderProxyId;
    }

    public final String getRecipientProxyId() {
        return recipientProxyId;
    }

    public final void setRecipientProxyId(String recipientProxyId) {
        this.recipientProxyId = recipientProxyId;
    }

}
