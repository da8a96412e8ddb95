/*
 * Converts between a BeaconPacket tagged with a 24-bit app id and the byte layout documented on
 * the class. The first constructor validates values for sending, and toBytes writes the header and
 * then the payload. The other constructor parses received bytes, checking the length byte and the
 * version before copying the payload out. Both paths use version 0 and little-endian app id bytes,
 * so the output of toBytes parses back to the same app id.
 */
package ch.solrerix.p2pkit.internal.discovery.packet;

import ch.solrerix.p2pkit.internal.discovery.bluetooth.BeaconPacket;

import java.util.Arrays;

/**
 * +---------------------------------------------------------------------------+
 * | byte 0 - packet length (without this byte)                                |
 * +---------------------------------------------------------------------------+
 * | byte 1 - bits 7:4   | bits 3:0                                            |
 * | version             | reserved (MUST be 0)                                |
 * +---------------------------------------------------------------------------+
 * | byte 2 - bits 7:0   | byte 3 - bits 15:8  | byte 4 - bits 23:16           |
 * | app id                                                                    |
 * +---------------------------------------------------------------------------+
 * | byte 5 and following - BeaconPacket bytes                                 |
 * +---------------------------------------------------------------------------+
 */
public final class DiscoveryPacket {
    private final byte version;
    private final byte reserved;

    public final int appId;
    public final BeaconPacket payload;

    public DiscoveryPacket(BeaconPacket payload, int appId) {
        if (payload == null) throw new IllegalArgumentException("DiscoveryPacket cannot be null!");
        // 0xffffff is the largest value the three app id bytes can hold.
        if (appId > 0xffffff || appId < 0)
            throw new IllegalArgumentException("App id out of range, must be between 0 and 16777215!");
        this.version = 0;
        this.reserved = 0;
        this.appId = appId;
        this.payload = payload;
    }

    public DiscoveryPacket(byte[] bytes) {
        // Six is the five header bytes plus at least one payload byte.
        if (bytes.length < 6) {
            throw new IllegalArgumentException("Wifi discovery packet is too short!");
        }
        // The length byte, read unsigned, counts everything after itself, so it must equal the
        // array length minus one.
        if (bytes.length != (bytes[0] & 0xff) + 1) {
            throw new IllegalArgumentException("Wrong wifi packet size");
        }
        this.version = (byte) ((bytes[1] & 0xff) >> 4);
        // After the shift the nibble is 0 to 15, so only version 0 is accepted. The reserved low
        // bits are not checked and are stored as 0.
        if (version > 0 || version < 0) throw new IllegalArgumentException("Protocol version not supported!");
        this.reserved = 0;
        // Little-endian: if bytes 2, 3 and 4 are 0x01, 0x02 and 0x03, the app id is 0x030201,
        // which is 197121.
        this.appId = (bytes[4] & 0xff) << 16 | (bytes[3] & 0xff) << 8 | bytes[2] & 0xff;
        this.payload = new BeaconPacket(Arrays.copyOfRange(bytes, 5, (bytes[0] & 0xff) + 1));
    }

    public final byte[] toBytes() {
        byte[] payloadBytes = payload.toBytes();
        byte[] bytes = new byte[5 + payloadBytes.length];
        bytes[0] = (byte) (bytes.length - 1);
        bytes[1] = (byte) (version << 4 | reserved & 0x0f);
        // App id 0x0A0B0C is written as 0x0C, 0x0B, 0x0A, the order the byte-array constructor
        // reads back.
        bytes[2] = (byte) (appId & 0xff);
        bytes[3] = (byte) ((appId >> 8) & 0xff);
        bytes[4] = (byte) ((appId >> 16) & 0xff);
        System.arraycopy(payloadBytes, 0, bytes, 5, payloadBytes.length);
        return bytes;
    }
}
