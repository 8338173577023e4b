package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收/应付核销反写的公共方法: 核销来源的判断和单据分录的上下游关系 (bill links are the entry fields
 * srcbillentity, srcbillid, srcbillentryid of the target bill's rows).
 */
public class CommonVerifyHelper {

    /** 采购/销售收票应用: a verify result it sends carries this as its "appid". */
    public static final String MSCOMMON = "mscommon";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CommonVerifyHelper() {
    }

    /**
     * 是否收票核销: the result comes from the invoice-receipt application (key "appid" is
     * "mscommon"), which joins the price quantities but does not verify the bill's quantities.
     */
    public static boolean isMscommon(Map<String, Object> dispose) {
        // A null map is never treated as mscommon.
        return dispose != null && MSCOMMON.equals(dispose.get("appid"));
    }

    /**
     * 是否不反写关联数量: a write-off verification (key "iswrittenoffverify" true) offsets the bill's
     * own blue and red lines and joins no receivable, so the join quantities stay as they are.
     */
    public static boolean isNotWriteBackJoinQty(Map<String, Object> dispose) {
        // Only a Boolean true counts; a string "true" or a missing key does not.
        return dispose != null && Boolean.TRUE.equals(dispose.get("iswrittenoffverify"));
    }

    /**
     * 下游分录: for each entry of the bills ids of billType among entryIds, the ids of the target
     * entity's entry rows (entry targetEntryKey) made from it. Entries with none are absent.
     */
    public static Map<Long, List<Long>> getSpecEntryList(String billType, Set<Long> ids, List<Long> entryIds,
                                                         String targetEntity, String targetEntryKey) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // An empty or null entry list returns an empty map before any query.
        if (entryIds == null || entryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(targetEntryKey + ".srcbillentity", "=", billType);
        filter.and(targetEntryKey + ".srcbillentryid", "in", entryIds);
        // With no bill ids the search is not narrowed to particular source bills.
        if (ids != null && !ids.isEmpty()) {
            filter.and(targetEntryKey + ".srcbillid", "in", ids);
        }
        String selects = targetEntryKey + ".id targetentryid," + targetEntryKey + ".srcbillentryid srcentryid";
        for (DynamicObject row : QueryServiceHelper.query(targetEntity, selects, filter.toArray())) {
            // A source row pushed several times collects several target ids, in query order.
            result.computeIfAbsent(row.getLong("srcentryid"), k -> new ArrayList<>()).add(row.getLong("targetentryid"));
        }
        return result;
    }

    /**
     * 上游为指定单据的分录: the ids of the entry rows (entry "entry") of the bills ids of billEntity
     * that were made from a bill of upEntity.
     */
    public static Set<Long> getUpEntryList(String billEntity, String upEntity, Collection<Long> ids) {
        Set<Long> entryIds = new HashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            // Null or empty ids return an empty set before any query.
            return entryIds;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("entry.srcbillentity", "=", upEntity);
        // The entry key is fixed as "entry", so billEntity must name its entry that way.
        for (DynamicObject row : QueryServiceHelper.query(billEntity, "entry.id entryid", filter.toArray())) {
            entryIds.add(row.getLong("entryid"));
        }
        return entryIds;
    }
}
