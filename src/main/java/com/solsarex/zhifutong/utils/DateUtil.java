package com.solsarex.zhifutong.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the pickers write them (yyyy-MM-dd). Text that is no such date, like "长期", gives
 * today's calendar or the stamp 0 instead of an exception.
 */
public class DateUtil {

    private static final String PATTERN_DAY = "yyyy-MM-dd";
    private static final String PATTERN_MINUTE = "yyyy-MM-dd HH:mm";

    public static Calendar str2Calendar(String date) {
        Calendar calendar = Calendar.getInstance();
        Date d = parse(date, PATTERN_DAY);
        if (d != null) {
            calendar.setTime(d);
        }
        return calendar;
    }

    public static long dateStr2Stamp(String date) {
        Date d = parse(date, PATTERN_DAY);
        return d == null ? 0 : d.getTime();
    }

    /**
     * A date-time to the minute (seconds after it are ignored); 0 when absent or unreadable.
     */
    public static long dateStrStampMinute(String date) {
        Date d = parse(date, PATTERN_MINUTE);
        return d == null ? 0 : d.getTime();
    }

    /**
     * Whether end lies more than months months after start.
     */
    public static boolean DateCompare(String start, String end, int months) {
        Date s = parse(start, PATTERN_DAY);
        Date e = parse(end, PATTERN_DAY);
        if (s == null || e == null) {
            return false;
        }
        Calendar limit = Calendar.getInstance();
        limit.setTime(s);
        // Month arithmetic clamps to the month's end, so a start on the 31st plus one month lands
        // on the last day of a shorter month.
        limit.add(Calendar.MONTH, months);
        return e.after(limit.getTime());
    }

    private static Date parse(String date, String pattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Strict parsing rejects impossible days, such as a 30th of February, instead of rolling
        // them into the next month.
        format.setLenient(false);
        // Parsing with a position returns null instead of throwing. Text after a full match, such
        // as seconds, is ignored.
        return format.parse(date.trim(), new ParsePosition(0));
    }
}
