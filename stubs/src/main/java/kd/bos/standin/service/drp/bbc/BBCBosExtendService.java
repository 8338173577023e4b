/*
 * Stand-in for the channel application's delivery service: a sales-out bill may be unaudited
 * unless a delivery it went out with is signed. Delivery records are rows of the store entity
 * bbc_deliverrecord, one per delivery and bill: {"deliverno", "saloutbillid", "signed"}.
 */
package kd.bos.standin.service.drp.bbc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class BBCBosExtendService {

    /** The store entity holding this application's delivery records. */
    protected String recordEntity() {
        return "bbc_deliverrecord";
    }

    /**
     * With no signed delivery among the bills' records, deletes their records and answers
     * {"result": true}; otherwise deletes nothing and answers {"result": false, "msg", "billIds"},
     * the ids being every bill that went out with a signed delivery.
     */
    public Map<String, Object> isSaloutbillUnaudit(List<?> billIds) {
        String entity = recordEntity();
        List<DynamicObject> records = DataStore.select(entity, new QFilter("saloutbillid", "in", billIds).toArray());
        Set<Object> signed = new LinkedHashSet<>();
        records.stream().filter(record -> record.getBoolean("signed")).forEach(record -> signed.add(record.get("deliverno")));
        if (signed.isEmpty()) {
            records.forEach(record -> DataStore.delete(entity, record.getPkValue()));
            return Map.of("result", true);
        }
        Set<Object> blocked = new LinkedHashSet<>();
        DataStore.select(entity, new QFilter("deliverno", "in", signed).toArray())
                .forEach(record -> blocked.add(record.get("saloutbillid")));
        return Map.of("result", false, "msg", "发货记录已签收" + signed, "billIds", blocked.toArray());
    }
}
