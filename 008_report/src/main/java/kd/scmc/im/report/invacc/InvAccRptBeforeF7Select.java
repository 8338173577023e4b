package kd.scmc.im.report.invacc;

import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportBeforeF7Select;

/**
 * 库存汇总表F7过滤: the inventory summary's filter fields scoped as every report panel's, by the org
 * field of the chosen query mode.
 */
public class InvAccRptBeforeF7Select extends ReportBeforeF7Select {

    /**
     * Adds no scoping; the org key its caller passes decides which org field scopes.
     */
    public InvAccRptBeforeF7Select(IFormView view) {
        super(view);
    }
}
