package kd.scmc.im.business.helper.directTran;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.consts.InvschemeConsts;

/**
 * 直运业务
 */
public class InvDirectTranHelper {

    /**
     * Whether the bill is a direct-ship (supply transfer) bill: its inventory scheme is the direct
     * purchase-in or the direct sales-out scheme.
     */
    public static boolean isSupplyTrans(DynamicObject bill) {
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if (invScheme == null) {
            return false;
        }
        Object schemeId = invScheme.getPkValue();
        // equals compares the pk as an object. It matches only when the pk has the same type as
        // the scheme constants.
        return InvschemeConsts.INVSCHEM_DIRECTTRAN_PUR_IN.equals(schemeId)
                || InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT.equals(schemeId);
    }

    /**
     * Deletes a direct-ship sales-out bill, unauditing it first when it is audited.
     */
    public static HandleResult deleteSaleOutBill(DynamicObject saleOutBill) {
        DynamicObject[] bills = new DynamicObject[] {saleOutBill};
        // Only audited ("C") bills need unauditing before they can be deleted.
        if ("C".equals(saleOutBill.getString("billstatus"))) {
            OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", bills, OperateOption.create());
            // If unauditing fails, no delete is attempted, and the unaudit message is returned.
            if (!unAudit.isSuccess()) {
                return new HandleResult(false, unAudit.getMessage());
            }
        }
        OperationResult delete = OperationServiceHelper.executeOperate("delete", "im_saloutbill", bills, OperateOption.create());
        // Success and message come straight from the delete operation.
        return new HandleResult(delete.isSuccess(), delete.getMessage());
    }

    /** The entry toolbar's row buttons (add, insert, delete a row) of a direct-ship bill, enabled or not. */
    public static void setEntryButtonEnable(kd.bos.form.IFormView view, boolean enable) {
        view.setEnable(enable, "addrow", "insertrow", "deleterow");
    }
}
