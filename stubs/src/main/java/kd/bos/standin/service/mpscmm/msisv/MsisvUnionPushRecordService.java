/*
 * Stand-in for the supply-chain integration application's union-push record service: an in/out
 * bill pushed jointly from a bill leaves a row in the store's msisv_unionpushrecord naming that
 * bill by its entity (relationobj) and id (relationid).
 */
package kd.bos.standin.service.mpscmm.msisv;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class MsisvUnionPushRecordService {

    /** For each id of the entity's bills: whether a union-push record names it. */
    public Map<Long, Boolean> existUnionPushRecordByRelationObj(String entity, Collection<Long> ids) {
        Map<Long, Boolean> exists = new LinkedHashMap<>();
        for (Long id : ids) {
            boolean found = false;
            for (DynamicObject record : DataStore.all("msisv_unionpushrecord")) {
                found |= entity.equals(record.getString("relationobj")) && Values.compare(record.get("relationid"), id) == 0;
            }
            exists.put(id, found);
        }
        return exists;
    }
}
