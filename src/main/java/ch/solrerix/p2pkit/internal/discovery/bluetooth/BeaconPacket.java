/*
 * Serializes an ephemeral id into a beacon packet and parses one back, rejecting any protocol
 * version other than 0. The header packs four version bits, eight flag bits and four bits holding
 * the id length minus one, so ids of 1 to 16 bytes fit, and the id bytes follow from offset 2.
 * Equality and hashing both work on the encoded bytes.
 */
package ch.solrerix.p2pkit.internal.discovery.bluetooth;

import android.util.Base64;

import ch.solrerix.p2pkit.internal.util.UniqueId;

import java.util.Arrays;

/**
 * Beacon packet consisting of a two byte header (version, flags, id length) followed by the ephemeral id.
 */
public final class BeaconPacket {
    private final static byte PROTOCOL_VERSION = 0x0;
    public final byte version;
    private final byte flags;
    private final byte idLength;
    public final UniqueId ephemeralId;

    public BeaconPacket(UniqueId ephemeralId) {
        if (ephemeralId == null) {
            throw new IllegalArgumentException("EphemeralId cannot be null!");
        }
        this.version = PROTOCOL_VERSION;
        // Default flags; with version 0 and a 16-byte id they encode as the header 0x0C 0x0F.
        this.flags = (byte) 0xC0;
        this.idLength = (byte) ephemeralId.getBytes().length;
        this.ephemeralId = ephemeralId;
    }

    public BeaconPacket(byte[] packet) {
        // Three bytes is the least a valid packet can have: two header bytes and an id of at least
        // one byte.
        if (packet == null || packet.length < 3) {
            throw new IllegalArgumentException("Invalid packet length!");
        }

        // evaluate first byte
        version = (byte) ((packet[0] & 0xFF) >> 4);
        if (version > 0 || version < 0) {
            throw new IllegalArgumentException("Protocol version not supported");
        }
        // Flags straddle both header bytes: the low nibble of byte 0 becomes their high nibble and
        // the high nibble of byte 1 their low nibble, so 0x0C 0x0F gives 0xC0.
        flags = (byte) (packet[0] << 4 | (packet[1] & 0xFF) >> 4);

        // evaluate second byte
        idLength = (byte) ((packet[1] & 0xF) + 1);
        if (packet.length < 2 + idLength) {
            throw new IllegalArgumentException(
                    "ephemeral id length cannot be bigger than packet length - header length");
        }

        // extract ephemeral id as byte array
        ephemeralId = UniqueId.fromBytes(Arrays.copyOfRange(packet, 2, 2 + idLength));
    }

    public BeaconPacket(String base64Packet) {
        this(Base64.decode(base64Packet, Base64.NO_WRAP));
    }

    public byte[] toBytes() {
        byte packet[] = new byte[2 + idLength];
        packet[0] = (byte) (version << 4 | (flags & 0xFF) >> 4 & 0xF);
        packet[1] = (byte) (flags << 4 | (idLength - 1) & 0xF);
        System.arraycopy(ephemeralId.getBytes(), 0, packet, 2, idLength);
        return packet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BeaconPacket that = (BeaconPacket) o;
        // Two packets are equal exactly when they serialize to the same bytes.
        return Arrays.equals(this.toBytes(), that.toBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }
}
