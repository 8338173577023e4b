/*
 * Stand-in for the host platform's serialization utilities: objects to JSON text and back.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    /** The JSON array text's items as the given type (an empty list for null). */
    public static <T> java.util.List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null ? new java.util.ArrayList<>() : JSON.parseArray(text, type);
    }
}
