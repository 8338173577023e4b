package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 倒冲追溯工具: opens the production backflush bill of completion-inbound bills.
 */
public final class ManuFactureTraceUtils {

    /** 生产倒冲领料单 */
    public static final String ENTITY_BACKFLUSH_BILL = "im_mdc_mftproorder";

    private ManuFactureTraceUtils() {
    }

    /**
     * The parameter of a new backflush bill, in a new tab, for the inbound bills numbered so in
     * the production org: the custom parameters "billnos" (the numbers) and "productionorg" (the
     * org's id) tell the new bill what it backflushes.
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object orgPk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY_BACKFLUSH_BILL);
        parameter.setStatus(OperationStatus.ADDNEW);
        // Opens in a new main tab rather than a modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A copy, so later changes to the caller's list do not change what the new bill receives.
        parameter.setCustomParam("billnos", new ArrayList<>(billnos));
        parameter.setCustomParam("productionorg", orgPk);
        return parameter;
    }
}
