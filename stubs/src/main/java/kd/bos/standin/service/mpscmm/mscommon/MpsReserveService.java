/*
 * Stand-in for the supply-chain common application's total-reservation settings service. The
 * settings are the store's msmod_aggregate_setting object: "enable" (total reservation on),
 * "fields" (the reserve record's fields the reservation totals by, comma-separated), the entry
 * "scenes" (scene, showqty, controllevel: per scene such as "showreport") and the entry "cols"
 * (reservecol, billcol: which reserve-record field, stored as "s_" + reservecol, takes which
 * balance field).
 */
package kd.bos.standin.service.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class MpsReserveService {

    private static DynamicObject setting() {
        return DataStore.all("msmod_aggregate_setting").stream().findFirst().orElse(null);
    }

    /** Whether total reservation is on. */
    public boolean getAggregate() {
        DynamicObject setting = setting();
        return setting != null && setting.getBoolean("enable");
    }

    /** Per scene, whether the totals show. */
    public Map<String, Boolean> totalAggQty() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        scenes().forEach(scene -> map.put(scene.getString("scene"), scene.getBoolean("showqty")));
        return map;
    }

    /** Per scene, the control level ("strongcon" refuses, others warn). */
    public Map<String, String> controLevel() {
        Map<String, String> map = new LinkedHashMap<>();
        scenes().forEach(scene -> map.put(scene.getString("scene"), scene.getString("controllevel")));
        return map;
    }

    /** The reserve-record fields the reservation totals by. */
    public List<String> getAggregateField() {
        List<String> fields = new ArrayList<>();
        DynamicObject setting = setting();
        if (setting != null && setting.getString("fields") != null) {
            for (String field : setting.getString("fields").split(",")) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** Reserve-record field to balance field. */
    public Map<String, String> colsBillMap() {
        Map<String, String> map = new LinkedHashMap<>();
        cols().forEach(col -> map.put(col.getString("reservecol"), col.getString("billcol")));
        return map;
    }

    /** Balance field to reserve-record field. */
    public Map<String, String> colsMap() {
        Map<String, String> map = new LinkedHashMap<>();
        cols().forEach(col -> map.put(col.getString("billcol"), col.getString("reservecol")));
        return map;
    }

    private static List<DynamicObject> scenes() {
        DynamicObject setting = setting();
        return setting == null ? List.of() : setting.getDynamicObjectCollection("scenes");
    }

    private static List<DynamicObject> cols() {
        DynamicObject setting = setting();
        return setting == null ? List.of() : setting.getDynamicObjectCollection("cols");
    }
}
