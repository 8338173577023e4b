package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产领料工具: reads work orders (pom_mftorder, om_mftorder...) and their component lists
 * (pom_mftstock, om_mftstock, pom_mrostock...) as plain maps for the requisition and inbound checks.
 */
public class MftReqOutBillUtil {

    /** Order-entry fields the complete-pick checks read: the inbound quantities and the transaction type's pick flags. */
    private static final String ORDER_FIELDS = "id,billno,treeentryentity.id,treeentryentity.seq,treeentryentity.quainwaqty,"
            + "treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,transactiontype.iswarehousingpick,transactiontype.warehouscontrol";

    /** Component-list fields, one row per component (stockentry) line. */
    private static final String STOCK_FIELDS = "id,billno,orderentryid,baseqty,stockentry.id,stockentry.seq,stockentry.materialid.masterid.number,"
            + "stockentry.materialid.masterid.name,stockentry.materialunitid.precision,stockentry.materialunitid.precisionaccount,"
            + "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.useqty,stockentry.demandqty,"
            + "stockentry.lackraitioqty,stockentry.fixscrap,stockentry.qtytype,stockentry.overissuecontrl,stockentry.issuemode,"
            + "stockentry.isbackflush,stockentry.isbulkmaterial,stockentry.iskeypart,stockentry.iscannegative,"
            + "transactiontypeid.warehousrang,transactiontypeid.isconsiderloss,transactiontypeid.isreturn,transactiontypeid.returncontrol";

    /**
     * toMap reads each field by the array it is in, and readers cast by that type, so moving a
     * field between arrays changes its type.
     */
    private static final String[] DECIMALS = {"baseqty", "stockentry.actissueqty", "stockentry.rejectedqty", "stockentry.feedingqty",
        "stockentry.useqty", "stockentry.demandqty", "stockentry.lackraitioqty", "stockentry.fixscrap"};

    private static final String[] BOOLEANS = {"stockentry.isbulkmaterial", "stockentry.iskeypart", "stockentry.iscannegative",
        "transactiontypeid.isconsiderloss", "transactiontypeid.isreturn"};

    /**
     * isbackflush is kept as text (such as "B"), not as a Boolean.
     */
    private static final String[] TEXTS = {"billno", "stockentry.materialid.masterid.number", "stockentry.materialid.masterid.name",
        "stockentry.materialunitid.precisionaccount", "stockentry.qtytype", "stockentry.overissuecontrl", "stockentry.issuemode",
        "stockentry.isbackflush", "transactiontypeid.warehousrang", "transactiontypeid.returncontrol"};

    /**
     * The entries of the orders with these ids, keyed by order-entry id: treeentryentity.quainwaqty,
     * unquainwaqty, scrinwaqty (decimals), transactiontype.iswarehousingpick (Boolean) and
     * transactiontype.warehouscontrol.
     */
    public static Map<Long, Map<String, Object>> getOrderById(Set<Long> orderIds, String entity) {
        // The query yields one row per order entry, so the map is keyed by entry id and the
        // order's own id and billno repeat in each entry.
        Map<Long, Map<String, Object>> orders = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", orderIds);
        for (DynamicObject row : QueryServiceHelper.query(entity, ORDER_FIELDS, filter.toArray())) {
            Map<String, Object> order = new HashMap<>(16);
            order.put("id", row.getLong("id"));
            order.put("billno", row.getString("billno"));
            order.put("treeentryentity.id", row.getLong("treeentryentity.id"));
            order.put("treeentryentity.seq", row.getInt("treeentryentity.seq"));
            order.put("treeentryentity.quainwaqty", row.getBigDecimal("treeentryentity.quainwaqty"));
            order.put("treeentryentity.unquainwaqty", row.getBigDecimal("treeentryentity.unquainwaqty"));
            order.put("treeentryentity.scrinwaqty", row.getBigDecimal("treeentryentity.scrinwaqty"));
            order.put("transactiontype.iswarehousingpick", row.getBoolean("transactiontype.iswarehousingpick"));
            order.put("transactiontype.warehouscontrol", row.getString("transactiontype.warehouscontrol"));
            // Entry ids are unique per row, so no entry replaces another.
            orders.put(row.getLong("treeentryentity.id"), order);
        }
        return orders;
    }

