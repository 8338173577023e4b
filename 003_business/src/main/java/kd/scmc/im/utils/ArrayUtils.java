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
        String[] names = keyPath.trim().split("\\.");
        for (DynamicObject object : objects) {
            Object value = object;
            for (int i = 0; i < names.length && value instanceof DynamicObject; i++) {
                DynamicObject owner = (DynamicObject) value;
                value = "id".equals(names[i]) ? owner.getPkValue() : owner.get(names[i]);
            }
            if (value != null) {
                map.put(value, object);
            }
        }
        return map;
    }
}
