/*
 * Stand-in for the purchasing application's check of bills already reconciled with the supplier
 * (supplier collaboration): the reconciliations are store rows of pur_reconciliation, each naming
 * a bill ("billid") and its row ("entryid"). Of the bills and rows asked about, those reconciled
 * are returned under "data" (bill id -> row ids); "succed" is true when there are none.
 */
package kd.bos.standin.service.scm.pur;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ICancelVerifyService {

    @SuppressWarnings("unchecked")
    public Map<String, Object> CanCancelVerify(Map<String, Object> validatorInfo) {
        Map<Long, List<Long>> asked = (Map<Long, List<Long>>) validatorInfo.get("billIds");
        Map<Long, List<Long>> reconciled = new HashMap<>();
        for (DynamicObject row : DataStore.all("pur_reconciliation")) {
            for (Map.Entry<Long, List<Long>> bill : asked.entrySet()) {
                if (Values.compare(bill.getKey(), row.get("billid")) == 0
                        && bill.getValue().stream().anyMatch(entryId -> Values.compare(entryId, row.get("entryid")) == 0)) {
                    reconciled.computeIfAbsent(bill.getKey(), k -> new ArrayList<>()).add(row.getLong("entryid"));
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", reconciled.isEmpty());
        result.put("data", reconciled);
        return result;
    }
}
