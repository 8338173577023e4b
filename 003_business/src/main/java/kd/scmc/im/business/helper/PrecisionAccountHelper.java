package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

/**
 * 单位精度: rounds a quantity to the precision of its unit.
 */
public class PrecisionAccountHelper {

    /**
     * The quantity rounded to the precision of the row's unit (the unit field's "precision"), by
     * the unit's rounding type ("precisionaccount": 1 half up, 2 down, 3 up; half up when unset);
     * unchanged without a unit.
     */
    public static BigDecimal dealWithprecision(IDataModel model, String unitField, int rowIndex, BigDecimal qty) {
        DynamicObject unit = (DynamicObject) model.getValue(unitField, rowIndex);
        // Without a unit, a quantity or a unit precision, the quantity is returned unrounded.
        if (unit == null || qty == null || unit.get("precision") == null) {
            return qty;
        }
        int type = unit.get("precisionaccount") == null ? 1 : unit.getInt("precisionaccount");
        // Both 0 and unset count as 1 (half up). Example with precision 2: 1.235 half up gives
        // 1.24; 1.239 with type 2 (down) gives 1.23.
        return qty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(type == 0 ? 1 : type));
    }
}
