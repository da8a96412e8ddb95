/*
 * Holds the outer frame that MessageCodec writes and reads: version, type code and encoded body.
 * version starts at 10, so every serialized message carries 10, and toString leaves it out.
 */
package ch.solrerix.envelope;

import java.util.Arrays;

public final class NetEnvelope {

    public int version = 10;

    public int messageType;

    public byte[] messageBody;

    @Override
    public String toString() {
        return new StringBuilder().append("SolrerixNetEnvelope [messageType=").append(messageType).append(", messageBody=")
                .append(Arrays.toString(messageBody)).append("]").toString();
    }
}
