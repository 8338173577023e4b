/*
 * Stand-in for the omni-channel application's eventual-consistency delivery service: it deletes
 * the delivery records (store entity ocbsoc_deliverrecord) of the sales-out bills whose ids are
 * the parameter's keys, with no check.
 */
package kd.bos.standin.service.occ.ocbsoc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class OCBSOCBosExtendEventualServiceImpl {

    /** Deletes the records; returns how many went. */
    public int doExecute(Map<String, Object> param, Object lastReturn) {
        QFilter filter = new QFilter("saloutbillid", "in", List.copyOf(param.keySet()));
        List<DynamicObject> records = DataStore.select("ocbsoc_deliverrecord", filter.toArray());
        records.forEach(record -> DataStore.delete("ocbsoc_deliverrecord", record.getPkValue()));
        return records.size();
    }
}
