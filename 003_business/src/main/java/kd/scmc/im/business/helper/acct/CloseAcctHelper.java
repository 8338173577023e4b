package kd.scmc.im.business.helper.acct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账帮助类: the checks and records of closing and reverse-closing the inventory of an org and a
 * warehouse. Rows are those of the close-account grid (org, warehouse, lastclosedate,
 * closedate); a close is an im_closeaccountrecord row (org, warehouse, closedate).
 */
public class CloseAcctHelper {

    /**
     * Resource project from which the close messages are loaded.
     */
    private static final String RES = "scmc-im-business";

    private static final String RECORD = "im_closeaccountrecord";

    /** The key of an org and a warehouse: "orgPk,warehousePk". */
    public static String getOrgWarehouseKey(String orgId, String warehouseId) {
        // For example org 100 and warehouse 200 give "100,200". Every map and lock here is keyed
        // this way, so lookups must build the key from the same pk text.
        return orgId + "," + warehouseId;
    }

    /** The warehouse setups (im_warehousesetup, with org and warehouse) the filter holds on, by pk. */
    public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
        // A LinkedHashMap keeps the setups in load order.
        Map<Object, DynamicObject> setups = new LinkedHashMap<>();
        // A null filter adds no condition, so every warehouse setup is loaded.
        QFilter[] filters = filter == null ? new QFilter[0] : filter.toArray();
        for (DynamicObject setup : BusinessDataServiceHelper.load("im_warehousesetup", "org,warehouse", filters)) {
            setups.put(setup.getPkValue(), setup);
        }
        return setups;
    }

    /** The latest close record of each org and warehouse of the setups, by org-warehouse key. */
    public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] orgWarehouses) {
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject setup : orgWarehouses) {
            DynamicObject org = setup.getDynamicObject("org");
            DynamicObject warehouse = setup.getDynamicObject("warehouse");
            // A setup without an org or a warehouse has no key and is left out of the lookup.
            if (org != null && warehouse != null) {
                pairs.add(new Object[]{org.getPkValue(), warehouse.getPkValue()});
            }
        }
        return getRecords(pairs, true);
    }

    /**
     * The close record of each given grid row's org and warehouse, by org-warehouse key: the
     * latest one ({@code latest}) or the first one.
     */
    public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection dataEntity, List<Integer> rows, boolean latest) {
        List<Object[]> pairs = new ArrayList<>();
        for (Integer row : rows) {
            DynamicObject org = dataEntity.get(row).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(row).getDynamicObject("warehouse");
            if (org != null && warehouse != null) {
                pairs.add(new Object[]{org.getPkValue(), warehouse.getPkValue()});
            }
        }
        return getRecords(pairs, latest);
    }

    private static Map<String, DynamicObject> getRecords(List<Object[]> pairs, boolean latest) {
        Map<String, DynamicObject> records = new HashMap<>();
        // With no pairs, no query is run and the map is empty.
        if (pairs.isEmpty()) {
            return records;
        }
        // Orgs and warehouses are filtered as two separate lists, so records of any listed org
        // with any listed warehouse can come back. Each record is still kept under its own pair's
        // key.
        QFilter filter = new QFilter("org", "in", pairs.stream().map(pair -> pair[0]).toList())
                .and(new QFilter("warehouse", "in", pairs.stream().map(pair -> pair[1]).toList()));
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "id,org,warehouse,closedate", filter.toArray())) {
            String key = getOrgWarehouseKey(record.getString("org"), record.getString("warehouse"));
            DynamicObject known = records.get(key);
            Date date = record.getDate("closedate");
            // The first record of a key is taken as found. A later record replaces it only when
            // its date is strictly later (latest) or strictly earlier (first), so on equal dates
            // the record queried first stays.
            if (known == null || date != null && (latest ? date.after(known.getDate("closedate")) : date.before(known.getDate("closedate")))) {
                records.put(key, record);
            }
        }
        return records;
    }

    /**
     * Sorts the selected rows by their close date: none, before the last close date or after
     * today fails (with a message by row); the same as the last close date is a success that needs
     * no new record (also in {@code dateEqual}); any other is a success.
     */
    public static Map<Integer, String> checkCloseDate(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> success,
            List<Integer> dateEqual, List<Integer> fail) {
        // A TreeMap returns the messages in row order.
        Map<Integer, String> infos = new TreeMap<>();
        // Today comes from the server's time service, not the client clock.
        Date today = TimeServiceHelper.today();
        for (int row : selectRows) {
            Date closeDate = dataEntity.get(row).getDate("closedate");
            Date lastCloseDate = dataEntity.get(row).getDate("lastclosedate");
            String info = null;
            if (closeDate == null) {
                info = ResManager.loadKDString("关账日期不能为空", "CloseAcctHelper_0", RES);
            } else if (lastCloseDate != null && closeDate.before(lastCloseDate)) {
                info = ResManager.loadKDString("关账日期不能早于上次关账日期", "CloseAcctHelper_1", RES);
            } else if (today != null && closeDate.after(today)) {
                info = ResManager.loadKDString("关账日期不能晚于当前日期", "CloseAcctHelper_2", RES);
            }
            if (info != null) {
                fail.add(row);
                infos.put(row, info);
                continue;
            }
            // Dates are compared as day strings, so two times on the same day count as equal.
            if (lastCloseDate != null && DateUtils.getDateString(closeDate).equals(DateUtils.getDateString(lastCloseDate))) {
                dateEqual.add(row);
            }
            // A row whose date equals the last close date is counted both here and in dateEqual.
            success.add(row);
        }
        return infos;
    }

    /** A question when a selected row's close date is not the last day of its month, else "". */
    public static String checkCloseDateMonth(DynamicObjectCollection dataEntity, int[] selectRows) {
        List<Integer> rows = new ArrayList<>();
        // One Calendar instance is reused for every row; each setTime resets it.
        Calendar calendar = Calendar.getInstance();
        for (int row : selectRows) {
            Date closeDate = dataEntity.get(row).getDate("closedate");
            // A row with no date is left to checkCloseDate and raises no question.
            if (closeDate == null) {
                continue;
            }
            calendar.setTime(closeDate);
            // getActualMaximum gives the month's real length, for example 29 for February of a
            // leap year.
            if (calendar.get(Calendar.DAY_OF_MONTH) != calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                // The message numbers rows from 1, so grid row 0 is reported as row 1.
                rows.add(row + 1);
            }
        }
        // The list is printed by its toString, for example "[2, 5]".
        return rows.isEmpty() ? "" : String.format(ResManager.loadKDString("第%s行的关账日期不是月末，是否继续关账？", "CloseAcctHelper_3", RES), rows);
    }

    /**
     * Reverse close: a selected row succeeds when its last close date is that of its org's and
     * warehouse's latest close record (whose id goes to {@code deleteIds}); otherwise a message by
     * row.
     */
    public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> success,
            List<Object> deleteIds) {
        List<Integer> rows = new ArrayList<>();
        for (int row : selectRows) {
            rows.add(row);
        }
        // Only the latest record can be undone, because reversing the close of each org and
        // warehouse goes back one close at a time.
        Map<String, DynamicObject> records = batchGetCloseDateMap(dataEntity, rows, true);
        Map<Integer, String> infos = new TreeMap<>();
        for (int row : selectRows) {
            DynamicObject line = dataEntity.get(row);
            DynamicObject org = line.getDynamicObject("org");
            DynamicObject warehouse = line.getDynamicObject("warehouse");
            DynamicObject record = org == null || warehouse == null ? null
                    : records.get(getOrgWarehouseKey(org.getPkValue().toString(), warehouse.getPkValue().toString()));
            Date lastCloseDate = line.getDate("lastclosedate");
            if (record == null) {
                infos.put(row, ResManager.loadKDString("没有关账记录，不能反关账", "CloseAcctHelper_4", RES));
            } else if (lastCloseDate == null || !DateUtils.getDateString(lastCloseDate).equals(DateUtils.getDateString(record.getDate("closedate")))) {
                infos.put(row, ResManager.loadKDString("上次关账日期已变化，请刷新后再反关账", "CloseAcctHelper_5", RES));
            } else {
                success.add(row);
                deleteIds.add(record.getPkValue());
            }
        }
        return infos;
    }

    /**
     * Locks each selected row's org and warehouse (the locks taken go to {@code locks}); one entry:
     * true, or false with the message when another close holds a lock.
     */
    public static Map<Boolean, String> isAllowOp(DynamicObjectCollection dataEntity, int[] selectRows, List<DLock> locks) {
        // The map only ever holds a single entry: true or false.
        Map<Boolean, String> result = new HashMap<>(1);
        for (int row : selectRows) {
            DynamicObject org = dataEntity.get(row).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(row).getDynamicObject("warehouse");
            // A row without an org or a warehouse is not locked.
            if (org == null || warehouse == null) {
                continue;
            }
            DLock lock = DLock.create("scm/im/closeacct/" + getOrgWarehouseKey(org.getPkValue().toString(), warehouse.getPkValue().toString()));
            // The loop stops at the first lock it cannot take. Locks already taken stay in locks,
            // and the caller must release them.
            if (!lock.tryLock()) {
                // The row number in the message counts from 1.
                result.put(false, String.format(ResManager.loadKDString("第%s行的组织和仓库正在关账或反关账，请稍后再试", "CloseAcctHelper_6", RES), row + 1));
                return result;
            }
            locks.add(lock);
        }
        result.put(true, "");
        return result;
    }

    /**
     * Balance bills of each row's org and warehouse booked after its last close date up to its
     * close date that are saved (box checkboxsave) or submitted (checkboxsubmit): by org-warehouse
     * key, the hint of each bill kind and status to its bill numbers.
     */
    public static Map<String, Map<String, String>> checkUnAuditBill(DynamicObjectCollection dataEntity, List<Integer> successRows,
            Map<String, Boolean> checkMap) {
        List<String> statuses = new ArrayList<>(2);
        // Only a box that is explicitly checked counts; a missing or null entry counts as
        // unchecked.
        if (Boolean.TRUE.equals(checkMap.get("checkboxsave"))) {
            // "A" marks saved bills and "B" submitted ones.
            statuses.add("A");
        }
        if (Boolean.TRUE.equals(checkMap.get("checkboxsubmit"))) {
            statuses.add("B");
        }
        // With neither box checked, no bill is queried.
        if (statuses.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Map<String, String>> result = new HashMap<>();
        // Status A is checked before status B. Results for the same org and warehouse merge into
        // one sorted map.
        String[][] formats = {{"A", CloseAccountConst.getTEMPORARYSTORAGEFORMAT()}, {"B", CloseAccountConst.getSUBMITFORMAT()}};
        for (String[] format : formats) {
            if (statuses.contains(format[0])) {
                checkBills(dataEntity, successRows, InvBalanceConst.getBalBillList(), new QFilter("billstatus", "=", format[0]), format[1])
                        .forEach((key, infos) -> result.computeIfAbsent(key, k -> new TreeMap<>()).putAll(infos));
            }
        }
        return result;
    }

    /**
     * Audited outsourcing completion in-bills (im_mdc_omcmplinbill) in each row's close range that
     * no payable (ap_finapbill row srcbillid) comes from, when box checkomctoap is on.
     */
    public static Map<String, Map<String, String>> checkOmcToAPBill(DynamicObjectCollection dataEntity, List<Integer> successRows,
            Map<String, Boolean> checkMap) {
        if (!Boolean.TRUE.equals(checkMap.get("checkomctoap"))) {
            return new HashMap<>();
        }
        List<Object> converted = new ArrayList<>();
        // The source ids of every payable detail row, with no filter, make up the exclusion list.
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "detailentry.srcbillid", new QFilter[0])) {
            converted.add(row.get("detailentry.srcbillid"));
        }
        // Only audited ("C") bills count.
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("id", "not in", converted));
        return checkBills(dataEntity, successRows, List.of("im_mdc_omcmplinbill"), filter, CloseAccountConst.getNotConvertAp());
    }

    /**
     * Audited purchase in-bills and sales out-bills in each row's close range whose settlestatus
     * is "nosettle" or "settlefail", when box checksettlestatus is on.
     */
    public static Map<String, Map<String, String>> checkUnSettleBill(DynamicObjectCollection dataEntity, List<Integer> successRows,
            Map<String, Boolean> checkMap) {
        Map<String, Map<String, String>> result = new HashMap<>();
        if (!Boolean.TRUE.equals(checkMap.get("checksettlestatus"))) {
            return result;
        }
        List<String> bills = List.of("im_purinbill", "im_saloutbill");
        String[][] statuses = {{"nosettle", CloseAccountConst.getNotSETTLE()}, {"settlefail", CloseAccountConst.getSETTLEFAILED()}};
        for (String[] status : statuses) {
            // Each settle status gets its own query and hint. Both are merged under the same
            // org-warehouse key.
            QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("settlestatus", "=", status[0]));
            checkBills(dataEntity, successRows, bills, filter, status[1])
                    .forEach((key, infos) -> result.computeIfAbsent(key, k -> new TreeMap<>()).putAll(infos));
        }
        return result;
    }

    private static Map<String, Map<String, String>> checkBills(DynamicObjectCollection dataEntity, List<Integer> rows,
            java.util.Collection<String> bills, QFilter billFilter, String format) {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (Integer row : rows) {
            DynamicObject line = dataEntity.get(row);
            DynamicObject org = line.getDynamicObject("org");
            DynamicObject warehouse = line.getDynamicObject("warehouse");
            if (org == null || warehouse == null) {
                continue;
            }
            QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("billentry.warehouse", "=", warehouse.getPkValue()));
            // With no last close date, the range has no start.
            if (line.getDate("lastclosedate") != null) {
                filter.and(new QFilter("bookdate", ">", line.getDate("lastclosedate")));
            }
            if (line.getDate("closedate") != null) {
                // Adding one day and using "<" takes in the whole close day. For example, close
                // date 31 Jan gives bookdate < 1 Feb, so the range is (last close date, close
                // date].
                filter.and(new QFilter("bookdate", "<", DateUtils.addOneDay(line.getDate("closedate"))));
            }
            String key = getOrgWarehouseKey(org.getPkValue().toString(), warehouse.getPkValue().toString());
            // The TreeSet gives a fixed order of bill kinds and drops duplicates.
            for (String bill : new TreeSet<>(bills)) {
                // Bill numbers come back sorted and without duplicates.
                TreeSet<String> numbers = new TreeSet<>();
                for (DynamicObject found : QueryServiceHelper.query(bill, "billno", new QFilter[]{billFilter, filter})) {
                    numbers.add(found.getString("billno"));
                }
                if (!numbers.isEmpty()) {
                    String name = EntityMetadataCache.getDataEntityType(bill).getDisplayName().getLocaleValue();
                    // Adding "#" and the entity number keeps apart two bill kinds that share the
                    // same hint text. The value is the bill numbers joined by commas.
                    result.computeIfAbsent(key, k -> new TreeMap<>()).put(String.format(format, name) + "#" + bill, String.join(",", numbers));
                }
            }
        }
        return result;
    }

    /**
     * Takes the rows that failed out of the successes and gives each success not closed on its
     * last close date a new close record (org, warehouse, closedate) in {@code records}.
     */
    public static void updateCloseRecord(DynamicObjectCollection dataEntity, List<Integer> successRows, List<DynamicObject> records,
            List<Integer> dateEqual, List<Integer> failRows) {
        // This changes the caller's successRows list in place.
        successRows.removeAll(failRows);
        for (Integer row : successRows) {
            // The close date already has a record, so none is added.
            if (dateEqual.contains(row)) {
                continue;
            }
            DynamicObject line = dataEntity.get(row);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("org", line.getDynamicObject("org"));
            record.set("warehouse", line.getDynamicObject("warehouse"));
            record.set("closedate", line.getDate("closedate"));
            // Records are only built here and are not saved.
            records.add(record);
        }
    }
}
