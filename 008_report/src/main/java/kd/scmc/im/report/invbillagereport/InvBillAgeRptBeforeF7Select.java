package kd.scmc.im.report.invbillagereport;

import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportBeforeF7Select;

/**
 * 库龄分析F7过滤: the stock-age report's filter fields scoped as every report panel's.
 */
public class InvBillAgeRptBeforeF7Select extends ReportBeforeF7Select {

	/**
	 * Adds no scoping of its own; every field takes the shared path.
	 */
	public InvBillAgeRptBeforeF7Select(IFormView view) {
		super(view);
	}
}
