/*
 * Stand-in for the supply-chain base application's bill-serial relation service: keeps in the
 * store's sbs_billsnrelation one relation per bill row (billtype, entrykey, billid, entryid,
 * material, the source row srcbilltype/srcentrykey/srcbillid/srcentryid) with the row's serial
 * numbers as entry rows (entryentity: seq, snnumber, invorg, imei, meid).
 */
package kd.bos.standin.service.scmc.sbs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class BillSNRelationService {

    static final String RELATION = "sbs_billsnrelation";

    /** Adds the serial numbers not yet there to the relation of a bill row, made when absent. */
    public int quickBatchInputSerialNumber(String entity, Object billId, String entryKey, Object entryId,
            String srcEntity, Long srcBillId, String srcEntryKey, Long srcEntryId, Object materialId,
            List<Map<String, Object>> sns) {
        DynamicObject stored = find(entity, entryKey, billId, entryId);
        DynamicObject relation = stored == null ? null : DataStore.copy(stored);
        if (relation == null) {
            relation = new DynamicObject(DataStore.type(RELATION));
            relation.set("billtype", entity);
            relation.set("entrykey", entryKey);
            relation.set("billid", billId);
            relation.set("entryid", entryId);
        }
        relation.set("material", materialId);
        relation.set("srcbilltype", srcEntity);
        relation.set("srcentrykey", srcEntryKey);
        relation.set("srcbillid", srcBillId);
        relation.set("srcentryid", srcEntryId);
        int added = 0;
        for (Map<String, Object> sn : sns) {
            boolean present = relation.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> Values.compare(row.get("snnumber"), sn.get("snnumber")) == 0);
            if (!present) {
                DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
                row.set("seq", (long) relation.getDynamicObjectCollection("entryentity").size());
                row.set("snnumber", sn.get("snnumber"));
                row.set("invorg", sn.get("invorg"));
                row.set("imei", sn.get("imei"));
                row.set("meid", sn.get("meid"));
                added++;
            }
        }
        DataStore.save(relation);
        return added;
    }

    /** Deletes the relations of these bills (ids as texts) whose row is not among the entry ids. */
    public int deleteSurplusRelation(String billType, Collection<Object> ids, Collection<Object> entryIds) {
        int deleted = 0;
        for (DynamicObject relation : DataStore.select(RELATION, new QFilter("billtype", "=", billType).toArray())) {
            if (contains(ids, relation.get("billid")) && !contains(entryIds, relation.get("entryid"))) {
                DataStore.delete(RELATION, relation.getPkValue());
                deleted++;
            }
        }
        return deleted;
    }

    /** Gives the pushed bills' serial rows the serial numbers of their source rows' relations. */
    public int generateSNByBotpPush(DynamicObject[] bills) {
        int made = 0;
        for (DynamicObject bill : bills) {
            String billType = bill.getDynamicObjectType().getName();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("material");
                String srcEntity = entry.getString("srcbillentity");
                DynamicObject source = srcEntity == null ? null
                        : find(srcEntity, "billentry", entry.get("srcbillid"), entry.get("srcbillentryid"));
                if (material == null || !material.getBoolean("enableserial") || source == null) {
                    continue;
                }
                List<Map<String, Object>> sns = new ArrayList<>();
                for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
                    sns.add(new HashMap<>(row.getValues()));
                }
                quickBatchInputSerialNumber(billType, bill.getPkValue(), "billentry", entry.getPkValue(), srcEntity,
                        entry.getLong("srcbillid"), "billentry", entry.getLong("srcbillentryid"), material.getPkValue(), sns);
                made++;
            }
        }
        return made;
    }

    static DynamicObject find(String billType, String entryKey, Object billId, Object entryId) {
        for (DynamicObject relation : DataStore.all(RELATION)) {
            if (Values.compare(relation.get("billtype"), billType) == 0
                    && Values.compare(relation.get("entrykey"), entryKey) == 0
                    && Values.compare(relation.get("billid"), billId) == 0
                    && Values.compare(relation.get("entryid"), entryId) == 0) {
                return relation;
            }
        }
        return null;
    }

    private static boolean contains(Collection<Object> values, Object value) {
        return values.stream().anyMatch(item -> Values.compare(item, value) == 0);
    }
}
