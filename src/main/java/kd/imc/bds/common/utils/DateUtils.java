package kd.imc.bds.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    /**
     * yyyy-MM-dd; the only one-argument format, so that it serves as a method reference.
     */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(String pattern, Date date) {
        return format(date, pattern);
    }

    /**
     * The date a text gives in the pattern; null for an empty or unreadable text.
     */
    public static Date parseDate(String pattern, String text) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * The last second of the date's day.
     */
    public static Date getDayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
