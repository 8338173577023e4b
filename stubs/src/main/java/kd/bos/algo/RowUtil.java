/*
 * Stand-in for the host platform's row helpers: a data-set row as an array (a copy) or as a map by column.
 */
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowUtil {

    public static Object[] toArray(Row row) {
        return row.valuesCopy();
    }

    public static Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        Object[] values = row.valuesCopy();
        for (int i = 0; i < values.length; i++) {
            map.put(row.fieldNames().get(i), values[i]);
        }
        return map;
    }
}
