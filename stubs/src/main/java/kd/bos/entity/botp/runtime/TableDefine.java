/*
 * Stand-in for the host platform's table definition of bill links: each entity's table gets an id
 * the first time it is asked for, the same id afterwards. A data file fixes an entity's table id
 * with a bos_entityobject row of that number: its id is the table id (so link rows can name it).
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class TableDefine {

    private static final Map<String, Long> TABLE_IDS = new LinkedHashMap<>();

    private final Long tableId;

    private String entityKey;

    private TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    /** The table of an entity's bills. */
    public static synchronized TableDefine of(String entity) {
        for (DynamicObject row : DataStore.all("bos_entityobject")) {
            if (entity.equals(row.getString("number"))) {
                return new TableDefine(row.getLong("id"));
            }
        }
        return new TableDefine(TABLE_IDS.computeIfAbsent(entity, k -> (long) TABLE_IDS.size() + 1));
    }

    /** The table of an entity's entry (or header, when the key is the entity's number). */
    public static TableDefine of(String entity, String entityKey) {
        TableDefine table = of(entity);
        table.entityKey = entityKey;
        return table;
    }

    /** The table of an entity's entry rows, with its own id ("entity#entry" in the register). */
    public static synchronized TableDefine ofEntry(String entity, String entryKey) {
        TableDefine table = new TableDefine(TABLE_IDS.computeIfAbsent(entity + "#" + entryKey, k -> (long) TABLE_IDS.size() + 1));
        table.entityKey = entryKey;
        return table;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The entry key the table holds (the entity's number for its header). */
    public String getEntityKey() {
        if (entityKey == null) {
            // An entry table registered by ofEntry names its entry after the "#".
            String name = TABLE_IDS.entrySet().stream().filter(e -> e.getValue().equals(tableId)).map(Map.Entry::getKey).findFirst().orElse("");
            return name.contains("#") ? name.split("#")[1] : getEntityNumber();
        }
        return entityKey;
    }

    /** The table with this id, or null when no entity's table has it. */
    public static synchronized TableDefine of(Long tableId) {
        for (DynamicObject row : DataStore.all("bos_entityobject")) {
            if (row.getLong("id") == tableId) {
                return new TableDefine(tableId);
            }
        }
        return TABLE_IDS.containsValue(tableId) ? new TableDefine(tableId) : null;
    }

    /** The entity whose bills the table holds. */
    public synchronized String getEntityNumber() {
        for (DynamicObject row : DataStore.all("bos_entityobject")) {
            if (row.getLong("id") == tableId) {
                return row.getString("number");
            }
        }
        String name = TABLE_IDS.entrySet().stream().filter(e -> e.getValue().equals(tableId)).map(Map.Entry::getKey).findFirst().orElse(null);
        return name == null ? null : name.split("#")[0];
    }
}
