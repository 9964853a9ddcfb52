package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Map 与 json 取值工具
 */
public class MapUtils {
    /**
     * The value of the first key that holds a non-empty one, as the class; the default when none does.
     */
    public static Object getJSONValue(JSONObject json, Object defaultValue, Class<?> clazz, String... keys) {
        Object value = CommonUtils.getJsonValue(json, clazz, true, keys);
        return value == null ? defaultValue : value;
    }
}
