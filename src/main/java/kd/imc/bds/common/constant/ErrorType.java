/*
 * Lists interface result codes with their messages. SUCCESS is 0000 and every other constant is a
 * failure; codes 2002 to 2014 each name a specific input or state problem.
 */
package kd.imc.bds.common.constant;

/**
 * 接口结果码与说明（SUCCESS 为 0000）
 */
public enum ErrorType {
    SUCCESS("0000", "操作成功"),
    FAIL("1001", "处理失败"),
    PARAM_NULL("2002", "参数不能为空"),
    ATTACH_EMPTY("2003", "附件不能为空"),
    COVER_EMPTY("2004", "封面不能为空"),
    IMAGE_NO_EMPTY("2005", "影像单据不存在"),
    NO_IMAGE_BILL("2006", "影像单据不存在，不能新增"),
    NONE_IMAGE_FILE("2007", "影像文件不存在"),
    SOME_NO_IMAGE_FILE("2008", "部分影像文件不存在"),
    CAN_NOT_SUPPLEMENT("2009", "当前影像状态不能补改"),
    RECOGNITION_FILE_FAIL("2010", "影像文件识别失败"),
    MODE_ERROR("2011", "影像模式错误"),
    STATUS_ERROR("2012", "影像状态错误"),
    PARAM_ERROR("2013", "参数错误"),
    /**
     * Code 2014 is the last in use. A new type needs an unused code, because nothing checks the
     * codes for duplicates.
     */
    ALl_E_LOGIN_FAIL("2014", "鉴权失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
