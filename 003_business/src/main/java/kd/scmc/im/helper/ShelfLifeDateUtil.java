package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 保质期日期计算: a produce date plus a shelf life gives the expiry date; a negative shelf life
 * counts back from an expiry date to the produce date.
 */
public class ShelfLifeDateUtil {

    /** 到期日计算方式: produce date plus shelf life, then the last day of the month before. */
    private static final String END_OF_LAST_MONTH = "2";

    /**
     * The date shelflife units (day, month or year; any other unit counts days) from base.
     *
     * @param unit the shelf-life unit of the material: day, month or year
     * @param shelflife the shelf life; negative to count backwards
     * @param base the produce date, or the expiry date when counting backwards
     * @param calculationForEndDate "2" moves a forward result to the last day of the month before it
     */
    public static Date shelflifeDateCal(String unit, int shelflife, Date base, String calculationForEndDate) {
        // The calendar uses the JVM default zone, so day and month boundaries follow that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        if ("year".equals(unit)) {
            calendar.add(Calendar.YEAR, shelflife);
        } else if ("month".equals(unit)) {
            // Calendar clamps to the month's end: day 31 plus one month in a 30-day month gives
            // day 30.
            calendar.add(Calendar.MONTH, shelflife);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, shelflife);
        }
        // Only forward results move; a zero or negative shelf life keeps the plain result.
        // Example: 15 March plus 1 month gives 15 April, then 31 March.
        if (END_OF_LAST_MONTH.equals(calculationForEndDate) && shelflife > 0) {
            // Going to day 1 and then one day back lands on the last day of the month before.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar.getTime();
    }

    /**
     * 临期日期: the expiry date moved back by the warning window (days, months or years as the
     * unit says); a zero window gives the expiry date itself.
     */
    public static Date getDateOfOverdue(String unit, int window, Date expiryDate) {
        // No end-date mode is passed, so the result is never moved to a month end.
        return shelflifeDateCal(unit, -window, expiryDate, null);
    }
}
