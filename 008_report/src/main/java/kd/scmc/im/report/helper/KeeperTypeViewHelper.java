package kd.scmc.im.report.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 保管者类型界面控制: which keeper fields of a report's filter panel are open for input.
 */
public class KeeperTypeViewHelper {

    /** Enables and shows the keeper "from" field of the chosen keeper type, and "to" when one is chosen. */
    public static void setEnableUI(IDataModel model, IFormView view) {
        // Same rules as owners, on keepertypehead, keeperto and the three keeper "from" fields.
        OwnerTypeViewHelper.setEnableUI(model, view, "keeper");
    }
}
