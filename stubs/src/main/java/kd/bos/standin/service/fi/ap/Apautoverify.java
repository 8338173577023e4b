/*
 * Stand-in for the payables application's auto-verification service: the verification records
 * (store entity ap_verifyrecord, "billid" the purchase bill's id) of the bills are undone, i.e.
 * deleted; empty slots in the ids are passed over.
 */
package kd.bos.standin.service.fi.ap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class Apautoverify {

    /** Deletes the verification records of the bills; returns how many went. */
    public int unAutoVerify(Object[] billIds, boolean isAuto) {
        List<Object> ids = new ArrayList<>(Arrays.asList(billIds));
        ids.removeIf(id -> id == null);
        List<DynamicObject> records = DataStore.select("ap_verifyrecord", new QFilter("billid", "in", ids).toArray());
        records.forEach(record -> DataStore.delete("ap_verifyrecord", record.getPkValue()));
        return records.size();
    }
}
