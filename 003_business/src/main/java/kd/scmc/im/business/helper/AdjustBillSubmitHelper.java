package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整单提交校验工具 (compares a before row with its after row)
 */
public class AdjustBillSubmitHelper {

    /**
     * Whether the after row differs from the before row in any of the fields; the after row names
     * each field with "1" appended (lotnumber -> lotnumber1).
     */
    public static boolean hasChange(DynamicObject before, DynamicObject after, String[] fields) {
        for (String field : fields) {
            // The after field is the before field plus "1"; the first difference ends the loop,
            // and an empty field list means no change.
            if (!isSame(before.get(field), after.get(field + "1"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether two base-data values are the same object (same primary key); two empty values are
     * the same.
     */
    public static boolean compareTo(DynamicObject left, DynamicObject right) {
        return isSame(left, right);
    }

    private static boolean isSame(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        // compareTo ignores scale, so 1.0 and 1.00 count as equal where equals would not.
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        if (left instanceof Number && right instanceof Number) {
            // Other number types are compared by value through their text, so Integer 2, Long 2
            // and BigDecimal 2.00 are all the same.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }

    /** A reference by its primary key, a date by its time, a blank text as empty. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        // Blank text counts as empty, so "  " matches null.
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value;
    }
}
