/*
 * Stand-in for the host platform's table definition of bill links: each entity's table gets an id
 * the first time it is asked for, the same id afterwards.
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefine {

    private static final Map<String, Long> TABLE_IDS = new LinkedHashMap<>();

    private final Long tableId;

    private TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    /** The table of an entity's bills. */
    public static synchronized TableDefine of(String entity) {
        return new TableDefine(TABLE_IDS.computeIfAbsent(entity, k -> (long) TABLE_IDS.size() + 1));
    }

    public Long getTableId() {
        return tableId;
    }

    /** The table with this id, or null when no entity's table has it. */
    public static synchronized TableDefine of(Long tableId) {
        return TABLE_IDS.containsValue(tableId) ? new TableDefine(tableId) : null;
    }

    /** The entity whose bills the table holds. */
    public synchronized String getEntityNumber() {
        return TABLE_IDS.entrySet().stream().filter(e -> e.getValue().equals(tableId)).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
