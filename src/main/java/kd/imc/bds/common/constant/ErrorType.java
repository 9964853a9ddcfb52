package kd.imc.bds.common.constant;

/**
 * 接口结果码：0000 成功
 */
public enum ErrorType {
    SUCCESS("0000", "操作成功"),
    FAIL("1001", "处理失败"),
    PARAM_NULL("2002", "参数不能为空"),
    ATTACH_EMPTY("2003", "附件不能为空"),
    COVER_EMPTY("2004", "封面不能为空");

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
