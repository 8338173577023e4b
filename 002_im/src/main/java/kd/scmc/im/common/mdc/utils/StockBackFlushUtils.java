package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelperNew;

/**
 * 倒冲公共方法: the shared steps of backflushing (automatic on audit and the backflush platform):
 * the backflush lines of source entries, the quantity already backflushed into pick bills
 * (im_mdc_mftproorder), the matching rule and inventory checks of the pushed pick bills, the
 * results of each selected row and the backflush log.
 */
public class StockBackFlushUtils {

    /**
     * The resource project the loadKDString texts are looked up in.
     */
    private static final String SCMC = "scmc-mm-mdc";

    /** The pick bill that backflushing creates. */
    private static final String PRO_ORDER = "im_mdc_mftproorder";

    /** The default pick list (components of a work order entry). */
    private static final String STOCK = "pom_mftstock";

    /** Source types and their entities: A inbound, B order report, C process report, D transfer, F routing. */
    private static final Map<String, String> ENTITIES = new LinkedHashMap<>();

    static {
        ENTITIES.put("A", "im_mdc_mftmanuinbill");
        ENTITIES.put("B", "pom_mftorderreport");
        ENTITIES.put("C", "sfc_processreportbill");
        ENTITIES.put("D", "sfc_protransferbill");
        ENTITIES.put("F", "sfc_manftech");
    }

    private StockBackFlushUtils() {
    }

    /** The entity of a source type letter ("A" im_mdc_mftmanuinbill ...), or null for an unknown letter. */
    public static String getEntity(String sourceBill) {
        return ENTITIES.get(sourceBill);
    }

    /** Query fields of an inbound bill's entries: entry id, completed base quantity, work order entry. */
    public static String getMftInBillSelects() {
        return "id,billno,billentry.id,billentry.baseqty,billentry.mainbillentryid";
    }

    /** Query fields of a work order report's entries. */
    public static String getMftOrderReportSelects() {
        return "id,billno,sumentry.id,sumentry.completbsqty,sumentry.orderentryid";
    }

    /** Query fields of a process report's entries. */
    public static String getSfcReportSelects() {
        return "id,billno,sumentry.id,sumentry.completbaseqty,sumentry.orderentryid";
    }

