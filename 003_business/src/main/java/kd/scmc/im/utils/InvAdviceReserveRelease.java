/*
 * Releases the reservations tied to inventory balance advice bills through the mscommon
 * ReserveService. releaseReserve frees the reservations made against the advice entries
 * themselves. writeBackSourceBillQty cuts the reservations on the demand source entries by each
 * entry's remaining inbound base quantity. The bill-array versions keep only open entries through
 * openEntries, and each remote reply goes through check, which throws. That stops the loop, so
 * bills after the one that failed are not processed.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 库存平衡建议单释放预留：建议单上的预计入库预留，以及源单上为建议预占的预留数量。
 */
public class InvAdviceReserveRelease {

    /**
     * Entity number sent to the release call to name the bill type of the entry ids.
     */
    private static final String ADVICE = "im_balanceinv_advice";

    private InvAdviceReserveRelease() {
    }

    /**
     * 释放建议单的预留。供应组织和供应商同时为空的单据不能释放预留。
     *
     * @param adviceBills 建议单（含分录）
     */
    public static void releaseReserve(DynamicObject[] adviceBills) {
        for (DynamicObject bill : adviceBills) {
            DynamicObject supplyOrg = bill.getDynamicObject("supplyorg");
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // A bill with neither a supply org nor a supplier throws at once, and the bills after
            // it are left untouched.
            if (supplyOrg == null && supplier == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("操作失败，单据%s的供应组织和供应商同时为空，不能释放预留。",
                        "InvAdviceReserveRelease_0", "scmc-im-opplugin"), bill.getString("billno")));
            }
            // The supply org wins when both are set; the supplier is used only when there is no
            // supply org.
            long ownerId = (Long) (supplyOrg == null ? supplier : supplyOrg).getPkValue();
            releaseReserve(openEntries(bill.getDynamicObjectCollection("entryentity")), ownerId,
                    (Long) bill.getPkValue(), bill.getString("billno"));
        }
    }

    /**
     * 释放建议单分录上的预计入库预留。
     *
     * @param entries 建议单分录
     * @param ownerId 供应组织或供应商
     * @param billId  建议单 id
     * @param billNo  建议单编号
     */
    public static void releaseReserve(List<DynamicObject> entries, long ownerId, Long billId, String billNo) {
        List<Object> entryIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            entryIds.add(entry.getPkValue());
        }
        // No open entries means no remote call.
        if (entryIds.isEmpty()) {
            return;
        }
        check((String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "release",
                new Object[] { ADVICE, entryIds }), billNo);
    }

    /**
     * 释放源单上预占的预留数量：每个未关闭、未作废的分录按剩余入库基本数量减少其需求源单分录的预留。
     *
     * @param adviceBills 建议单（含分录）
     */
    public static void writeBackSourceBillQty(DynamicObject[] adviceBills) {
        for (DynamicObject bill : adviceBills) {
            writeBackSourceBillQty(openEntries(bill.getDynamicObjectCollection("entryentity")));
        }
    }

    /**
     * 释放源单上预占的预留数量。
     *
     * @param entries 建议单分录
     */
    public static void writeBackSourceBillQty(List<DynamicObject> entries) {
        List<Map<String, Object>> params = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            BigDecimal remainQty = entry.getBigDecimal("remaininbaseqty");
            // Entries with no demand entry (id 0), or with a remaining quantity of zero or less,
            // are skipped. For example, a remaining quantity of 5 reduces the source reservation
            // by 5, while 0 sends nothing.
            if (entry.getLong("demandbillentryid") == 0L || remainQty.signum() <= 0) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("billEntryId", entry.getLong("demandbillentryid"));
            param.put("baseQty", remainQty);
            params.add(param);
        }
        if (!params.isEmpty()) {
            // No bill number is passed here, so a failure message carries only the service's error
            // text.
            check((String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService",
                    "reduceBillReserve", new Object[] { params }), null);
        }
    }

    private static List<DynamicObject> openEntries(List<DynamicObject> entries) {
        List<DynamicObject> open = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // An entry is open only when neither isclosed nor iscancel is "B".
            if (!"B".equals(entry.getString("isclosed")) && !"B".equals(entry.getString("iscancel"))) {
                open.add(entry);
            }
        }
        return open;
    }

    @SuppressWarnings("unchecked")
    private static void check(String resultJson, String billNo) {
        Map<String, Object> result = resultJson == null ? null : SerializationUtils.fromJsonString(resultJson, Map.class);
        // The call fails on a null reply or one whose success is exactly false. A reply without a
        // success key passes.
        if (result == null || Boolean.FALSE.equals(result.get("success"))) {
            String msg = result == null ? "" : String.valueOf(result.get("errMsg"));
            // The prefix, bill number and error text are joined with spaces and then trimmed. A
            // null reply leaves only the prefix, while a reply without errMsg adds the text
            // "null".
            throw new KDBizException(String.join(" ", Arrays.asList(
                    ResManager.loadKDString("释放预留失败：", "InvAdviceReserveRelease_1", "scmc-im-opplugin"),
                    billNo == null ? "" : billNo, msg)).trim());
        }
    }
}
