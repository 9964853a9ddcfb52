package kd.imc.bds.common.open.constant;

import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.exception.MsgException;

/**
 * 开放接口的结果：成功（0000，可带数据）或失败（结果码与说明）
 */
public class OpenServiceConstant {
    public static ApiResult successResult() {
        return successResult(null);
    }

    public static ApiResult successResult(Object data) {
        ApiResult result = ApiResult.success(data);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    public static ApiResult failResult(ErrorType errorType) {
        return failResult(errorType.getCode(), errorType.getName());
    }

    public static ApiResult failResult(String errorCode, String message) {
        return ApiResult.fail(message, errorCode);
    }

    /**
     * Runs the API: its JSON result (null allowed) becomes the data of a success; a MsgException or a
     * KDException (its error code, else FAIL) becomes a failure with its message.
     */
    public static ApiResult submitApi(Map<String, Object> params, Function<Map<String, Object>, JSONObject> api) {
        try {
            return successResult(api.apply(params));
        } catch (MsgException e) {
            return failResult(e.getErrorCode(), e.getErrorMsg());
        } catch (KDException e) {
            return failResult(e.getErrorCode() == null ? ErrorType.FAIL.getCode() : e.getErrorCode().getCode(), e.getMessage());
        }
    }
}
