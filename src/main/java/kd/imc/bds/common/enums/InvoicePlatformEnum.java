/*
 * Names an invoice platform by a lowercase code, "rim" or "aws", read through getCode.
 */
package kd.imc.bds.common.enums;

/**
 * 发票平台：本系统的收票管理（rim），或 AWS 发票平台
 */
public enum InvoicePlatformEnum {
    RIM("rim"),
    AWS("aws");

    private final String code;

    InvoicePlatformEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
