package ch.solrerix.p2pkit.internal.util;

import java.util.UUID;

/**
 * Helper class for expanding 16-bit UUIDs with the Bluetooth base UUID.
 * 
 */
public final class ShortUuid {

    /**
     * Expands the 16-bit part of a UUID with the Bluetooth base UUID, to get the normal 128 bit
     * UUID representation.
     * <p/>
     * For a UUID such as xxxx1234-..., the expanded UUID is: 00001234-0000-1000-8000-00805F9B34FB.
     * 
     * @param uuid
     *            the UUID whose characters 4 to 8 hold the 16-bit value
     * @return the corresponding 128-bit standard UUID
     */
    public static UUID expand(UUID uuid) {
        String baseUuidString = "0000FFFF-0000-1000-8000-00805F9B34FB";

        String shortUuidString = uuid.toString();

        StringBuilder longUuidBuilder = new StringBuilder(baseUuidString);
        // Characters 4 to 8 of the string form are the 16-bit value. "abcd1234-…" gives
        // "00001234-0000-1000-8000-00805F9B34FB". Case does not matter to fromString.
        longUuidBuilder.replace(4, 8, shortUuidString.substring(4, 8));
        String longUuidString = longUuidBuilder.toString();

        return UUID.fromString(longUuidString);
    }
}
