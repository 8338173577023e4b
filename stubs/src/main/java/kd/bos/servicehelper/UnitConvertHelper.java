/*
 * Stand-in for the host platform's unit-conversion service: a quantity from one unit into another
 * by the store's bd_measureunitconv rows (see BaseDataServiceHelper.getMUConv), either way round.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {

    /**
     * The quantity in desUnit of qty in srcUnit for the material (the unit to convert into comes
     * first, as the callers pass it); zero, with a note appended to message, when the two units
     * have no conversion.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnit, Long srcUnit, Long material, StringBuilder message) {
        if (qty == null || srcUnit == null || srcUnit.equals(desUnit)) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(material, srcUnit, desUnit);
        boolean reverse = conv == null;
        conv = reverse ? BaseDataServiceHelper.getMUConv(material, desUnit, srcUnit) : conv;
        if (conv == null) {
            message.append("no conversion from unit ").append(srcUnit).append(" to ").append(desUnit).append(';');
            return BigDecimal.ZERO;
        }
        BigDecimal num = conv.getBigDecimal(reverse ? "denominator" : "numerator");
        BigDecimal den = conv.getBigDecimal(reverse ? "numerator" : "denominator");
        return qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
