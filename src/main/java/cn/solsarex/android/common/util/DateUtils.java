package cn.solsarex.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates as the app shows and sends them, "yyyy-MM-dd" unless a pattern is given. */
public class DateUtils {

    public static final String PATTERN_DAY = "yyyy-MM-dd";

    public static String getToday() {
        return toString(System.currentTimeMillis(), PATTERN_DAY);
    }

    public static String getMonthFirstDay() {
        return getMonthFirstDay(PATTERN_DAY);
    }

    /** The first day of the current month in that pattern. */
    public static String getMonthFirstDay(String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Only the day of the month changes. The time of day stays, but the day pattern drops it.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return toString(calendar.getTimeInMillis(), pattern);
    }

    /** The Monday of the current week. */
    public static String getWeekFirstDay() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday gives 0, Saturday 5 and Sunday
        // 6. A Sunday goes back six days to its Monday.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return toString(calendar.getTimeInMillis(), PATTERN_DAY);
    }

    /** The current month as "yyyy年MM月". */
    public static String getMonth() {
        return toString(System.currentTimeMillis(), "yyyy年MM月");
    }

    public static String toString(long millis, String pattern) {
        // A new formatter per call, because SimpleDateFormat keeps state and cannot be shared
        // across threads. Locale.CHINA keeps the output independent of the device language.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
