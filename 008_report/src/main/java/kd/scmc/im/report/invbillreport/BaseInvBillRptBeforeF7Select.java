package kd.scmc.im.report.invbillreport;

import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportBeforeF7Select;

/**
 * 库存单据报表F7过滤: the stock bill report's filter fields scoped as every report panel's.
 */
public class BaseInvBillRptBeforeF7Select extends ReportBeforeF7Select {

    /**
     * Adds no scoping of its own; every field takes the shared path.
     */
    public BaseInvBillRptBeforeF7Select(IFormView view) {
        super(view);
    }
}
