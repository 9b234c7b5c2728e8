/*
 * Keeps only the raw bytes of each data group; the TreeMap yields ascending numbers, so keys 14,
 * 1, 2 come out as 1, 2, 14, whatever the input map's order.
 */
package nl.galtatia.mrtd;

import java.util.Map;
import java.util.TreeMap;

public class InterpreterUtil {

    /**
     * Projects data groups to their raw bytes, ordered by number.
     */
    public static Map<Integer, byte[]> toDataGroupBytes(Map<Integer, InterpretedBytes<Object>> dataGroups) {
        Map<Integer, byte[]> result = new TreeMap<>();
        for (Map.Entry<Integer, InterpretedBytes<Object>> entry : dataGroups.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getRawBytes());
        }
        return result;
    }
}
