/*
 * Stand-in for the host platform's application-log service: ServiceFactory gives one that writes
 * each log as an object of the store's "bos_applog" entity, so the launcher prints it.
 */
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo log);

    /** Writes each log of the list, in order. */
    default void addBatchLog(java.util.List<AppLogInfo> logs) {
        logs.forEach(this::addLog);
    }
}
