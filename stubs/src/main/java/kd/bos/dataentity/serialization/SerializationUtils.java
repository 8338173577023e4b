/*
 * Stand-in for the host platform's serialization utilities: objects to JSON text and back.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class SerializationUtils {

    /** The object as JSON; a data entity in it as the data file writes it, with its id and loaded fields. */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object instanceof DynamicObject ? DataStore.billToJson((DynamicObject) object) : object,
                (ValueFilter) (owner, name, value) -> value instanceof DynamicObject ? DataStore.billToJson((DynamicObject) value) : value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text != null && Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class)) {
            // a map reads back as the host's does: objects in it LinkedHashMap, arrays ArrayList
            return type.cast(plain(JSON.parse(text)));
        }
        return JSON.parseObject(text, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    /** The JSON array text's items as the given type (an empty list for null). */
    public static <T> java.util.List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null ? new java.util.ArrayList<>() : JSON.parseArray(text, type);
    }

    /** The object as Base64 of its Java serialization (a page cache holds only strings). */
    public static String serializeToBase64(Object object) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The object serializeToBase64 wrote: a new copy on every call. */
    public static Object deSerializeFromBase64(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
