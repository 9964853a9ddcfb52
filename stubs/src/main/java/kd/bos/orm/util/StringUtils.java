package kd.bos.orm.util;

/**
 * Stand-in for the platform's string helpers of the ORM: any object is empty when null or blank text.
 */
public class StringUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }
}
