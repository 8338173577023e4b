package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 默认税率: a row's tax rate (taxrateid) follows its new material: the partner's (supplier's or
 * customer's) tax rate when it has one, else the material's.
 */
public class DefaultTaxRateHelper {

    /** Sets the row's tax rate for the material chosen; a cleared material leaves it. */
    public static void changeMaterial(IDataModel model, String partnerField, DynamicObject material, int rowIndex) {
        // A cleared material or a screen without a tax rate field leaves the row as it is.
        if (material == null || model.getProperty("taxrateid") == null) {
            return;
        }
        // A screen without the partner field goes straight to the material's tax rate.
        DynamicObject partner = model.getProperty(partnerField) == null ? null
                : (DynamicObject) model.getValue(partnerField);
        DynamicObject taxRate = partner != null && partner.containsProperty("taxrate")
                ? partner.getDynamicObject("taxrate") : null;
        if (taxRate == null) {
            // The master material's rate is used; a material without masterid is read directly.
            DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : material;
            taxRate = master != null && master.containsProperty("taxrate") ? master.getDynamicObject("taxrate") : null;
        }
        // No rate on partner or material leaves the row's current tax rate.
        if (taxRate != null) {
            model.setValue("taxrateid", taxRate, rowIndex);
        }
    }
}
