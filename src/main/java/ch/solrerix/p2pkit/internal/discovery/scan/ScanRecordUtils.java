/*
 * Formats the keyed byte arrays of a scan record as text such as {1=[2, 3], 4=[5]}. There is one
 * method for SparseArray and one for Map; a null container becomes "null" and an empty one "{}".
 */
package ch.solrerix.p2pkit.internal.discovery.scan;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Map;

/**
 * Prints the data maps of a scan record, with the bytes of each entry.
 */
final class ScanRecordUtils {

    private ScanRecordUtils() {
    }

    static String toString(SparseArray<byte[]> array) {
        if (array == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        // SparseArray keeps its keys sorted, so entries print in ascending key order.
        for (int i = 0; i < array.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(array.keyAt(i)).append('=')
                    .append(Arrays.toString(array.valueAt(i)));
        }
        return builder.append('}').toString();
    }

    static <T> String toString(Map<T, byte[]> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<T, byte[]> entry : map.entrySet()) {
            // Before the first entry the builder holds only "{", so a length of 1 means no
            // separator yet. Entries follow the map's own iteration order.
            builder.append(builder.length() == 1 ? "" : ", ").append(entry.getKey()).append('=')
                    .append(Arrays.toString(entry.getValue()));
        }
        return builder.append('}').toString();
    }
}
