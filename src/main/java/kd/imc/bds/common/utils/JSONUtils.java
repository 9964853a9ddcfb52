package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * JSON 工具
 */
public class JSONUtils {
    /**
     * A new empty JSON object.
     */
    public static JSONObject newJsonObject() {
        return new JSONObject();
    }
}
