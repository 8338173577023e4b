package kd.scmc.im.common.mdc.utils;

/**
 * 数据对象工具: checks on the values of manufacturing bills' fields.
 */
public final class MDCDyObjUtil {

    private MDCDyObjUtil() {
    }

    /** Whether an id names an object: neither null nor 0 (an unset reference or entry id). */
    public static boolean isNotEmptyId(Long id) {
        // null and 0 give false. Any other value, negatives included, gives true.
        return id != null && id.longValue() != 0L;
    }
}
