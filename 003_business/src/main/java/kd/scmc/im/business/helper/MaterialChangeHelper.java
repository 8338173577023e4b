package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 物料变更: a sales row's material name and unit cost follow its new material.
 */
public class MaterialChangeHelper {

    /** Sets the row's material name from the material master and clears its unit cost. */
    public static void changeMaterial(IDataModel model, DynamicObject material, int rowIndex) {
        DynamicObject master = material == null ? null
                : material.containsProperty("masterid") ? material.getDynamicObject("masterid") : material;
        if (model.getProperty("materialname") != null) {
            DataChangeHelper.setValue(model, "materialname", master == null ? null : master.getString("name"), rowIndex,
                    false);
        }
        if (model.getProperty("unitmaterialcost") != null) {
            // The cost is cleared because it belonged to the previous material.
            DataChangeHelper.setValue(model, "unitmaterialcost", null, rowIndex, false);
        }
    }
}
