package kd.scmc.im.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 天数计算: the calendar days between two moments as seen in a time zone.
 */
public class DaysCalcHelper {

    /**
     * The number of calendar days from start to end in the zone (negative when end is earlier),
     * counting dates, not 24-hour periods.
     */
    public static int differentDays(Date start, Date end, ZoneId zone) {
        // Both ends become dates in the same zone first, so 23:59 to 00:01 the next day counts 1,
        // and 00:01 to 23:59 the same day counts 0.
        LocalDate from = start.toInstant().atZone(zone).toLocalDate();
        LocalDate to = end.toInstant().atZone(zone).toLocalDate();
        return (int) ChronoUnit.DAYS.between(from, to);
    }
}