    /** The component lines of the component lists of these order entries, each with its list's orderentryid. */
    public static List<Map<String, Object>> getStockByOrderEntryIdV1(Set<Long> orderEntryIds, String entity) {
        List<Map<String, Object>> lines = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, STOCK_FIELDS, new QFilter("orderentryid", "in", orderEntryIds).toArray())) {
            lines.add(toMap(row));
        }
        return lines;
    }

    /**
     * The component lines of the entity that the entries (billentry) of these bills come from
     * (mainbillentity, mainbillentryid), keyed as getMftStockByMainBillEntryIds keys them.
     */
    public static Map<String, Map<String, Object>> getMftStockOfBills(ExtendedDataEntity[] bills, String entity) {
        Set<Long> stockEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity bill : bills) {
            for (DynamicObject entry : bill.getDataEntity().getDynamicObjectCollection("billentry")) {
                // Only entries drawn from this very entity count; entries from other component
                // lists are skipped.
                if (entity.equals(entry.getString("mainbillentity"))) {
                    stockEntryIds.add(entry.getLong("mainbillentryid"));
                }
            }
        }
        return getMftStockByMainBillEntryIds(stockEntryIds, entity);
    }

    /**
     * The component lines with these ids, keyed by the line id as a text: their quantities, flags,
     * seq (stockentry.seq), the list's billno and its transaction type's return control.
     */
    public static Map<String, Map<String, Object>> getMftStockByMainBillEntryIds(Set<Long> stockEntryIds, String entity) {
        Map<String, Map<String, Object>> lines = new HashMap<>(16);
        // An empty set returns an empty map without querying.
        if (stockEntryIds.isEmpty()) {
            return lines;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, STOCK_FIELDS, new QFilter("stockentry.id", "in", stockEntryIds).toArray())) {
            // The key is the id as text, so a lookup must use String.valueOf of the Long, not the
            // Long itself.
            lines.put(String.valueOf(row.getLong("stockentry.id")), toMap(row));
        }
        return lines;
    }

    /** The rounding mode of a unit's precision account: 2 rounds down, 3 rounds up, else half up. */
    public static int getPrecisionaccount(String precisionaccount) {
        // Any other value, null included, rounds half up. For example, 1.235 at two places gives
        // 1.23 down, 1.24 up and 1.24 half up.
        if ("2".equals(precisionaccount)) {
            // These are the legacy int rounding constants, for the divide and setScale overloads
            // that take an int mode.
            return BigDecimal.ROUND_DOWN;
        }
        if ("3".equals(precisionaccount)) {
            return BigDecimal.ROUND_UP;
        }
        return BigDecimal.ROUND_HALF_UP;
    }

    /** A component line with each value in the type its readers cast it to. */
    private static Map<String, Object> toMap(DynamicObject row) {
        // Room for the roughly thirty fields put below without resizing.
        Map<String, Object> line = new HashMap<>(64);
        line.put("id", row.getLong("id"));
        line.put("orderentryid", row.getLong("orderentryid"));
        line.put("stockentry.id", row.getLong("stockentry.id"));
        line.put("stockentry.seq", row.getInt("stockentry.seq"));
        // The same seq under a second key, for readers that ask for "seq".
        line.put("seq", row.getInt("stockentry.seq"));
        line.put("stockentry.materialunitid.precision", row.getInt("stockentry.materialunitid.precision"));
        for (String field : DECIMALS) {
            line.put(field, row.getBigDecimal(field));
        }
        for (String field : BOOLEANS) {
            line.put(field, row.getBoolean(field));
        }
        for (String field : TEXTS) {
            line.put(field, row.getString(field));
        }
        return line;
    }
}
