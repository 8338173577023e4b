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

    /**
     * The direct source rows of these bills of the entity: bill id -> one link row per entry row
     * that names a source bill (its id is this bill, its source id the source's table and bill).
     */
    public static Map<Long, List<kd.bos.entity.botp.runtime.BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<kd.bos.entity.botp.runtime.BFRow>> links = new LinkedHashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = DataStore.find(entity, billId);
            for (DynamicObject row : bill == null ? List.<DynamicObject>of() : rows(bill)) {
                String source = row.getString("srcbillentity");
                if (source != null && !source.isBlank() && row.getLong("srcbillid") != 0L) {
                    links.computeIfAbsent(billId, k -> new ArrayList<>()).add(new kd.bos.entity.botp.runtime.BFRow(
                            new BFRowId(TableDefine.of(entity).getTableId(), billId),
                            new BFRowId(TableDefine.of(source).getTableId(), row.getLong("srcbillid"))));
                }
            }
        }
        return links;
    }

    /**
     * The upward link node of each of these entry rows (entryIds, of the bills billIds, in the same
     * order) of the entity's entry: an entry row's sources are the rows its srcbillentity,
     * srcbillid and srcbillentryid name, and theirs in turn.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            kd.bos.dataentity.OperateOption option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (int i = 0; i < entryIds.length; i++) {
            nodes.add(entryLinkUpNode(entity, entryKey, billIds[i], entryIds[i]));
        }
        return nodes;
    }

    private static BFRowLinkUpNode entryLinkUpNode(String entity, String entryKey, Long billId, Long entryId) {
        List<BFRowLinkUpNode> sources = new ArrayList<>();
        DynamicObject bill = DataStore.find(entity, billId);
        for (DynamicObject row : bill == null ? List.<DynamicObject>of() : bill.getDynamicObjectCollection(entryKey)) {
            String source = row.getString("srcbillentity");
            if (Values.compare(row.getPkValue(), entryId) == 0 && source != null && !source.isBlank()) {
                DynamicObject sourceBill = DataStore.find(source, row.get("srcbillid"));
                for (Map.Entry<String, Object> field : sourceBill == null ? Map.<String, Object>of().entrySet() : sourceBill.getValues().entrySet()) {
                    if (field.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) field.getValue()).stream()
                            .anyMatch(r -> Values.compare(r.getPkValue(), row.get("srcbillentryid")) == 0)) {
                        sources.add(entryLinkUpNode(source, field.getKey(), sourceBill.getLong("id"), row.getLong("srcbillentryid")));
                    }
                }
            }
        }
        return new BFRowLinkUpNode(new BFRowId(TableDefine.ofEntry(entity, entryKey).getTableId(),
                TableDefine.of(entity).getTableId(), billId, entryId), sources);
    }

    /** The rows of every entry of a bill. */
    private static List<DynamicObject> rows(DynamicObject bill) {
        return bill.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
                .flatMap(rows -> ((DynamicObjectCollection) rows).stream()).toList();
    }
}
