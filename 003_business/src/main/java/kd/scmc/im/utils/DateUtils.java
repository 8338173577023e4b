package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * The date as yyyy-MM-dd; an empty date gives an empty text.
     */
    public static String getDateString(Date date) {
        // SimpleDateFormat is not thread-safe, so one per call keeps concurrent callers apart. The
        // format follows the JVM default zone.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The start of the day the date falls on (00:00:00), or null for null.
     */
    public static Date getDayStartTime(Date date) {
        return getDate(date);
    }

    /**
     * The start of the day the time falls on (its date part), or null for null.
     */
    public static Date getDate(Date time) {
        if (time == null) {
            return null;
        }
        // Midnight is taken in the JVM default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The start of the day after the date's day.
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The date must not be null: getDate returns null and setTime cannot take it.
        calendar.setTime(getDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The date moved by that many days (negative: back), keeping its time of day.
     */
    public static Date addDay(Date date, int days) {
        // Calendar adds by field, so across a daylight-saving change the time of day is kept
        // rather than exactly 24 hours per day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The date of that year, month (1-12) and day, at midnight. */
    public static Date getDateBySpecifyValue(int year, int month, int day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear() zeroes the time and milliseconds; set alone would keep the current time's.
        calendar.clear();
        // The month is 1-based here and 0-based in Calendar. The calendar is lenient: month 13
        // rolls into the next year.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
