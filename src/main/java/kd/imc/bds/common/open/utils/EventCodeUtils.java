package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.utils.CacheHelper;

/**
 * 事件码：携带参数、限时有效的一次性编码
 */
public class EventCodeUtils {
    private static final String CACHE_PREFIX = "bds_event_code_";
    private static final int TIMEOUT_SECONDS = 30 * 60;

    /**
     * A new event code that carries the parameters for thirty minutes.
     */
    public static String getEventCode(JSONObject params) {
        String eventCode = java.util.UUID.randomUUID().toString().replace("-", "");
        CacheHelper.put(CACHE_PREFIX + eventCode, params.toJSONString(), TIMEOUT_SECONDS);
        return eventCode;
    }

    /**
     * The parameters the event code carries, or null when it is unknown or expired.
     */
    public static JSONObject getParam4EventCode(String eventCode) {
        String params = CacheHelper.get(CACHE_PREFIX + eventCode);
        return params == null ? null : JSONObject.parseObject(params);
    }
}
