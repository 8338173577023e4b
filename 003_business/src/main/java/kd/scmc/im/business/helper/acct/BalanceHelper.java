package kd.scmc.im.business.helper.acct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvBillConst;

/**
 * 即时库存余额: the real-time balance im_inv_realbalance, one row per org, warehouse, location,
 * material and the other stock dimensions, holding its base quantity. An audited bill moves its
 * rows' base quantity in (scheme isinupdate) and out (isoutupdate); unaudit moves it back.
 * The out side reads a row's out* fields (outwarehouse, outowner...) and falls back to the plain
 * ones; a transform row's after rows (afterentity) are its in side.
 */
public class BalanceHelper {

    /** The balance entity. */
    public static final String BAL_ENTITY = "im_inv_realbalance";

    /** The dimensions a balance row is kept by. */
    private static final String[] DIMENSIONS = {"org", "warehouse", "location", "material", "auxpty", "lotnumber",
            "project", "ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "baseunit"};

    /** 审核更新余额 */
    public static void auditBalanceUpdate(String formId, List<Long> pks) {
        // Unaudit runs the same moves with the sign flipped, so it reverses audit exactly.
        update(formId, pks, false, BigDecimal.ONE);
    }

    /** 反审核更新余额 */
    public static void unAuditBalanceUpdate(String formId, List<Long> pks) {
        update(formId, pks, false, BigDecimal.ONE.negate());
    }

    /** 初始化单据审核：期初数量入库 (every row goes in, whatever the scheme) */
    public static void initBalanceUpdate(String formId, List<Long> pks) {
        // Init moves every row in whatever the scheme says, and never moves anything out.
        update(formId, pks, true, BigDecimal.ONE);
    }

    /** 初始化单据反审核：期初数量退回 */
    public static void unInitBalanceUpdate(String formId, List<Long> pks) {
        update(formId, pks, true, BigDecimal.ONE.negate());
    }

    private static void update(String formId, List<Long> pks, boolean init, BigDecimal sign) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(formId, String.join(",", InvBillConst.getSelectorListForAcc()),
                new QFilter("id", "in", pks).toArray());
        Map<String, DynamicObject> balances = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject scheme = bill.getDynamicObject("invscheme");
            // && binds tighter than ||, so in means init or a scheme with isinupdate set.
            boolean in = init || scheme != null && scheme.getBoolean("isinupdate");
            boolean out = !init && scheme != null && scheme.getBoolean("isoutupdate");
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (out) {
                    // The out side subtracts. Base quantity 5 gives -5 on audit and +5 on unaudit.
                    move(balances, bill, row, true, row.getBigDecimal("baseqty").multiply(sign).negate());
                }
                List<DynamicObject> afterRows = row.containsProperty("afterentity")
                        ? row.getDynamicObjectCollection("afterentity") : new ArrayList<>();
                // A row with after rows is not moved in itself; its after rows carry the in side.
                if (in && afterRows.isEmpty()) {
                    move(balances, bill, row, false, row.getBigDecimal("baseqty").multiply(sign));
                }
                for (DynamicObject afterRow : in ? afterRows : new ArrayList<DynamicObject>()) {
                    move(balances, bill, afterRow, false, afterRow.getBigDecimal(after(afterRow, "baseqty")).multiply(sign));
                }
            }
        }
        // The stored rows loaded for the same materials are saved too, even when untouched.
        SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
    }

    /** Adds the quantity to the balance row of the row's dimensions on one side; a row without material moves nothing. */
    private static void move(Map<String, DynamicObject> balances, DynamicObject bill, DynamicObject row, boolean outSide,
            BigDecimal qty) {
        Object[] values = new Object[DIMENSIONS.length];
        for (int i = 0; i < DIMENSIONS.length; i++) {
            values[i] = dimension(bill, row, DIMENSIONS[i], outSide);
        }
        // Index 3 is material in DIMENSIONS; reordering that array breaks this check.
        if (values[3] == null) {
            return;
        }
        String key = key(values);
        DynamicObject balance = balances.get(key);
        if (balance == null) {
            // On a miss, all stored rows of the material are loaded. putIfAbsent keeps rows
            // already changed by earlier bills from being replaced by stored copies.
            QFilter filter = new QFilter("material", "=", ((DynamicObject) values[3]).getPkValue());
            for (DynamicObject stored : BusinessDataServiceHelper.load(BAL_ENTITY, "*", filter.toArray())) {
                balances.putIfAbsent(key(stored), stored);
            }
            balance = balances.get(key);
        }
        if (balance == null) {
            // A new row starts at zero, so an out move before any in leaves it negative.
            balance = BusinessDataServiceHelper.newDynamicObject(BAL_ENTITY);
            for (int i = 0; i < DIMENSIONS.length; i++) {
                balance.set(DIMENSIONS[i], values[i]);
            }
            balance.set("baseqty", BigDecimal.ZERO);
            balances.put(key, balance);
        }
        balance.set("baseqty", balance.getBigDecimal("baseqty").add(qty));
    }

    /** An after row's field: the after rows of adjust bills name theirs with a "1" (warehouse1). */
    private static String after(DynamicObject afterRow, String name) {
        return afterRow.containsProperty(name + "1") ? name + "1" : name;
    }

    /** A dimension of a row's side: the out side takes outX first; the org comes from the bill. */
    private static Object dimension(DynamicObject bill, DynamicObject row, String name, boolean outSide) {
        // The org comes from the bill header, so the out side reads the bill's outorg.
        DynamicObject holder = "org".equals(name) ? bill : row;
        // Rows whose parent is not the bill are after rows and take the "1" names when present.
        name = "org".equals(name) || row.getParent() == bill ? name : after(row, name);
        // An out field that is missing or null falls back to the plain field.
        Object value = outSide && holder.containsProperty("out" + name) ? holder.get("out" + name) : null;
        return value != null ? value : holder.containsProperty(name) ? holder.get(name) : null;
    }

    private static String key(DynamicObject balance) {
        Object[] values = new Object[DIMENSIONS.length];
        for (int i = 0; i < DIMENSIONS.length; i++) {
            values[i] = balance.get(DIMENSIONS[i]);
        }
        return key(values);
    }

    private static String key(Object[] values) {
        StringBuilder key = new StringBuilder();
        for (Object value : values) {
            // Base data is keyed by its primary key and an empty dimension by "null". For example,
            // org 1, warehouse 2 and no location begin "1|2|null|".
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        return key.toString();
    }
}
