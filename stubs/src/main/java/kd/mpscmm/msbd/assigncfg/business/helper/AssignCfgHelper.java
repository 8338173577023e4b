/*
 * Stand-in for the supply-chain master-data application's value-assignment configuration: rules
 * are the store's msbd_assigncfg rows (entity: the bill's entity number, trigger: the field whose
 * change fires the rule, entry: the entry the rule writes, the entity number for the header,
 * field and value: what it writes).
 */
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class AssignCfgHelper {

    /** Whether a rule of the entity fires on a change of the field. */
    public static boolean hasAssignCfg(String entityNumber, String field) {
        return !rules(entityNumber, field).isEmpty();
    }

    /**
     * The values the rules fired by the field write: for each row written (the changed row, or the
     * bill when a rule writes the header), the fields and values.
     */
    public static Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject trgEntity, String field) {
        Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>();
        String rowEntity = trgEntity.getDataEntityType().getName();
        for (DynamicObject rule : rules(entityNumber, field)) {
            if (rowEntity.equals(rule.getString("entry"))) {
                result.computeIfAbsent(trgEntity, row -> new HashMap<>()).put(rule.getString("field"), rule.get("value"));
            }
        }
        return result;
    }

    private static List<DynamicObject> rules(String entityNumber, String field) {
        if (!DataStore.entities().contains("msbd_assigncfg")) {
            return List.of();
        }
        QFilter filter = new QFilter("entity", "=", entityNumber).and("trigger", "=", field);
        return DataStore.select("msbd_assigncfg", filter.toArray());
    }
}
