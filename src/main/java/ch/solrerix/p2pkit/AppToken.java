/*
 * Derives two fixed identifiers from an app token string by hashing its UTF-8 bytes with SHA-512.
 * A UUID comes from hash bytes 16 to 31, and a 24-bit short id comes from bytes 2 to 4. The
 * token's validation state is kept separately and starts as INVALID. TokenState maps numeric codes
 * reported by the server onto its constants.
 */
package ch.solrerix.p2pkit;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

public final class AppToken {

    final public String		token;
    final public UUID       nodeId;
    final public int        shortId;
    /**
     * Package-private and mutable, unlike the final identifiers, so the verified state can be
     * assigned after construction.
     */
    TokenState              state = TokenState.INVALID;

    /**
     * Tokens over 500 characters are refused before any hashing. Every failure inside the try,
     * including a missing UTF-8 charset, comes out as a RuntimeException that wraps the cause.
     */
    AppToken(String token) {
        if (token.length() > 500) {
            throw new RuntimeException("Not a valid token");
        }
        this.token = token;
        try {
            byte[] hash = computeSha512(this.token.getBytes("UTF-8"));

            byte[] nodeIdByteArray = Arrays.copyOfRange(hash, 16, 32);
            if (nodeIdByteArray.length != 16) {
                throw new IllegalArgumentException("Illegal length of the node id byte array");
            }
            // ByteBuffer reads big-endian, so the first eight copied bytes become the UUID's most
            // significant half and the next eight become the least significant half.
            ByteBuffer byteBuffer = ByteBuffer.wrap(nodeIdByteArray);
            long high = byteBuffer.getLong();
            long low = byteBuffer.getLong();
            nodeId = new UUID(high, low);

            // Example: hash bytes 2, 3 and 4 of 0x01, 0x02 and 0x03 give shortId 0x030201, which
            // is 197121. The result always lies between 0 and 16777215.
            byte[] shortIdByteArray = Arrays.copyOfRange(hash, 2, 5);
            int shortIdLength = shortIdByteArray.length;
            if (shortIdLength < 3) {
                throw new IllegalArgumentException("byte array must have a length of at least 3!");
            }
            // little-endian 24-bit value from hash bytes 2..4
            shortId = (shortIdByteArray[2] & 0xff) << 16 |
                      (shortIdByteArray[1] & 0xff) << 8 |
                      (shortIdByteArray[0] & 0xff);
        } catch (Exception e) {
            throw new RuntimeException("Error while decoding the token", e);
        }

    }

    private static byte[] computeSha512(byte[] bytesToHash) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return digester.digest(bytesToHash);
    }

    @SuppressWarnings("unused")
    public enum TokenState {
        VALID(0),
        INVALID(1),
        INVALID_BUNDLE_ID(4),
        OFFLINE(5);

        private final int code;

        TokenState(int code) {
            this.code = code;
        }

        /**
         * Unknown codes, including 2 and 3, fall back to INVALID instead of failing, so any
         * integer from the server yields a constant.
         */
        public static TokenState fromCode(int code) {
            TokenState result;
            switch (code) {
                case 0:
                    result = VALID;
                    break;
                case 1:
                    result = INVALID;
                    break;
                case 4:
                    result = INVALID_BUNDLE_ID;
                    break;
                case 5:
                    result = OFFLINE;
                    break;
                default
                        :
                    result = INVALID;
                    break;
            }
            return result;
        }
    }
}
