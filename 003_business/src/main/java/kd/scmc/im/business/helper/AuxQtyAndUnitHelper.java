package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

/**
 * 辅助单位数量: keeps a row's quantity in the second unit (qtyunit2nd in unit2nd) equal to its
 * base quantity converted by the material's unit conversion.
 */
public class AuxQtyAndUnitHelper {

    /** After a change of the row's quantity, unit, base quantity or second unit, recomputes qtyunit2nd. */
    public static void setAuxBizQtyAndUnit(IPageCache pageCache, IDataModel model, int rowIndex, String prop,
            Object newValue) {
        // Forms without the second-unit fields are left untouched.
        if (model.getProperty("unit2nd") == null || model.getProperty("qtyunit2nd") == null) {
            return;
        }
        DynamicObject unit2nd = (DynamicObject) model.getValue("unit2nd", rowIndex);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        if (unit2nd == null || baseUnit == null) {
            return;
        }
        // The conversion is looked up on the master material when the row's material has one, and
        // on the row's material otherwise.
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", rowIndex);
        // Returns baseQty unchanged when it is null or both units are the same. Throws
        // KDBizException when no conversion links the two units.
        BigDecimal qty2nd = BillUnitAndQtytHelper.getDesQtyConv(master == null ? material : master, baseUnit, baseQty,
                unit2nd);
        // Kept as text per row; a null quantity is stored as "null".
        pageCache.put("qtyunit2nd_" + rowIndex, String.valueOf(qty2nd));
        DataChangeHelper.setValue(model, "qtyunit2nd", qty2nd, rowIndex, false);
    }

    /**
     * The rate of the material's second unit (auxptyunit, 1 second unit = rate base units) kept in
     * the page cache under the key; worked out from the unit conversion and kept there when the
     * cache lacks it; null when the material has no second unit or no conversion.
     */
    public static BigDecimal getRateCache(IPageCache pageCache, DynamicObject material, String key) {
        String cached = pageCache.get(key);
        // Empty or "null" text counts as missing, so the rate is worked out again.
        if (cached != null && !cached.isEmpty() && !"null".equals(cached)) {
            return new BigDecimal(cached);
        }
        DynamicObject master = MaterialHelper.getMaterialByMatBiz(material);
        DynamicObject auxUnit = master == null ? null : master.getDynamicObject("auxptyunit");
        DynamicObject baseUnit = master == null ? null : master.getDynamicObject("baseunit");
        if (auxUnit == null || baseUnit == null) {
            return null;
        }
        BigDecimal rate = BillQtyAndUnitHelper.getUnitRateConv(master.getLong("id"), auxUnit.getLong("id"), baseUnit.getLong("id"));
        // A missing conversion is not cached, so later calls query again.
        if (rate != null) {
            pageCache.put(key, rate.toPlainString());
        }
        return rate;
    }
}
