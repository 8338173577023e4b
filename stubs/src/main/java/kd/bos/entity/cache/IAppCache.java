/*
 * Stand-in for the host platform's application cache: values an application keeps between
 * requests, by key.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Keeps the value for the given seconds (the stand-in keeps it for the run). */
    void put(String key, Object value, int timeoutSeconds);
}
