package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

/**
 * 追溯合同: finds the contract entry a verified line reaches, directly or through its purchase order
 * entry, and gives the quantities to write back to it in the contract entry's unit.
 */
public class TrackContractHelper {

    private TrackContractHelper() {
    }

    /**
     * Each row is {qty, baseQty, unit, amount, org, orderEntryId, orderId, contractId,
     * contractEntryId}. A row with a contract entry id reaches that entry; else its purchase order
     * entry's contract link (billentry.conbillentity = contractEntity) is followed. Rows reaching
     * no stored contract entry are left out. Returns {qty, baseQty, amount, contractEntryId}; qty
     * is the base quantity converted into the contract entry's unit when that differs from the
     * row's unit and a conversion exists.
     */
    public static List<Object[]> trackContractInfo(List<Object[]> params, String contractEntity) {
        List<Object[]> result = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            return result;
        }
        List<Long> orderEntryIds = new ArrayList<>();
        for (Object[] param : params) {
            // Only rows without their own contract entry id need the order lookup. Ids count only
            // as non-zero Longs.
            if (!isId(param[8]) && isId(param[5])) {
                orderEntryIds.add((Long) param[5]);
            }
        }
        Map<Long, Long> orderToContract = new HashMap<>(16);
        if (!orderEntryIds.isEmpty()) {
            QFilter orderFilter = new QFilter("billentry.id", "in", orderEntryIds);
            // Order entries linked to a different contract entity are not followed and give no
            // contract entry.
            orderFilter.and("billentry.conbillentity", "=", contractEntity);
            for (DynamicObject row : QueryServiceHelper.query("pm_purorderbill",
                    "billentry.id entryid,billentry.conbillentryid conentryid", orderFilter.toArray())) {
                orderToContract.put(row.getLong("entryid"), row.getLong("conentryid"));
            }
        }
        List<Long> contractEntryIds = new ArrayList<>();
        List<Object[]> reached = new ArrayList<>();
        for (Object[] param : params) {
            // A row's own contract entry id takes precedence over its order's link.
            Long contractEntryId = isId(param[8]) ? (Long) param[8] : orderToContract.get(param[5]);
            if (isId(contractEntryId)) {
                // Duplicate ids are harmless here because the list only feeds an "in" filter.
                contractEntryIds.add(contractEntryId);
                reached.add(new Object[] {param, contractEntryId});
            }
        }
        if (reached.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> contractEntries = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(contractEntity, "billentry.id entryid,"
                + "billentry.material.masterid masterid,billentry.unit unit,billentry.baseunit baseunit,"
                + "billentry.unit.precision precision,billentry.unit.precisionaccount precisionaccount",
                new QFilter("billentry.id", "in", contractEntryIds).toArray())) {
            contractEntries.put(row.getLong("entryid"), row);
        }
        for (Object[] pair : reached) {
            Object[] param = (Object[]) pair[0];
            DynamicObject entry = contractEntries.get((Long) pair[1]);
            // A contract entry that no longer exists drops the row. The result keeps the order of
            // params.
            if (entry != null) {
                // Only qty is converted. Base quantity and amount are passed through as the row
                // gave them.
                result.add(new Object[] {contractQty(param, entry), param[1], param[3], pair[1]});
            }
        }
        return result;
    }

    /** The row's quantity in the contract entry's unit: its base quantity converted when the units differ. */
    private static BigDecimal contractQty(Object[] param, DynamicObject entry) {
        long unit = entry.getLong("unit");
        long baseUnit = entry.getLong("baseunit");
        // The row quantity is kept when the row has no unit, the contract entry has no unit, the
        // units match, or there is no base quantity.
        if (param[2] == null || unit == 0L || unit == (Long) param[2] || param[1] == null) {
            return (BigDecimal) param[0];
        }
        // When the contract entry's unit is its base unit, the base quantity needs no conversion.
        if (unit == baseUnit) {
            return (BigDecimal) param[1];
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(entry.getLong("masterid"), baseUnit, unit);
        // With no conversion, a zero numerator or no precision account, the unconverted row
        // quantity is returned.
        if (conv == null || conv.getInt("numerator") == 0 || entry.getString("precisionaccount") == null
                || entry.getString("precisionaccount").isEmpty()) {
            return (BigDecimal) param[0];
        }
        // The conversion is baseQty × numerator ÷ denominator, rounded to the unit's precision by
        // the mode in precisionaccount. For example, baseQty 10, numerator 1, denominator 3 and
        // precision 2 give 3.33.
        return ((BigDecimal) param[1]).multiply(new BigDecimal(conv.getInt("numerator")))
                .divide(new BigDecimal(conv.getInt("denominator")), entry.getInt("precision"),
                        PrecisionAccountEnum.getEnumByVal(Integer.parseInt(entry.getString("precisionaccount"))));
    }

    private static boolean isId(Object id) {
        // Null, zero and non-Long values are all rejected.
        return id instanceof Long && (Long) id != 0L;
    }
}
