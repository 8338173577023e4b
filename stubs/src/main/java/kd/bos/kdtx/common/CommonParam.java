/*
 * Stand-in for the host platform's eventual-consistency parameter: the named values handed to a
 * service that the eventual-consistency machinery runs.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** The named value as text (null when absent). */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof String ? (String) value : com.alibaba.fastjson.JSON.toJSONString(value);
    }

    /** A parameter holding the map's entries, keyed by their text. */
    public static CommonParam valueOf(Map<?, ?> values) {
        CommonParam param = new CommonParam();
        values.forEach((key, value) -> param.put(String.valueOf(key), value));
        return param;
    }
}
