package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单位数量换算: converts a quantity between two units of a material.
 */
public class BillUnitAndQtytHelper {

    /**
     * The quantity in the target unit of a quantity in the source unit, by the material's unit
     * conversion (bd_measureunitconv: 1 srcunit = numerator / denominator desunit, for the material
     * or, without material, for any), rounded half up to the target unit's precision when it has one.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        BigDecimal[] rate = rate(material, srcUnit, desUnit);
        if (rate == null) {
            BigDecimal[] reverse = rate(material, desUnit, srcUnit);
            rate = reverse == null ? null : new BigDecimal[] {reverse[1], reverse[0]};
        }
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("计量单位%1$s和%2$s之间没有换算关系。",
                    "BillUnitAndQtytHelper_0", "scmc-im-business"), srcUnit.getString("number"), desUnit.getString("number")));
        }
        Object precision = desUnit.get("precision");
        int scale = precision == null ? 10 : desUnit.getInt("precision");
        return srcQty.multiply(rate[0]).divide(rate[1], scale, RoundingMode.HALF_UP);
    }

    /** {numerator, denominator} of the material's conversion from one unit to the other, or null. */
    private static BigDecimal[] rate(DynamicObject material, DynamicObject from, DynamicObject to) {
        QFilter filter = new QFilter("srcunit", "=", from.getPkValue()).and("desunit", "=", to.getPkValue());
        QFilter ofMaterial = new QFilter("material", "is null", null);
        if (material != null) {
            ofMaterial.or("material", "=", material.getPkValue());
        }
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator, denominator", new QFilter[] {filter, ofMaterial});
        return conv == null ? null : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }
}
