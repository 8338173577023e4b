package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调拨入库是否结束: keeps the transfer orders' "trans-in finished" flag (transinover) in step with
 * the audited transfer-in bills drawn from them. An order is finished while an audited transfer-in
 * row from it (billentry.mainbillid) carries isovertrans; charge-off bills are left out.
 */
public class TransInIsOverHelper {

    private static final String TRANSIN = "im_transinbill";

    private static final String FIELD = "transinover";

    /**
     * Recomputes the flag of the transfer orders behind the bills' rows.
     *
     * @param datas rows of id, ischargeoff, billentry.isovertrans, billentry.mainbillentity, billentry.mainbillid
     * @param op audit (the bills count as audited) or unaudit (they no longer count)
     */
    public static void updateTransOver4InBills(DataSet datas, String op) {
        boolean audit = "audit".equals(op);
        Set<Object> billIds = new HashSet<>(16);
        // order entity -> order id -> finished by the rows of these bills
        Map<String, Map<Long, Boolean>> orders = new LinkedHashMap<>(4);
        for (Row row : datas) {
            // Charge-off rows neither finish an order nor add their bill to the ids excluded
            // below. The later query leaves out charge-off bills anyway.
            if (Boolean.TRUE.equals(row.get("ischargeoff"))) {
                continue;
            }
            // A bill's id is collected even from rows without an order. That bill is then judged
            // only by these rows, never by its stored status.
            billIds.add(row.get("id"));
            String entity = row.getString("billentry.mainbillentity");
            Long orderId = row.getLong("billentry.mainbillid");
            if (entity == null || entity.trim().isEmpty() || orderId == null || orderId == 0L) {
                continue;
            }
            // On unaudit these rows finish nothing, so the order's flag rests only on other bills.
            boolean over = audit && Boolean.TRUE.equals(row.get("billentry.isovertrans"));
            // One finishing row among these bills is enough to finish the order.
            orders.computeIfAbsent(entity, k -> new HashMap<>(8)).merge(orderId, over, Boolean::logicalOr);
        }
        for (Map.Entry<String, Map<Long, Boolean>> entity : orders.entrySet()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity.getKey(), "id," + FIELD,
                    new QFilter("id", "in", entity.getValue().keySet()).toArray());
            for (DynamicObject order : bills) {
                Long orderId = order.getLong("id");
                // Other bills are queried only when these bills do not already finish the order.
                boolean over = entity.getValue().get(orderId) || isOverByOtherBills(orderId, billIds);
                order.set(FIELD, over);
            }
            // One update is saved per order entity.
            SaveServiceHelper.update(bills);
        }
    }

    /** Whether another audited transfer-in bill, not one of these, finishes the order. */
    private static boolean isOverByOtherBills(Long orderId, Set<Object> billIds) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("ischargeoff", "=", Boolean.FALSE);
        filter.and("billentry.mainbillid", "=", orderId);
        filter.and("billentry.isovertrans", "=", Boolean.TRUE);
        // These bills are excluded because their outcome comes from the rows passed in, whatever
        // status is stored.
        filter.and("id", "not in", billIds);
        return QueryServiceHelper.exists(TRANSIN, filter.toArray());
    }
}
