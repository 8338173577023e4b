/*
 * Operation plugin for requisition issue bills. It declares the fields the operation loads and
 * attaches validators chosen by bill entity. After the audit transaction it asks the order close
 * service to close the orders and order entries named on each bill's entries. Return orders get
 * their own validator but never trigger closing, and charge-off bills are skipped.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OmReqOutBillAuditOp extends AbstractOperationServicePlugIn {

    private static final String KEY_AUDIT = "audit";
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUBILL = "manubillid";
    private static final String KEY_MANUENTRYID = "manuentryid";
    private static final String IM_MDC_OM_RETURN_ORDER = "im_mdc_omreturnorder";
    private static final String IM_MDC_OM_PRO_ORDER = "im_mdc_omproorder";
    private static final String IM_MDC_OM_FEED_ORDER = "im_mdc_omfeedorder";

    public OmReqOutBillAuditOp() {
    }

    /**
     * Lists the fields the operation loads; manubillid, manuentryid and ischargeoff are read after
     * audit, so they must stay listed.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("ischargeoff");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * OmReqOutBillValidator runs for every entity. Feed orders get both the feed and the pro
     * validator, pro orders only the pro validator, and return orders the return validator.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OmReqOutBillValidator());
        String name = this.billEntityType.getName();
        if (IM_MDC_OM_RETURN_ORDER.equals(name)) {
            e.addValidator(new OMReqReturnBillValidator());
        }
        if ("im_mdc_omfeedorder".equals(name)){
            e.addValidator(new OMReqFeedBillValidator());
        }
        if ("im_mdc_omfeedorder".equals(name) || IM_MDC_OM_PRO_ORDER.equals(name)){
            e.addValidator(new OMReqProBillValidator());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        String name = this.billEntityType.getName();
        // Return orders close no orders, whatever the operation.
        if (IM_MDC_OM_RETURN_ORDER.equals(name)) {
            return;
        }
        DynamicObject[] dObjects = e.getDataEntities();
        // Only audit closes orders; other operations reaching this hook do nothing.
        if (KEY_AUDIT.equals(operationKey)) {
            for(DynamicObject repOut : dObjects) {
                // A charge-off bill closes no orders; the bills after it in the batch still do.
                if (repOut.getBoolean("ischargeoff")){
                    continue;
                }
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection("billentry");
                // One map per entry, holding the order id under orderid and the order entry id
                // under orderentryid, as the close service receives them.
                List<Map<String, Long>> mapList = new ArrayList<>(entryCol.size());
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong("manubillid");
                    long billEntityId = billEntry.getLong("manuentryid");
                    // 关闭生产、委外、工序委外订单
                    Map<String, Long> map = new HashMap<>(2);
                    map.put("orderid", manuBillId);
                    map.put("orderentryid", billEntityId);
                    mapList.add(map);
                }

                try {
                    // The service is called once per bill with that bill's list; a failure ends
                    // the loop, so later bills in the batch are not closed.
                    DispatchServiceHelper.invokeBizService("mmc", "om", "IOmPmOrderCloseService", "closeOrder", new Object[]{mapList});
                } catch (Exception ex) {
                    // Wraps the cause in a KDException, using its message when present and its
                    // string form otherwise, so the error code always carries text.
                    throw new KDException(ex, new ErrorCode("IOmPmOrderCloseService", ex.getMessage() != null ? ex.getMessage() : ex.toString()), new Object[0]);
                }
            }

        }
    }

    private void autoCloseOrder(long manuBillId, long billEntityId) {
        DispatchServiceHelper.invokeBizService("mmc", "om", "IOmPmOrderCloseService", "closeOrder", new Object[]{billEntityId, manuBillId});
    }
}
