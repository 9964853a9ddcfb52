/*
 * Unchecked exception carrying a result code and a message. Because it is a RuntimeException, it
 * can escape a Function passed to submitApi, which turns it into a failed result.
 */
package kd.imc.bds.common.open.exception;

import kd.imc.bds.common.constant.ErrorType;

/**
 * 开放接口的业务异常：带结果码与说明，由 OpenServiceConstant.submitApi 转为失败结果
 */
public class MsgException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        // getMessage() therefore returns the same text as getErrorMsg().
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(ErrorType errorType) {
        this(errorType.getCode(), errorType.getName());
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
