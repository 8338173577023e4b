/*
 * Runs when a bill's audit is reversed. It prepares the entry quantity and amount fields and,
 * after the transaction, passes the bills with the operation key to
 * InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList inside a trace span.
 */
package kd.scmc.im.opplugin.recbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;

/**
 * 采购收料单 - 反审核服务事件
 */
public class PurRecBillUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Adds billentry and its base-quantity, remaining, join-price and verification fields to the
     * event's field keys.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("remaininvbaseqty");
        keys.add("remaininvqty");
        keys.add("purchasedqty");
        keys.add("remainpurqty");
        keys.add("purchasedamount");
        keys.add("remainpuramount");
        keys.add("remainjoinpriceqty");
        keys.add("remainjoinpricebaseqty");
        keys.add("joinpriceqty");
        keys.add("joinpricebaseqty");
        keys.add("verifyqty");
        keys.add("verifybaseqty");
        keys.add("unverifyqty");
        keys.add("unverifybaseqty");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Try-with-resources closes the span even if the quantity check throws.
        try(TraceSpan span = Tracer.create("PurRecBillUnAuditOp", "endOperationTransaction")) {
            super.endOperationTransaction(e);
            final DynamicObject[] bills = e.getDataEntities();
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }
}
