package kd.imc.bds.common.utils;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * 集合工具
 */
public class CollUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * Hands a non-empty collection to the consumer; whether it was non-empty.
     */
    public static <C extends Collection<?>> boolean isNotEmpty(C collection, Consumer<C> then) {
        if (isEmpty(collection)) {
            return false;
        }
        then.accept(collection);
        return true;
    }

    /**
     * The size; 0 for null.
     */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
