package kd.imc.bds.common.enums;

/**
 * 发票平台（bds_config invoice_platform）
 */
public enum InvoicePlatformEnum {
    AWS
}
