package kd.scmc.im.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据下推关系工具 (links between bills made by push)
 */
public class BotpPushHepler {

    /**
     * The rows of the target bills made from these source bill rows: target entry row id -> the
     * source entry row id it was made from. The target rows carry the link in srcbillentity,
     * srcbillid and srcbillentryid.
     */
    public static Map<Long, Long> getTrackDownBillMap(String srcEntity, String srcEntry, List<Long> srcIds,
            List<Long> srcEntryIds, String tgtEntity, String tgtEntry) {
        Map<Long, Long> tgtToSrc = new HashMap<>(16);
        // Null or empty ids return an empty map before any query, so no "in" filter is built
        // without values.
        if (srcIds == null || srcIds.isEmpty() || srcEntryIds == null || srcEntryIds.isEmpty()) {
            return tgtToSrc;
        }
        QFilter filter = new QFilter(tgtEntry + ".srcbillentity", "=", srcEntity)
                .and(tgtEntry + ".srcbillid", "in", srcIds)
                .and(tgtEntry + ".srcbillentryid", "in", srcEntryIds);
        String fields = tgtEntry + ".id entryid," + tgtEntry + ".srcbillentryid srcentryid";
        for (DynamicObject row : QueryServiceHelper.query(tgtEntity, fields, filter.toArray())) {
            tgtToSrc.put(row.getLong("entryid"), row.getLong("srcentryid"));
        }
        return tgtToSrc;
    }

    /**
     * Every entry row downstream of these entry rows of the entity, through any number of pushes:
     * the rows of the bills made from theirs whose srcbillentity and srcbillentryid name a row
     * already found.
     */
    public static Set<Long> getAllTrackDowBillInfo(String entity, String entry, List<Long> entryIds) {
        Set<Long> found = new HashSet<>();
        Deque<Object[]> pending = new ArrayDeque<>();
        Set<Long> billIds = new HashSet<>();
        // Finds the bills that hold the starting rows; the set drops repeats when one bill holds
        // several of them.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter(entry + ".id", "in", entryIds).toArray())) {
            billIds.add(row.getLong("id"));
        }
        // The ids may come as other numbers (a JSON list read by the caller): compared as longs.
        Set<Long> rowIds = new HashSet<>();
        for (Object id : entryIds) {
            // Integer 5 and the string "5" both become 5L, so the contains check below matches the
            // Long read from rows.
            rowIds.add(Long.valueOf(String.valueOf(id)));
        }
        // Each level is {entity, bill ids, row ids} found at one depth. The starting rows are not
        // put in found, so they are not in the result.
        pending.add(new Object[] {entity, billIds, rowIds});
        while (!pending.isEmpty()) {
            Object[] level = pending.poll();
            String srcEntity = (String) level[0];
            @SuppressWarnings("unchecked")
            Set<Long> srcBillIds = (Set<Long>) level[1];
            @SuppressWarnings("unchecked")
            Set<Long> srcEntryIds = (Set<Long>) level[2];
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, srcBillIds.toArray(new Long[0]));
            for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
                Set<Long> nextBills = new HashSet<>();
                Set<Long> nextRows = new HashSet<>();
                for (Long billId : target.getValue()) {
                    // One load per target bill, with all its fields.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, target.getKey());
                    for (DynamicObjectCollection rows : entries(bill)) {
                        for (DynamicObject row : rows) {
                            // Rows of the target bill made from another entity or from rows not in
                            // this level are skipped.
                            if (srcEntity.equals(row.getString("srcbillentity"))
                                    && srcEntryIds.contains(row.getLong("srcbillentryid")) && found.add(row.getLong("id"))) {
                                nextRows.add(row.getLong("id"));
                                nextBills.add(billId);
                            }
                        }
                    }
                }
                // Targets with no new rows are not queued; the walk ends when a level finds
                // nothing new.
                if (!nextRows.isEmpty()) {
                    pending.add(new Object[] {target.getKey(), nextBills, nextRows});
                }
            }
        }
        return found;
    }

    private static List<DynamicObjectCollection> entries(DynamicObject bill) {
        List<DynamicObjectCollection> entries = new ArrayList<>();
        // Only the bill's top-level collections are searched; collections nested inside rows are
        // not.
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                entries.add((DynamicObjectCollection) value);
            }
        }
        return entries;
    }
}
