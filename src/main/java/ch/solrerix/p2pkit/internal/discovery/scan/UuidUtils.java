/*
 * Turns the raw UUID bytes of a scan record into a ParcelUuid, for the 2-, 4- and 16-byte forms
 * Bluetooth advertising uses.
 */
package ch.solrerix.p2pkit.internal.discovery.scan;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads the service UUIDs of a scan record.
 */
final class UuidUtils {

    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private UuidUtils() {
    }

    /**
     * Reads a 16-, 32- or 128-bit UUID in little endian; the short ones are placed in the
     * Bluetooth base UUID, so bytes 0x0F 0x18 give 0000180F-0000-1000-8000-00805F9B34FB.
     */
    static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes.length == 16) {
            // The bytes come in reverse order: the first eight, read little endian, form the least
            // significant half, and the last eight form the most significant half.
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long leastSignificantBits = buffer.getLong();
            return new ParcelUuid(new UUID(buffer.getLong(), leastSignificantBits));
        }
        // Any length other than 2, 4 or 16 throws; a null array already fails when its length is
        // read.
        if (uuidBytes.length != 2 && uuidBytes.length != 4) {
            throw new IllegalArgumentException("Invalid UUID length: " + uuidBytes.length);
        }
        long shortUuid = 0;
        // Walks from the last byte to the first, so the little-endian input becomes a plain
        // number: 0x0F 0x18 gives 0x180F.
        for (int i = uuidBytes.length - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (uuidBytes[i] & 0xFF);
        }
        // Shifting by 32 moves the short value into the top 32 bits of the base's most significant
        // half, as in the example above.
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
