package kd.imc.bds.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Map 与 json 取值工具
 */
public class MapUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The value of the first key that holds a non-empty one, as the class (a date from its text or
     * milliseconds, an amount from its text); the default when none does.
     */
    public static <T> T getJSONValue(JSONObject json, T defaultValue, Class<T> clazz, String... keys) {
        T value = CommonUtils.getJsonValue(json, clazz, true, keys);
        return value == null ? defaultValue : value;
    }
}
