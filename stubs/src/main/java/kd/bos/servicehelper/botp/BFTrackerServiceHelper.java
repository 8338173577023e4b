/*
 * Stand-in for the host platform's bill-link tracker: links between bills are read off the store,
 * where a bill pushed from another carries, on its entry rows, "srcbillentity" (the source's entity)
 * and "srcbillid" (the source bill's id).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class BFTrackerServiceHelper {

    /** The bills made from these bills of the entity: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        List<Long> ids = Arrays.asList(billIds);
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (String target : DataStore.entities()) {
            for (DynamicObject bill : DataStore.all(target)) {
                for (DynamicObject row : rows(bill)) {
                    if (entity.equals(row.getString("srcbillentity"))
                            && ids.stream().anyMatch(id -> Values.compare(id, row.get("srcbillid")) == 0)) {
                        targets.computeIfAbsent(target, k -> new HashSet<>()).add(bill.getLong("id"));
                    }
                }
            }
        }
        return targets;
    }

    /** The bills these bills of the entity were made from: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = DataStore.find(entity, billId);
            for (DynamicObject row : bill == null ? List.<DynamicObject>of() : rows(bill)) {
                String source = row.getString("srcbillentity");
                if (source != null && !source.isBlank() && row.getLong("srcbillid") != 0L) {
                    sources.computeIfAbsent(source, k -> new HashSet<>()).add(row.getLong("srcbillid"));
                }
            }
        }
        return sources;
    }

    /**
     * The upward link node of each of these bills of the entity: its sources are the nodes of the
     * bills findSourceBills names, and theirs in turn. The whole chain is always built.
     */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirtSource) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            nodes.put(billId, linkUpNode(entity, billId));
        }
        return nodes;
    }

    /** The upward link nodes of these bills of the entity, one per bill (the option is not read). */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, Long[] billIds, kd.bos.dataentity.OperateOption option) {
        return new ArrayList<>(loadBillLinkUpNodes(entity, billIds, false).values());
    }

    private static BFRowLinkUpNode linkUpNode(String entity, Long billId) {
        List<BFRowLinkUpNode> sources = new ArrayList<>();
        findSourceBills(entity, new Long[] {billId}).forEach((source, ids) -> ids.forEach(id -> sources.add(linkUpNode(source, id))));
        return new BFRowLinkUpNode(new BFRowId(TableDefine.of(entity).getTableId(), billId), sources);
    }

    /** The rows of every entry of a bill. */
    private static List<DynamicObject> rows(DynamicObject bill) {
        return bill.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
                .flatMap(rows -> ((DynamicObjectCollection) rows).stream()).toList();
    }
}
