package kd.imc.bds.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工具：带过期时间（秒）的键值缓存与计数器
 */
public class CacheHelper {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, String value, int timeoutSeconds) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /**
     * Keeps the value until it is replaced or removed.
     */
    public static void put(String key, String value) {
        put(key, value, Integer.MAX_VALUE);
    }

    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * Adds one to the counter and gives the new value; a new or expired counter starts at 1 and lives
     * timeoutSeconds.
     */
    public static synchronized long inc(String key, int timeoutSeconds) {
        String current = get(key);
        long next = current == null ? 1L : Long.parseLong(current) + 1L;
        Object[] entry = CACHE.get(key);
        long expireAt = entry == null || current == null ? System.currentTimeMillis() + timeoutSeconds * 1000L : (Long) entry[1];
        CACHE.put(key, new Object[]{String.valueOf(next), expireAt});
        return next;
    }
}
