/*
 * Supports unsubmit of purchase inbound bills: it requests the isinitbill field and, after the
 * transaction, runs a base quantity check over the bills with this operation's key. The check runs
 * inside a trace span that is closed whether or not it throws.
 */
package kd.scmc.im.opplugin.inbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;

public class PurInBillUnSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // If the check throws and closing the span then also fails, the close error is added to
        // the original exception as suppressed.
        TraceSpan _span = Tracer.create("PurInBillUnSubmitOp", "endOperationTransaction");
        Throwable _t = null;
        try {
            super.endOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills,e.getOperationKey());
        } catch (Throwable ex) {
            _t = ex;
            throw ex;
        } finally {
            if (_span != null) {
                if (_t != null) {
                    try {
                        _span.close();
                    } catch (Throwable closeEx) {
                        _t.addSuppressed(closeEx);
                    }
                } else {
                    _span.close();
                }
            }
        }
    }
}
