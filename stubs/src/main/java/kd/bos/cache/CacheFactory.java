/*
 * Stand-in for the host platform's cache factory: one process-wide factory whose named caches
 * live in memory for the life of the run (the host's shared, distributed caches).
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new LinkedHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The shared cache of that region, made on first use. */
    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties every cache (the launcher does so before a job). */
    public synchronized void clear() {
        caches.clear();
    }
}
