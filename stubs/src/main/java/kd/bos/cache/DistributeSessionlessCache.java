/*
 * Stand-in for the host platform's shared cache of one region: texts by key, in memory.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }
}
