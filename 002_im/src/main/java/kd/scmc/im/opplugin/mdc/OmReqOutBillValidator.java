/*
 * Runs on audit and unaudit only. It gathers every entry's order-entry id across all bills and
 * reads the matching outsourcing order rows in one query. It then walks each entry in order: a
 * zero order id, a missing row, or an order whose status is not C each add an error and skip the
 * rest for that entry. Otherwise the row's business status is checked against the operation.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 委外领料、补料、退料单审核/反审核校验：each entry must name an outsourcing order (om_mftorder)
 * row that exists and is audited; on audit the row must not be suspended or closed, on unaudit it
 * must still be normal.
 * </p>
 */
public class OmReqOutBillValidator extends AbstractValidator {

    /** Order-entry business statuses that block audit: suspended or closed. */
    private static final Set<String> BLOCKED_BIZ_STATUS = Sets.newHashSet("B", "C", "D");

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if (!"audit".equals(operate) && !"unaudit".equals(operate)) {
            return;
        }
        // Collected before the checking loop so one query serves all bills; the set merges ids
        // shared by several entries.
        Set<Long> manuEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                manuEntryIds.add(entry.getLong("manuentryid"));
            }
        }
        Map<Long, DynamicObject> orderRows = getOrderRows(manuEntryIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            int seq = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                seq++;
                // A zero manubillid is reported before the lookup, so the row map is not consulted
                // for such an entry.
                if (entry.getLong("manubillid") == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单为空，请检查数据的正确性。", "OmReqOutBillValidator_1", "scmc-mm-mdc", new Object[0]), seq));
                    continue;
                }
                DynamicObject order = orderRows.get(entry.getLong("manuentryid"));
                if (order == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单不存在，不允许审核。", "OmReqOutBillValidator_2", "scmc-mm-mdc", new Object[0]), seq));
                    continue;
                }
                // Status C counts as audited here; any other value stops this entry's further
                // checks.
                if (!"C".equals(order.getString("billstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单不为审核状态，不允许审核。", "OmReqOutBillValidator_3", "scmc-mm-mdc", new Object[0]), seq));
                    continue;
                }
                String bizStatus = order.getString("treeentryentity.bizstatus");
                // On audit, the suspended or closed statuses block only bills not flagged
                // isvirtualbill. On unaudit, any business status but A fails, with a message
                // naming the bill, the order and its row seq.
                if ("audit".equals(operate) && !bill.getBoolean("isvirtualbill") && BLOCKED_BIZ_STATUS.contains(bizStatus)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单业务状态为：挂起/关闭，不允许审核。", "OmReqOutBillValidator_4", "scmc-mm-mdc", new Object[0]), seq));
                } else if ("unaudit".equals(operate) && !"A".equals(bizStatus)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s对应的委外订单%2$s第%3$s行的业务状态不为正常，反审核失败。", "OmReqOutBillValidator_5", "scmc-mm-mdc", new Object[0]),
                            bill.getString("billno"), order.getString("billno"), order.getString("treeentryentity.seq")));
                }
            }
        }
    }

    /** The outsourcing-order rows with these entry ids, keyed by entry id. */
    private Map<Long, DynamicObject> getOrderRows(Set<Long> manuEntryIds) {
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
        for (DynamicObject row : QueryServiceHelper.query("om_mftorder", "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus", filter.toArray())) {
            // Each result row is one order entry carrying its header fields, so keying by
            // treeentryentity.id gives one row per entry.
            rows.put(row.getLong("treeentryentity.id"), row);
        }
        return rows;
    }
}
