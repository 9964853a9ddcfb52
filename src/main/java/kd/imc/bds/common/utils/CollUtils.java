package kd.imc.bds.common.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Not null and holding at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
