/*
 * Part of the host stand-in: the conversions and comparisons of plain values that data entities,
 * filters and the data file share.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private static final String DATE = "yyyy-MM-dd";

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    public static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        return new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim().replace('T', ' ');
        try {
            return new SimpleDateFormat(text.length() > DATE.length() ? DATE_TIME : DATE).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    /** Reads a data-file text as a date where it has a date's shape. */
    public static Object parseText(String text) {
        if (text.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(text);
        }
        return text;
    }

    public static String formatDate(Date date) {
        String full = new SimpleDateFormat(DATE_TIME).format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, DATE.length()) : full;
    }

    /** The value a filter compares: a reference counts by its primary key. */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Compares two values as the database would: numbers by value, booleans as 1/0, dates in time; an empty number counts as 0. */
    public static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (left instanceof Date || right instanceof Date) {
            if (left == null || right == null) {
                return left == right ? 0 : (left == null ? -1 : 1);
            }
            return toDate(left).compareTo(toDate(right));
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = left == null ? BigDecimal.ZERO : asNumber(left);
            BigDecimal r = right == null ? BigDecimal.ZERO : asNumber(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        String l = left == null ? "" : toText(left);
        String r = right == null ? "" : toText(right);
        return l.compareTo(r);
    }

    private static BigDecimal asNumber(Object value) {
        try {
            return toDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
