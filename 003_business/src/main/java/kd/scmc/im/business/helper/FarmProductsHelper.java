package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 农产品收购: a purchase bill whose bill type is a farm-products purchase (bos_billtype
 * isfarmproduct) takes only farm products (material master isfarmproduct) and deducts input tax
 * at the material's deduction rate (farmdeductrate) instead of the tax rate.
 */
public class FarmProductsHelper {

    /** Whether the bill's bill type is a farm-products purchase. */
    public static boolean isFarmBillType(DynamicObject bill) {
        // A bill without a billtype field counts as not a farm-products bill instead of failing.
        DynamicObject billType = bill.containsProperty("billtype") ? bill.getDynamicObject("billtype") : null;
        return billType != null && billType.getBoolean("isfarmproduct");
    }

    /** On a farm-products bill, the material F7 lists only farm products. */
    public static void materialSelect(IDataModel model, ListShowParameter showParameter) {
        if (isFarmBillType(model.getDataEntity())) {
            // The filter is on masterid because the farm flag is on the material master.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.isfarmproduct", "=", true));
        }
    }

    /** On a farm-products bill, the row's deductible rate follows its new material. */
    public static void changeMaterial(IDataModel model, DynamicObject material, int rowIndex) {
        // A form without a deductiblerate field is left as it is.
        if (material == null || !isFarmBillType(model.getDataEntity()) || model.getProperty("deductiblerate") == null) {
            return;
        }
        model.setValue("deductiblerate", deductRate(material), rowIndex);
    }

    /** On a farm-products bill, every row's deductible rate from its material. */
    public static void setDeductibleRate(DynamicObject bill) {
        if (!isFarmBillType(bill)) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject material = row.getDynamicObject("material");
            // A row with no material keeps its rate.
            if (material != null && row.containsProperty("deductiblerate")) {
                row.set("deductiblerate", deductRate(material));
            }
        }
    }

    private static BigDecimal deductRate(DynamicObject material) {
        // A material reference that has masterid is read through its master; any other object is
        // taken as the master itself. A null master gives zero.
        DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : material;
        return master == null ? BigDecimal.ZERO : master.getBigDecimal("farmdeductrate");
    }
}
