package kd.scmc.im.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;

/**
 * 库存公共工具
 */
public class CommonUtils {

    /**
     * Whether a value is empty: null, a blank text, or an empty array, collection or map.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as empty.
            return value.toString().trim().isEmpty();
        }
        // Only object arrays are checked; a primitive array such as int[] is never empty here.
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * The error code's message with its %n$s placeholders filled from the arguments.
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object[] args) {
        // With no arguments, the message comes back raw, placeholders and all, without
        // String.format.
        if (args == null || args.length == 0) {
            return errorCode.getMessage();
        }
        // a placeholder beyond the arguments given is left empty
        java.util.regex.Matcher index = java.util.regex.Pattern.compile("%(\\d+)\\$").matcher(errorCode.getMessage());
        Object[] filled = args;
        while (index.find()) {
            int n = Integer.parseInt(index.group(1));
            if (n > filled.length) {
                // Example: "%1$s of %3$s" with one argument becomes arg, "", "", so %3$s prints
                // empty instead of throwing.
                filled = java.util.Arrays.copyOf(filled, n);
                java.util.Arrays.fill(filled, args.length, n, "");
            }
        }
        return String.format(errorCode.getMessage(), filled);
    }

    /**
     * The error code's message.
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        return getCodeErrorMessage(errorCode, null);
    }

    /**
     * The values joined by commas, as an SQL in-list: 1,2,3.
     */
    public static String collectionToStr(List<Object> values) {
        // A null element prints as "null"; an empty list gives an empty string.
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Stops the change with a message when a quantity does not fit a bill's decimal field (beyond
     * BigDecimalConstants.MAX_BIGDECIMAL_VALUE either way); null fits.
     */
    public static void showQtyErrorTip(java.math.BigDecimal qty) {
        // No model is passed, so the message has no bill prefix.
        kd.scmc.im.utils.BigDecimalUtils.showBigDecimalErrorTip(null, qty, "qty");
    }
}
