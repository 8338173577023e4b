package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.utils.DateUtils;

/**
 * 盘点方案审核助手: the stock at a count scheme's end date (截止业务日期库存).
 */
public class InvCountSchemeAuditHelper {

    /** The ledger columns a stock row is matched by: org, warehouse, location, material, lot, owner, inventory status. */
    private static final String[] KEYS = {"org", "warehouse", "location", "material", "lotnumber", "owner", "invstatus"};

    /** The quantity columns and the bill-row fields that move them. */
    private static final String[][] QTYS = {{"qty", "qty"}, {"baseqty", "baseqty"}, {"qtyunit2nd", "qtyunit2nd"}};

    /**
     * The ledger rows the filters select (the count bill's fields, as the invacc backup reads
     * them), each taken back to the scheme's end date: the rows of audited stock bills dated after
     * it are undone (an in row's quantities taken off, an out row's put back). With excludeenddate
     * the end date's own bills are undone as well.
     *
     * @param invCountScheme the count scheme (enddate, excludeenddate)
     * @param filters the ledger filters of the scheme
     * @return rows with the ledger's columns, quantities at the end date
     */
    public static DataSet handleEndDateInvAccToInvCountOp(DynamicObject invCountScheme, Set<QFilter> filters) {
        Map<String, String> mapper = new HashMap<>(4);
        mapper.put("lotnumber", "lotnum");
        mapper.put("qtyunit2nd", "qty2nd");
        // lotnumber and qtyunit2nd are mapped to the backup's column names lotnum and qty2nd.
        String[] fields = InvcountSchemeHelper.mapperFileds(InvcountSchemeHelper.addFileds(
                InvCountSchemeConst.getDymaccModelDimension().toArray(new String[0]), new String[] {"id as invaccid"}),
                mapper, new String[] {"biztime"});
        DataSet ledger = QueryServiceHelper.queryDataSet(InvCountSchemeAuditHelper.class.getName(), InvAccConst.getBalTb(),
                InvcountSchemeHelper.arraysToString(fields), filters.toArray(new QFilter[0]), null);
        String[] names = ledger.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        Map<String, Object[]> byKey = new HashMap<>(16);
        // Rows are copied to arrays because their quantities are changed below and returned as a
        // new DataSet.
        for (Row row : ledger) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
            // When ledger rows share a key, the map keeps the last one, and only that row is
            // adjusted.
            byKey.put(key(row::get), values);
        }
        // Example: enddate is the 31st. Without excludeenddate the cutoff is 00:00 on the 1st, so
        // the 31st's bills stay. With it the cutoff is 00:00 on the 31st, so they are undone.
        Date cutoff = DateUtils.getDayStartTime(invCountScheme.getDate("enddate"));
        if (!invCountScheme.getBoolean("excludeenddate")) {
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(cutoff);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            cutoff = nextDay.getTime();
        }
        // Only audited bills dated at or after the cutoff are undone.
        QFilter later = new QFilter("billstatus", "=", "C").and("biztime", ">=", cutoff);
        for (String entity : InvBalanceConst.getBalBillList()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "*", later.toArray())) {
                DynamicObject scheme = bill.getDynamicObject("invscheme");
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    // A scheme that updates both sides undoes the row on both sides. An in row's
                    // quantities are taken off (-1) and an out row's are put back (+1).
                    if (scheme != null && scheme.getBoolean("isinupdate")) {
                        undo(byKey, names, bill, entry, "", BigDecimal.ONE.negate());
                    }
                    if (scheme != null && scheme.getBoolean("isoutupdate")) {
                        undo(byKey, names, bill, entry, "out", BigDecimal.ONE);
                    }
                }
            }
        }
        return new DataSet(List.of(names), rows);
    }

    /** Adds the entry's quantities, signed, to the ledger row of its side (out side: outwarehouse... first). */
    private static void undo(Map<String, Object[]> byKey, String[] names, DynamicObject bill, DynamicObject entry, String side,
            BigDecimal sign) {
        Object[] values = byKey.get(key(name -> {
            // org comes from the bill header and the rest from the row. The out side reads
            // "out"+name first and falls back to the plain name.
            DynamicObject holder = "org".equals(name) ? bill : entry;
            Object value = side.isEmpty() ? null : holder.get(side + name);
            return value != null ? value : holder.get(name);
        }));
        // A bill row with no matching ledger row changes nothing.
        if (values == null) {
            return;
        }
        List<String> columns = List.of(names);
        for (String[] qty : QTYS) {
            int at = columns.indexOf(qty[0]);
            if (at >= 0) {
                // A null ledger quantity counts as zero.
                BigDecimal now = values[at] == null ? BigDecimal.ZERO : new BigDecimal(values[at].toString());
                values[at] = now.add(entry.getBigDecimal(qty[1]).multiply(sign));
            }
        }
    }

    private static String key(java.util.function.Function<String, Object> value) {
        StringBuilder key = new StringBuilder();
        for (String name : KEYS) {
            Object part = value.apply(name);
            // A DynamicObject stands by its primary key and null stands as 0, so a missing
            // dimension on both sides still matches.
            key.append(part instanceof DynamicObject ? ((DynamicObject) part).getPkValue() : part == null ? 0L : part).append('|');
        }
        return key.toString();
    }
}