    /**
     * The backflush lines of the source entries (query rows of the selects above): one row
     * [source row, pick list entry, pick list] per component of the entry's work order that is
     * backflushed (isbackflush "B") at this source's point (backflushtime "A" for inbound bills,
     * "B" for reports).
     */
    public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourceBill, String stockName) {
        // Inbound bills reach the work order entry through mainbillentryid; reports reach it
        // through orderentryid.
        String orderEntryField = "A".equals(sourceBill) ? "billentry.mainbillentryid" : "sumentry.orderentryid";
        // The backflush point a component must have: "A" for inbound bills, "B" for every report
        // type.
        String point = "A".equals(sourceBill) ? "A" : "B";
        Set<Object> orderEntryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            orderEntryIds.add(bill.get(orderEntryField));
        }
        // A null pick list name falls back to pom_mftstock.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockName == null ? STOCK : stockName,
                "baseqty,orderentryid,stockentry,stockentry.backflushtime,stockentry.isbackflush,stockentry.qtytype,"
                        + "stockentry.demandqty,stockentry.actissueqty,stockentry.materialunitid",
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)});
        List<List<Object>> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            String orderEntryId = String.valueOf(bill.get(orderEntryField));
            for (DynamicObject stock : stocks) {
                Object stockOrderEntry = stock.get("orderentryid");
                // orderentryid may load as a referenced object or as a bare id; taking the pk
                // value makes both compare alike.
                Object stockOrderEntryId = stockOrderEntry instanceof DynamicObject
                        ? ((DynamicObject) stockOrderEntry).getPkValue() : stockOrderEntry;
                // Compared as text, so ids of different numeric types still match.
                if (!orderEntryId.equals(String.valueOf(stockOrderEntryId))) {
                    continue;
                }
                for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                    if ("B".equals(stockEntry.getString("isbackflush")) && point.equals(stockEntry.getString("backflushtime"))) {
                        // Positions are fixed: 0 is the source row, 1 the pick list entry, 2 the
                        // pick list. Readers index by position.
                        List<Object> row = new ArrayList<>(3);
                        row.add(bill);
                        row.add(stockEntry);
                        row.add(stock);
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    /**
     * The quantity a source entry may backflush of a component: its completed base quantity
     * (baseqtyName) times the component's demand over the pick list's base quantity, at the
     * unit's precision; for quantity type "B" (fixed) the demand itself.
     */
    public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stock, DynamicObject bill, String baseqtyName) {
        BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
        // Fixed quantity: the whole demand, whatever was completed.
        if ("B".equals(stockEntry.getString("qtytype"))) {
            return demandqty;
        }
        BigDecimal stockQty = stock.getBigDecimal("baseqty");
        // A zero base quantity yields zero instead of dividing by zero.
        if (stockQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        // Example: completed 30, demand 100, list base 60 gives 3000 / 60 = 50 at the unit's
        // precision.
        BigDecimal qty = bill.getBigDecimal(baseqtyName).multiply(demandqty);
        // Without a unit: 10 places half up, then trailing zeros stripped, so 50 may come back as
        // 5E+1. Compare it with compareTo, not equals.
        return unit == null ? qty.divide(stockQty, 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                : qty.divide(stockQty, unit.getInt("precision"), AutoBackFlushUtils.getRoundType(unit));
    }

    /**
     * What is already backflushed for each key "source type,source entry id,pick list entry id":
     * element 0 is the base quantity of the pick bill rows (im_mdc_mftproorder) linked to that
     * source entry and component (zero when none).
     */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> keys) {
        // Every key asked for is put in first with zero, so it is present even when no pick bill
        // exists.
        Map<String, List<Object>> result = new HashMap<>(keys.size());
        Set<Long> sourceEntryIds = new HashSet<>(keys.size());
        for (String key : keys) {
            List<Object> info = new ArrayList<>(1);
            info.add(BigDecimal.ZERO);
            result.put(key, info);
            // The key is "letter,source entry id,pick list entry id". The middle part must parse
            // as a long, or a NumberFormatException is thrown.
            sourceEntryIds.add(Long.parseLong(key.split(",")[1]));
        }
        // No keys: nothing to query.
        if (keys.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PRO_ORDER,
                "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.baseqty",
                new QFilter[] {new QFilter("billentry.srcbillentryid", "in", sourceEntryIds)});
        Map<String, String> letters = new HashMap<>(8);
        // Turned around so a pick bill row's source entity gives back its letter, rebuilding the
        // caller's key.
        ENTITIES.forEach((letter, entity) -> letters.put(entity, letter));
        for (DynamicObject row : rows) {
            // A source entity not in ENTITIES gives a key starting with "null", which matches
            // nothing.
            String key = letters.get(row.getString("billentry.srcbillentity")) + "," + row.get("billentry.srcbillentryid")
                    + "," + row.get("billentry.mainbillentryid");
            List<Object> info = result.get(key);
            // Rows of components not asked for are ignored, even when their source entry matched.
            if (info != null) {
                info.set(0, ((BigDecimal) info.get(0)).add(row.getBigDecimal("billentry.baseqty")));
            }
        }
        return result;
    }

    /** Sets each target bill's book date to its business date. */
    public static void initBookDate(List<DynamicObject> targetBillObjs) {
        for (DynamicObject bill : targetBillObjs) {
            // A bill without a business date keeps its book date.
            if (bill.get("biztime") != null) {
                bill.set("bookdate", bill.get("biztime"));
            }
        }
    }

    /**
     * Writes a result to the selected rows behind a pick bill entry: the rows of its component
     * (mainbillentryid) from its source entry (srcbillentryid). "success" does not replace a
     * result already given (such as "E", part short of inventory).
     */
    public static void setErr(DynamicObject entry, Map<DynamicObject, String> res, Map<Object, List<DynamicObject>> stockBFMap,
            String message) {
        // Any null argument makes this do nothing.
        if (entry == null || res == null || stockBFMap == null) {
            return;
        }
        for (Map.Entry<Object, List<DynamicObject>> stock : stockBFMap.entrySet()) {
            // stockBFMap is keyed by pick list entry id, compared as text.
            if (!String.valueOf(stock.getKey()).equals(entry.getString("mainbillentryid"))) {
                continue;
            }
            for (DynamicObject row : stock.getValue()) {
                // An entry without a source entry id applies to every row of its component.
                boolean sameSource = entry.get("srcbillentryid") == null
                        || String.valueOf(entry.get("srcbillentryid")).equals(row.getString("sourcebillentryid"));
                // Any other message always overwrites, but "success" fills only a row whose result
                // is still "". A row with no result yet (null) gets nothing.
                if (sameSource && (!"success".equals(message) || "".equals(res.get(row)))) {
                    res.put(row, message);
                }
            }
        }
    }

    /**
     * Applies the outbound matching rule to each target bill (its entries split by lot); a bill
     * that cannot be matched is dropped from the list and its rows get the message. Returns the
     * messages of the bills dropped, "" when none.
     */
    public static String handleMatchingRule(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
            Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        StringBuilder messages = new StringBuilder();
        // An explicit iterator, so failed bills can be removed while looping.
        for (Iterator<DynamicObject> it = targetBillObjs.iterator(); it.hasNext();) {
            DynamicObject bill = it.next();
            Map<String, Object> matched = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(bill, pagecachebfinvqty, stockBFMap, res);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            if (Boolean.TRUE.equals(matched.get("success"))) {
                // Copied before clearing, so that clearing the entries cannot empty the rows to
                // add, should both be the same collection.
                List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) matched.get("result"));
                entries.clear();
                entries.addAll(rows);
            } else {
                String message = (String) matched.get("message");
                // Messages are joined without a separator.
                messages.append(message);
                for (DynamicObject entry : entries) {
                    setErr(entry, res, stockBFMap, message);
                }
                it.remove();
            }
        }
        return messages.toString();
    }

    /** The parameters of the inventory query for an entry: "data", the JSON of its org, material, warehouse, location and lot. */
    public static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("org", org == null ? null : org.getPkValue());
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        // The material's master id is preferred; a material without a master gives its own id.
        data.put("material", master != null ? master.getPkValue() : material == null ? null : material.getPkValue());
        for (String field : new String[] {"warehouse", "location"}) {
            DynamicObject value = entry.getDynamicObject(field);
            data.put(field, value == null ? null : value.getPkValue());
        }
        data.put("lotnumber", entry.getString("lotnumber"));
        Map<String, Object> params = new HashMap<>(2);
        // handleInvQty also uses this JSON text as its cache key. The insertion-ordered map keeps
        // equal dimensions giving equal text.
        params.put("data", JSON.toJSONString(data));
        return params;
    }

    /**
     * With immediate deduction by inventory ("true"), caps each entry at the available inventory
     * of its dimensions, shared by the entries in turn: an entry cut short gives its rows "E", one
     * with nothing available is dropped with a message, and so is a bill left without entries.
     */
    public static void handleInvQty(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
            Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        if (!"true".equals(pagecachebfinvqty)) {
            return;
        }
        // What is left per dimension key, shared across all bills in this call.
        Map<String, BigDecimal> available = new HashMap<>(16);
        for (Iterator<DynamicObject> it = targetBillObjs.iterator(); it.hasNext();) {
            DynamicObject bill = it.next();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (Iterator<DynamicObject> rows = entries.iterator(); rows.hasNext();) {
                DynamicObject entry = rows.next();
                String key = getInvQtyParams(entry, bill.getDynamicObject("org")).get("data").toString();
                // Inventory is queried once per dimension; later entries draw on what earlier ones
                // left.
                BigDecimal free = available.computeIfAbsent(key, k -> {
                    List<Map<String, Object>> inv = new InvRealAccQueryService().invAccQueryExtForInner(getInvQtyParams(entry, bill.getDynamicObject("org")));
                    // No inventory row counts as zero; only the first row is read.
                    return inv.isEmpty() ? BigDecimal.ZERO : new BigDecimal(inv.get(0).get("avbbaseqty").toString());
                });
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                // Zero or negative availability drops the entry and gives its rows the shortage
                // message.
                if (free.signum() <= 0) {
                    setErr(entry, res, stockBFMap, ResManager.loadKDString("即时库存不足，倒冲失败。", "StockBackFlushUtils_0", SCMC));
                    rows.remove();
                    continue;
                }
                if (baseqty.compareTo(free) > 0) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    // Qty is cut in proportion, rounded down at its own scale. Example: qty 10,
                    // baseqty 20, free 15 gives 7.5, or 7 at scale 0.
                    entry.set("qty", baseqty.signum() == 0 ? qty : qty.multiply(free).divide(baseqty, qty.scale(), BigDecimal.ROUND_DOWN));
                    entry.set("baseqty", free);
                    // "E" marks a row as done but short.
                    setErr(entry, res, stockBFMap, "E");
                }
                // Subtracts the uncut quantity, so after a cut the remainder is negative and later
                // entries of the same dimensions are dropped.
                available.put(key, free.subtract(baseqty));
            }
            // A bill left without entries is removed from the list.
            if (entries.isEmpty()) {
                it.remove();
            }
        }
    }

    /** The option of background operations: warnings, interaction and workflow off. */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("WF", "false");
        return option;
    }

    /**
     * After an operation on the target bills: a bill that did not go through is dropped from the
     * list and the rows behind its entries get the operation's errors on it.
     */
    public static void setErrlog(OperationResult result, List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap,
            Map<DynamicObject, String> res, String operation) {
        Set<String> passed = new HashSet<>(16);
        // Pks are compared as text, since their types may differ between the result and the bill.
        result.getSuccessPkIds().forEach(pk -> passed.add(String.valueOf(pk)));
        for (Iterator<DynamicObject> it = targetBillObjs.iterator(); it.hasNext();) {
            DynamicObject bill = it.next();
            if (passed.contains(String.valueOf(bill.getPkValue()))) {
                continue;
            }
            // The text is the operation name, a colon, then this bill's errors, with no separator.
            StringBuilder message = new StringBuilder(operation).append(':');
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (String.valueOf(bill.getPkValue()).equals(String.valueOf(info.getPkValue()))) {
                    message.append(info.getMessage());
                }
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                setErr(entry, res, stockBFMap, message.toString());
            }
            // Afterwards the list holds only bills that went through, for the next step.
            it.remove();
        }
    }

    /**
     * Undoes the bills that went through the earlier operation but not the later one: an audited
     * bill is unaudited, a submitted one unsubmitted, then they are deleted.
     */
    public static void deleteRes(OperationResult before, OperationResult after, String targetName) {
        // removeAll uses equals, so pk types must match between the two results.
        List<Object> failed = new ArrayList<>(before.getSuccessPkIds());
        failed.removeAll(after.getSuccessPkIds());
        if (failed.isEmpty()) {
            return;
        }
        OperateOption option = getOperateOption();
        for (DynamicObject bill : BusinessDataServiceHelper.load(targetName, "billstatus", new QFilter[] {new QFilter("id", "in", failed)})) {
            // Audited ("C") is unaudited and submitted ("B") unsubmitted; any other status goes
            // straight to delete. The results of these steps are not checked.
            if ("C".equals(bill.getString("billstatus"))) {
                OperationServiceHelper.executeOperate("unaudit", targetName, new Object[] {bill.getPkValue()}, option);
            } else if ("B".equals(bill.getString("billstatus"))) {
                OperationServiceHelper.executeOperate("unsubmit", targetName, new Object[] {bill.getPkValue()}, option);
            }
        }
        // One delete for all failed bills, after their status was taken back.
        OperationServiceHelper.executeOperate("delete", targetName, failed.toArray(), option);
    }

    /** An operation's message and those of its errors, in one text. */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder(result.getMessage().replaceAll("</br>", ""));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.append(info.getMessage().replaceAll("</br>", ""));
        }
        return detail.toString();
    }

    /** The list cut into parts of size (the last may be shorter). */
    public static <T> List<List<T>> subList(List<T> list, int size) {
        // A size of zero or less is treated as 1. Example: 5 items at size 2 gives parts of 2, 2
        // and 1.
        List<List<T>> parts = new ArrayList<>(list.size() / Math.max(size, 1) + 1);
        for (int from = 0; from < list.size(); from += Math.max(size, 1)) {
            // Each part is a copy, not a view of the source list.
            parts.add(new ArrayList<>(list.subList(from, Math.min(from + Math.max(size, 1), list.size()))));
        }
        return parts;
    }

    /**
     * Writes each selected row's result into the backflush log's entry (entryentity): its source
     * bill and entry, component entry, the operation, the text and whether it succeeded ("success"
     * and "E", part short, count as done). Tasks running side by side share the log.
     */
    public static void delResLog(Map<DynamicObject, String> res, String operateKey, DynamicObject backFlushLog) {
        // Tasks share the log, so every writer must lock on this same object.
        synchronized (backFlushLog) {
            DynamicObjectCollection rows = backFlushLog.getDynamicObjectCollection("entryentity");
            for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
                DynamicObject selected = result.getKey();
                String value = result.getValue();
                // "success" and "E" both count as done.
                boolean success = "success".equals(value) || "E".equals(value);
                String text = value;
                if ("success".equals(value)) {
                    text = "unbackflush".equals(operateKey) ? ResManager.loadKDString("反倒冲成功。", "StockBackFlushUtils_1", SCMC)
                            : ResManager.loadKDString("倒冲成功。", "StockBackFlushUtils_2", SCMC);
                } else if ("E".equals(value)) {
                    text = ResManager.loadKDString("倒冲成功，库存数量短缺。", "StockBackFlushUtils_3", SCMC);
                }
                // Rows are always appended; earlier log rows are never replaced.
                DynamicObject row = rows.addNew();
                row.set("sourcebillno", selected.get("sourcebillno"));
                row.set("sourcebillentryid", selected.get("sourcebillentryid"));
                row.set("stockentryid", selected.get("stockentryid"));
                row.set("operation", operateKey);
                row.set("success", success);
                row.set("bfresult", text);
            }
        }
    }
}
