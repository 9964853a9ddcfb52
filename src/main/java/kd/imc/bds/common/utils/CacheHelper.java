package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.SharedCache;

/**
 * 缓存工具：带过期时间（秒）的键值缓存与计数器，保存在平台的共享缓存中（各服务器共享，跨请求保留）
 */
public class CacheHelper {
    private static SharedCache cache() {
        return CacheFactory.getCommonCacheFactory().getSharedCache();
    }

    public static void put(String key, String value, int timeoutSeconds) {
        put(key, value, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    /**
     * Keeps the value with the time it expires at: [value, expireAt].
     */
    private static void put(String key, String value, long expireAt) {
        cache().put(key, JSON.toJSONString(new Object[]{value, expireAt}));
    }

    /**
     * Keeps the value until it is replaced or removed.
     */
    public static void put(String key, String value) {
        put(key, value, Integer.MAX_VALUE);
    }

    private static JSONArray entry(String key) {
        String entry = cache().get(key);
        return entry == null ? null : JSON.parseArray(entry);
    }

    public static String get(String key) {
        JSONArray entry = entry(key);
        if (entry == null) {
            return null;
        }
        if (entry.getLongValue(1) < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return entry.getString(0);
    }

    public static void remove(String key) {
        cache().remove(key);
    }

    /**
     * Adds one to the counter and gives the new value; a new or expired counter starts at 1 and lives
     * timeoutSeconds.
     */
    public static synchronized long inc(String key, int timeoutSeconds) {
        String current = get(key);
        long next = current == null ? 1L : Long.parseLong(current) + 1L;
        JSONArray entry = entry(key);
        long expireAt = entry == null || current == null ? System.currentTimeMillis() + timeoutSeconds * 1000L : entry.getLongValue(1);
        put(key, String.valueOf(next), expireAt);
        return next;
    }
}
