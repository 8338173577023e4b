package kd.scmc.im.report.analyse.dullmaterial;

import kd.bos.form.IFormView;
import kd.scmc.im.report.common.ReportBeforeF7Select;

/**
 * 呆滞料分析F7过滤: the dull-material report's filter fields scoped as every report panel's.
 */
public class DullMaterialBeforeF7Select extends ReportBeforeF7Select {

    /**
     * Adds no scoping of its own; every field takes the shared path.
     */
    public DullMaterialBeforeF7Select(IFormView view) {
        super(view);
    }
}
