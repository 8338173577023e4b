package kd.scmc.im.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * The objects keyed by the value at a property path ("warehouse.id" gives each object's
     * warehouse id); objects with no value there are left out, and the last of equal keys wins.
     */
    public static Map<Object, DynamicObject> getDynamicObjectMap(String keyPath, DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        // The path is trimmed and split on dots: " warehouse.id " gives warehouse, id.
        String[] names = keyPath.trim().split("\\.");
        for (DynamicObject object : objects) {
            Object value = object;
            for (int i = 0; i < names.length && value instanceof DynamicObject; i++) {
                DynamicObject owner = (DynamicObject) value;
                // The step "id" reads the primary key rather than a property named id.
                value = "id".equals(names[i]) ? owner.getPkValue() : owner.get(names[i]);
            }
            if (value != null) {
                // The map keeps first-insert order; a later equal key replaces the object but
                // keeps its slot.
                map.put(value, object);
            }
        }
        return map;
    }

    /** The first array followed by the others, in one array of the first's type. */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps the first array's runtime type, so the result is the same kind of array.
        T[] result = java.util.Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
