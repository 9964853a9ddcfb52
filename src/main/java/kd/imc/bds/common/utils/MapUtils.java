package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 取值工具
 */
public class MapUtils {
    /**
     * The value of the first key holding a non-empty one, as the class (a date from its text or
     * milliseconds, an amount from its text); the default when none does.
     */
    public static <T> T getJSONValue(JSONObject json, T defaultValue, Class<T> clazz, String... keys) {
        for (String key : keys) {
            Object value = json.get(key);
            if (value != null && !value.toString().trim().isEmpty()) {
                return json.getObject(key, clazz);
            }
        }
        return defaultValue;
    }
}
