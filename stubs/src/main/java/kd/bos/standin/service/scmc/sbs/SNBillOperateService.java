/*
 * Stand-in for the supply-chain base application's serial-number operation service: when a bill
 * is submitted, unsubmitted, audited or unaudited, the relations of its rows (sbs_billsnrelation)
 * take the bill's new status (billstatus A/B/C), which tells the application whether the serial
 * numbers are taken by a bill in progress or in stock.
 */
package kd.bos.standin.service.scmc.sbs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class SNBillOperateService {

    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    /** Sets the status of the operation on the relations of the bills; the number of relations changed. */
    public int operate(String billType, String op, List<Object> billIds) {
        String status = STATUS.get(op);
        if (status == null) {
            throw new IllegalArgumentException("no serial-number operation " + op);
        }
        int changed = 0;
        for (DynamicObject relation : DataStore.all(BillSNRelationService.RELATION)) {
            if (Values.compare(relation.get("billtype"), billType) == 0
                    && billIds.stream().anyMatch(id -> Values.compare(id, relation.get("billid")) == 0)) {
                DynamicObject changedRelation = DataStore.copy(relation);
                changedRelation.set("billstatus", status);
                DataStore.save(changedRelation);
                changed++;
            }
        }
        return changed;
    }
}
