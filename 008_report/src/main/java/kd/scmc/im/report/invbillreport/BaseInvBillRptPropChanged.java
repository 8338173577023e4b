package kd.scmc.im.report.invbillreport;

import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportPropChanged;

/**
 * 库存单据报表值变化: the stock bill report's filter fields kept consistent as every report panel's.
 */
public class BaseInvBillRptPropChanged extends ReportPropChanged {

    /**
     * Adds no handling of its own; every field takes the shared path.
     */
    public BaseInvBillRptPropChanged(IFormView view) {
        super(view);
    }
}
