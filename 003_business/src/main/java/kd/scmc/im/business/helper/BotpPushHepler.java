package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
