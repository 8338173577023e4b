package kd.scmc.im.report.analyse.dullmaterial;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportPropChanged;

/**
 * 呆滞料分析值变化: the dull-material report's filter fields kept consistent as every report panel's;
 * its org field is a multi-select that keeps the rest of the panel, and the deadline is open only
 * when the analysis is by bill.
 */
public class DullMaterialPropChanged extends ReportPropChanged {

    public DullMaterialPropChanged(IFormView view) {
        super(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Org changes return before the shared handling, so this multi-select org does not reset
        // the panel.
        if ("orghead".equals(key)) {
            return;
        }
        if ("dullanalyseobj".equals(key)) {
            // Any value but "0", null included, opens the deadline.
            view.setEnable(!"0".equals(e.getChangeSet()[0].getNewValue()), "deadline");
            return;
        }
        super.propertyChanged(e);
    }
}
