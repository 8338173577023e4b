/*
 * Stand-in for the quality application's inspection service: a material needs inspection at an
 * inspection org when the store's qc_inspectcfg holds a row for that material (ref bd_material)
 * and org (ref bos_org), and, where the row names a business type (ref bd_biztype), that type.
 */
package kd.bos.standin.service.scmc.qc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class InspectionService {

    /** The ids of the rows ({id, materialId, inspectOrgId, bizType}) that need inspection. */
    public List<Object> needInspect(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (DynamicObject config : DataStore.all("qc_inspectcfg")) {
                DynamicObject bizType = config.getDynamicObject("biztype");
                if (Values.compare(config.get("material"), row.get("materialId")) == 0
                        && Values.compare(config.get("inspectorg"), row.get("inspectOrgId")) == 0
                        && (bizType == null || Values.compare(bizType, row.get("bizType")) == 0)) {
                    ids.add(row.get("id"));
                    break;
                }
            }
        }
        return ids;
    }
}
