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

    /**
     * The text read with the pattern; null for an empty text.
     */
    public static Date parseDate(String pattern, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("日期格式应为" + pattern + "：" + text, e);
        }
    }

    /**
     * 0:00 of the date's day.
     */
    public static Date getDayStart(Date date) {
        return startOfDay(date);
    }

    /**
     * 0:00 of the day after the date's day.
     */
    public static Date getNextDayStart(Date date) {
        return startOfDay(addDay(date, 1));
    }

    /**
     * 0:00 of the first day of the date's month.
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The same time one month later.
     */
    public static Date getNextMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The last second of the last day of the date's month.
     */
    public static Date getLastDateOfMonth(Date date) {
        return getDayEnd(addDay(getNextMonth(getFirstDateOfMonth(date)), -1));
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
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
