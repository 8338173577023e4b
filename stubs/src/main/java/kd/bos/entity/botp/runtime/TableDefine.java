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
}
