package kd.scmc.im.report.invbillagereport;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportPropChanged;

/**
 * 库龄分析值变化: the stock-age report's filter fields kept consistent as every report panel's; the
 * end date is open only when the age is analysed up to a date (ageanalysis "1").
 */
public class InvBillAgeRptPropChanged extends ReportPropChanged {

	public InvBillAgeRptPropChanged(IFormView view) {
		super(view);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("ageanalysis".equals(e.getProperty().getName())) {
			// Only "1" opens the end date; any other value or null locks it.
			view.setEnable("1".equals(e.getChangeSet()[0].getNewValue()), "enddate");
			// Returns so the shared handling does not also run for this field.
			return;
		}
		super.propertyChanged(e);
	}
}
