/*
 * Reads big-endian ints and length-prefixed byte arrays and UTF-8 strings from an in-memory byte
 * array, in the layout EnvelopeWriter produces. readString goes through readByteArray, so strings
 * share its null marker and its length checks.
 */
package ch.solrerix.envelope;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class EnvelopeReader {

    /**
     * Left public so callers can read plain ints and longs directly between the length-prefixed
     * fields.
     */
    public final DataInputStream input;

    public EnvelopeReader(final byte[] buffer) {
        input = new DataInputStream(new ByteArrayInputStream(buffer));
    }

    public final String readString() throws IOException {
        byte[] data = readByteArray();
        if (data == null) {
            return null;
        }
        return new String(data, "UTF8");
    }

    // a length of -1 marks a null array
    public final byte[] readByteArray() throws IOException {
        int length = input.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Invalid array length: " + length);
        }
        // Checking against the bytes left before allocating means a corrupt length such as
        // 2,000,000,000 fails at once with EOFException instead of allocating a huge array.
        if (length > input.available()) {
            throw new EOFException("Array length " + length + " exceeds remaining data");
        }

        byte data[] = new byte[length];
        input.readFully(data);
        return data;
    }

}
