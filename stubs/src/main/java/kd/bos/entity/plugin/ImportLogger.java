/*
 * Stand-in for the host platform's import log: messages by file row; fail() marks the row of the
 * last message as failed. The launcher prints the messages.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final List<Map<String, Object>> logs = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("row", rowIndex);
        log.put("message", message);
        log.put("failed", Boolean.FALSE);
        logs.add(log);
        return this;
    }

    public ImportLogger fail() {
        if (!logs.isEmpty()) {
            logs.get(logs.size() - 1).put("failed", Boolean.TRUE);
        }
        return this;
    }

    /** The messages logged, in order: row, message, failed. */
    public List<Map<String, Object>> getLogs() {
        return logs;
    }
}
