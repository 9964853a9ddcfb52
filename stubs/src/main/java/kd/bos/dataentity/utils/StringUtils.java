package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtils {
    /**
     * The part from start to end, both clamped to the text; null for null.
     */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        end = Math.min(end, s.length());
        start = Math.max(0, start);
        return start >= end ? "" : s.substring(start, end);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
