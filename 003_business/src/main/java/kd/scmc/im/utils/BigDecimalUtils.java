package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * 数值工具: checks on the decimal values of bill fields.
 */
public class BigDecimalUtils {

    /** Whether the value is null or zero (any scale). */
    public static boolean isNullOrZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero, unlike equals(BigDecimal.ZERO).
        return value == null || value.signum() == 0;
    }

    /**
     * Stops the change with a message when the value does not fit a bill's decimal field (beyond
     * BigDecimalConstants.MAX_BIGDECIMAL_VALUE either way); null fits.
     */
    public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String field) {
        // compareTo ignores scale, and a value exactly at the maximum still fits.
        if (value == null || value.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) <= 0) {
            return;
        }
        // Without a model or its entity type, the message has no bill prefix.
        String bill = model == null || model.getDataEntityType() == null ? "" : model.getDataEntityType().getName() + ": ";
        throw new KDBizException(String.format("%sthe value %s of field %s is out of range (at most %s).",
                bill, value.toPlainString(), field, BigDecimalConstants.MAX_BIGDECIMAL_VALUE.toPlainString()));
    }
}
