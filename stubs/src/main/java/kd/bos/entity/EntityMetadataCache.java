/*
 * Stand-in for the host platform's metadata cache: an entity's type as the data file defines it.
 */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }

    /**
     * The operations of an entity: the "operations" rows (key, type, parameter) of its bos_formmeta
     * row (matched by number), each a map {key, type, parameter: {parameter: text}}, the
     * parameter's JSON given as text or as an object.
     */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityNumber) {
        java.util.List<java.util.Map<String, Object>> operations = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject meta : DataStore.select("bos_formmeta",
                new kd.bos.orm.query.QFilter("number", "=", entityNumber).toArray())) {
            for (kd.bos.dataentity.entity.DynamicObject row : meta.getDynamicObjectCollection("operations")) {
                Object parameter = row.get("parameter");
                java.util.Map<String, Object> operation = new java.util.LinkedHashMap<>();
                operation.put("key", row.getString("key"));
                operation.put("type", row.getString("type"));
                operation.put("parameter", java.util.Map.of("parameter", parameter == null || parameter instanceof String
                        ? String.valueOf(parameter) : com.alibaba.fastjson.JSON.toJSONString(parameter)));
                operations.add(operation);
            }
        }
        return operations;
    }

    /** The table of an entity's bills, as the bill links name it. */
    public static TableDefine loadTableDefine(String entityNumber, String tableName) {
        return TableDefine.of(entityNumber, tableName);
    }

    /** The table of bill links with this id. */
    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }
}
