package ch.solrerix.p2pkit.internal.discovery.scan;

import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a scan record from Bluetooth LE scan.
 */
public final class ScanRecord2 {

    // Flags of the advertising data.
    private final int advertiseFlags;

    /**
     * Null when the record carried no service UUID, never an empty list.
     */
    @Nullable public final List<ParcelUuid> serviceUuids;

    // Manufacturer specific data
    public final SparseArray<byte[]> manufacturerData;

    // Service data
    public final Map<ParcelUuid, byte[]> serviceData;

    // TX power level
    private final int txPowerLevel;

    // Device name
    public final String deviceName;

    // Raw bytes of scan record.
    private final byte[] rawBytes;

    private ScanRecord2(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData, Map<ParcelUuid, byte[]> serviceData, int advertiseFlags, int txPowerLevel, String deviceName, byte[] rawBytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = deviceName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.rawBytes = rawBytes;
    }

    /**
     * Parse scan record bytes to {@link ScanRecord2}.
     */
    public static ScanRecord2 parseRecord(byte[] scanRecord) {
        // A null input yields null rather than an empty record.
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        // -1 and Integer.MIN_VALUE mark the flags and TX power as absent.
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<ParcelUuid, byte[]>();

        try {
            while (currentPos < scanRecord.length) {
                // Each field is a length byte, a type byte and length - 1 data bytes; for example,
                // length 3 with type 3 carries one 16-bit UUID in two bytes.
                int length = scanRecord[currentPos++] & 0xFF;

                // Length byte == 0 indicates end of payload.
                if (length == 0) {
                    break;
                }

                final int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;

                switch (fieldType) {
                    case 1: // flags
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 2: // 16 bit service UUIDs, partial
                    case 3: // 16 bit service UUIDs, complete
                        parseUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 4: // 32 bit service UUIDs, partial
                    case 5: // 32 bit service UUIDs, complete
                        parseUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 6: // 128 bit service UUIDs, partial
                    case 7: // 128 bit service UUIDs, complete
                        parseUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 8: // short local name
                    case 9: // complete local name
                        // Decoded with the platform default charset.
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 10: // TX power level
                        // Read as a signed byte, so the level ranges from -128 to 127.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 22: // service data
                        // The first two bytes of the service data are the service data UUID.
                        // The rest bytes are service data.
                        int serviceUuidLength = 2;
                        // Only 16-bit service data UUIDs are handled; a field shorter than two
                        // data bytes gives a negative length and throws, which lands in the catch
                        // below.
                        byte[] serviceDataUuidBytes = extractBytes(scanRecord, currentPos,
                                serviceUuidLength);
                        ParcelUuid serviceDataUuid = UuidUtils.parseUuidFrom(serviceDataUuidBytes);
                        byte[] serviceDataArray = extractBytes(scanRecord,
                                currentPos + serviceUuidLength, dataLength - serviceUuidLength);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    case 255: // manufacturer specific data
                        // The first two bytes of the manufacturer specific data are
                        // manufacturer ids in little endian.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +
                                (scanRecord[currentPos] & 0xFF);
                        // For example, bytes 0x34 0x12 give id 0x1234. A repeated id overwrites
                        // the earlier entry.
                        byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2,
                                dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Skips the data of every field whatever its type, so unknown types are passed
                // over.
                currentPos += dataLength;
            }

            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
            return new ScanRecord2(serviceUuids, manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            // Any index or size error from a truncated or malformed record ends here. Unlike a
            // successful parse, the manufacturer and service data maps are null in this case.
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new ScanRecord2(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    @Override
    public String toString() {
        return "ScanRecord [mAdvertiseFlags=" + advertiseFlags
                + ", mServiceUuids=" + serviceUuids
                + ", mManufacturerSpecificData=" + ScanRecordUtils.toString(manufacturerData)
                + ", mServiceData=" + ScanRecordUtils.toString(serviceData)
                + ", mTxPowerLevel=" + txPowerLevel
                + ", mDeviceName=" + deviceName
                + "]";
    }

    // Parse service UUIDs.
    private static int parseUuids(byte[] scanRecord, int currentPos, int dataLength,
                                  int uuidLength, List<ParcelUuid> serviceUuids) {
        // Reads uuidLength bytes per UUID until dataLength is used up, keeping the order of the
        // record.
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos,
                    uuidLength);
            serviceUuids.add(UuidUtils.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    // Helper method to extract bytes from byte array.
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // Throws when start and length run past the array or length is negative; parseRecord
        // relies on catching this.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }
}
