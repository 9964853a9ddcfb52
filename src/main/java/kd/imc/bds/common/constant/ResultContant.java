package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务结果：errcode 为 0000 表示成功
 */
public class ResultContant {
    public static final String SUCCESS = "0000";

    /**
     * Whether the result's code is the success code; false for a null result.
     */
    public static boolean isSuccess(JSONObject result) {
        return result != null && SUCCESS.equals(result.getString("errcode"));
    }

    /**
     * A result {errcode, description}.
     */
    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }

    /**
     * A result of the error type: its code and name.
     */
    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    /**
     * A result {errcode, description} carrying the data.
     */
    public static JSONObject createJSONObject(String errcode, String description, Object data) {
        JSONObject result = createJSONObject(errcode, description);
        result.put("data", data);
        return result;
    }

    /**
     * A success result without data.
     */
    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(SUCCESS, "操作成功");
    }

    /**
     * A success result carrying the data.
     */
    public static JSONObject createSuccessJSONObject(Object data) {
        return createJSONObject(SUCCESS, "操作成功", data);
    }
}
