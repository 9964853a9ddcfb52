/*
 * Codes for a bill's image mode as stored in bds_bill.image_mode; only the synchronous mode, code
 * "0", exists.
 */
package kd.imc.bds.common.enums;

/**
 * 影像模式（bds_bill.image_mode）
 */
public enum ImageModeEnum {
    SYNC("0", "同步模式");

    private final String code;
    private final String name;

    ImageModeEnum(String code, String name) {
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
