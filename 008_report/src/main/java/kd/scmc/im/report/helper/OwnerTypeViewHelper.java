package kd.scmc.im.report.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 所有者类型界面控制: which owner fields of a report's filter panel are open for input.
 */
public class OwnerTypeViewHelper {

    /**
     * Enables and shows the owner "from" field of the chosen owner type (bos_org, bd_supplier,
     * bd_customer) and "to" when a type is chosen, as the panel holds them now (values kept).
     */
    public static void setEnableUI(IDataModel model, IFormView view) {
        setEnableUI(model, view, "owner");
    }

    /** The same for the fields named after the role ("owner" or "keeper"). */
    static void setEnableUI(IDataModel model, IFormView view, String role) {
        // A panel without the type field is left untouched.
        if (model.getProperty(role + "typehead") == null) {
            return;
        }
        Object type = model.getValue(role + "typehead");
        // Blank text counts as no type, which locks "to" and all three "from" fields.
        boolean chosen = type != null && !type.toString().isEmpty();
        view.setEnable(chosen, role + "to");
        // Only the exact form ids match; any other chosen type locks and hides all three "from"
        // fields.
        view.setEnable("bos_org".equals(type), "account" + role + "from");
        view.setEnable("bd_supplier".equals(type), "supplier" + role + "from");
        view.setEnable("bd_customer".equals(type), "customer" + role + "from");
        // At most one "from" field is visible at a time.
        view.setVisible("bos_org".equals(type), "account" + role + "from");
        // With no type the supplier field stands in the panel, locked.
        view.setVisible(!chosen || "bd_supplier".equals(type), "supplier" + role + "from");
        view.setVisible("bd_customer".equals(type), "customer" + role + "from");
    }
}
