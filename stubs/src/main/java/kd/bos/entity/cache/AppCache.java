/*
 * Stand-in for the host platform's application caches: one in-memory cache per application id,
 * living as long as the run (a new data file starts them empty). A value read as text is the
 * text of the value kept, as the host's caches keep values as text.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** The cache of the application. */
    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        return type == String.class && value != null ? type.cast(String.valueOf(value)) : type.cast(value);
    }

    /** Empties every application's cache. */
    public static void clearAll() {
        CACHES.clear();
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }
}
