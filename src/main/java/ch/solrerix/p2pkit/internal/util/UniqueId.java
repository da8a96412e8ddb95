package ch.solrerix.p2pkit.internal.util;

import android.util.Base64;

import java.util.Arrays;
import java.util.Random;

/**
 * Short identifier of up to 16 bytes together with its Base64 encoding.
 */
public final class UniqueId {

    public final String encoded;

    private final byte[] bytes;

    /**
     * Generates an {@link UniqueId} using a {@link Random} number generator internally.
     */
    public UniqueId() {
        // A random id has 4 bytes, so its Base64 form is 8 characters, two of them "=" padding.
        // Random is not a cryptographic generator, and ids can collide.
        bytes = new byte[4];
        new Random().nextBytes(bytes);
        encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Creates an {@link UniqueId} instance from the bytes of a given byte array.
     * 
     * @param bytes
     *            not null or zero length. Must be <= 16 bytes
     */
    private UniqueId(byte[] bytes) {
        // Accepts 1 to 16 bytes. A 16-byte id encodes to 24 characters.
        if (bytes == null || bytes.length <= 0) {
            throw new IllegalArgumentException("id cannot be null or empty!");
        } else if (bytes.length > 16) {
            throw new IllegalArgumentException("id cannot be bigger than 16 bytes!");
        }
        // The array is copied in and out, so callers cannot change an id after it is created.
        this.bytes = bytes.clone();
        encoded = Base64.encodeToString(this.bytes, Base64.NO_WRAP);
    }

    /**
     * Generates a {@link UniqueId} instance from a given array containing the ID.
     * 
     * @param data
     *            a byte array of ID
     * @return an ID.
     */
    public static UniqueId fromBytes(byte[] data) {
        return new UniqueId(data);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        UniqueId other = (UniqueId) o;

        // Equality is by byte content, which matches hashCode.
        return Arrays.equals(bytes, other.getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
