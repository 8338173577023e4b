/*
 * Stand-in for the sales application's kit service: expands a kit parent row of a sales order
 * (store entity sm_salorder, entry billentry) into its children for a parent base quantity. The
 * children are the order rows of kitproducttype "kitchild" whose pid is the parent row's id; each
 * carries kitqty (child base quantity per parentqty parents, parentqty 1 when absent) and
 * storageout (whether the child goes out of stock).
 */
package kd.bos.standin.service.scmc.sm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class SalService {

    /**
     * For each {billEntity, billId, billEntryId, baseQty}: under the entry id (a number key, as the
     * JSON of a map keyed by long ids writes it), {"status":
     * "SUCCESS" or "FAIL", "child": {child row id: {baseQty, kitQty, parentQty, storageOut}}}, as JSON.
     */
    public String expandKitStructure(List<Map<String, Object>> parameters) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> parameter : parameters) {
            Object entryId = parameter.get("billEntryId");
            DynamicObject order = DataStore.find(String.valueOf(parameter.get("billEntity")), parameter.get("billId"));
            Map<String, Object> kit = new LinkedHashMap<>();
            Map<String, Object> children = new LinkedHashMap<>();
            boolean found = false;
            for (DynamicObject row : order == null ? List.<DynamicObject>of() : order.getDynamicObjectCollection("billentry")) {
                found |= Values.compare(row.getPkValue(), entryId) == 0;
                if ("kitchild".equals(row.getString("kitproducttype")) && Values.compare(row.get("pid"), entryId) == 0) {
                    // Quantities go out with ten places, so that the JSON reads back as decimals.
                    BigDecimal kitQty = row.getBigDecimal("kitqty").setScale(10);
                    BigDecimal parentQty = (row.get("parentqty") == null ? BigDecimal.ONE : row.getBigDecimal("parentqty")).setScale(10);
                    Map<String, Object> child = new LinkedHashMap<>();
                    child.put("baseQty", Values.toDecimal(parameter.get("baseQty")).multiply(kitQty).divide(parentQty, 10, RoundingMode.HALF_UP));
                    child.put("kitQty", kitQty);
                    child.put("parentQty", parentQty);
                    child.put("storageOut", row.getBoolean("storageout"));
                    children.put(String.valueOf(row.getPkValue()), child);
                }
            }
            kit.put("status", found ? "SUCCESS" : "FAIL");
            kit.put("child", children);
            result.put(Values.toDecimal(entryId).longValue(), kit);
        }
        return JSON.toJSONString(result);
    }
}
