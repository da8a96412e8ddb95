/*
 * Builds a byte array in memory: output writes straight into buffer, so buffer.toByteArray()
 * returns everything written so far. Each byte array or UTF-8 string goes out behind a four-byte
 * big-endian length.
 */
package ch.solrerix.envelope;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EnvelopeWriter {

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public final DataOutputStream output = new DataOutputStream(buffer);

    public final void writeString(final String string) throws IOException {
        // An empty string yields length 0, which stays distinct from the -1 written for null.
        writeByteArray(string == null ? null : string.getBytes("UTF8"));
    }

    // a null array is written as length -1
    public final void writeByteArray(final byte[] buffer) throws IOException {
        if (buffer == null) {
            writeInt(-1);
        } else {
            writeInt(buffer.length);
            output.write(buffer);
        }
    }

    public final void writeInt(final int value) throws IOException {
        output.writeInt(value);
    }

}
