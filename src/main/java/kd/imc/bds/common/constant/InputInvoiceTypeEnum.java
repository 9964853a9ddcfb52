package kd.imc.bds.common.constant;

import java.util.EnumSet;
import java.util.Set;

/**
 * 进项发票类型（bds_invoice.invoice_type 与识别结果 invoiceType 的编码）
 */
public enum InputInvoiceTypeEnum {
    ORDINARY_ELECTRON(1L, "增值税电子普通发票"),
    SPECIAL_ELECTRON(2L, "增值税电子专用发票"),
    ORDINARY_PAPER(3L, "增值税普通发票"),
    SPECIAL_PAPER(4L, "增值税专用发票"),
    ORDINARY_ROLL(5L, "增值税普通发票（卷票）"),
    TOLL_ELECTRON(6L, "收费公路通行费增值税电子普通发票"),
    MOTOR_INVOICE(7L, "机动车销售统一发票"),
    USEDCAR_INVOICE(8L, "二手车销售统一发票"),
    GENERAL_PAPER(9L, "通用机打发票（纸质）"),
    GENERAL_ELECTRON(10L, "通用机打发票（电子）"),
    TRAIN_INVOICE(11L, "火车票"),
    AIR_INVOICE(12L, "航空运输电子客票行程单"),
    TRANSPORT_INVOICE(13L, "客运汽车票"),
    BOAT_INVOICE(14L, "轮船票"),
    TAXI_INVOICE(15L, "出租车票"),
    QUOTA_INVOICE(16L, "定额发票"),
    ROAD_BRIDGE(17L, "过路过桥费发票"),
    TAX_PROOF(18L, "完税证明"),
    HGJKS(19L, "海关缴款书"),
    TRAIN_REFUND(20L, "火车票退票凭证"),
    FINANCIAL_INVOICE(21L, "财政票据"),
    OVERSEA_INVOICE(22L, "海外发票"),
    OVERSEA_RECEIPT(23L, "海外收据"),
    ELECTRIC_ORDINARY(24L, "电子发票（普通发票）"),
    ELECTRIC_SPECIAL(25L, "电子发票（增值税专用发票）"),
    AIR_ELE_INVOICE(26L, "电子发票（航空运输电子客票行程单）"),
    TRAIN_ELE_INVOICE(27L, "电子发票（铁路电子客票）"),
    USEDCAR_ELE_INVOICE(28L, "电子发票（二手车销售统一发票）"),
    MOTOR_ELE_INVOICE(29L, "电子发票（机动车销售统一发票）"),
    TOLL_ELE_INVOICE(30L, "电子发票（通行费）"),
    OTHER_INVOICE(99L, "其他发票");

    private final Long code;
    private final String name;

    InputInvoiceTypeEnum(Long code, String name) {
        this.code = code;
        this.name = name;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The type of the code, or null for an unknown code.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The type of the code written as text, or null for a blank or unknown code.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String code) {
        return code == null || !code.trim().matches("\\d+") ? null : getInvoiceType(Long.valueOf(code.trim()));
    }

    /**
     * Whether invoices of the type are electronic (need no paper signing); false for an unknown type.
     */
    public static boolean isElectricInvoice(Long code) {
        Set<InputInvoiceTypeEnum> electric = EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON, TOLL_ELECTRON, GENERAL_ELECTRON,
                ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, USEDCAR_ELE_INVOICE,
                MOTOR_ELE_INVOICE, TOLL_ELE_INVOICE);
        return electric.contains(getInvoiceType(code));
    }

    /**
     * Whether invoices of the type are checked with the tax authority: the VAT invoices, paper and
     * electronic; false for an unknown type.
     */
    public static boolean needCheck(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type != null && (type.code <= USEDCAR_INVOICE.code
                || type.code >= ELECTRIC_ORDINARY.code && type.code <= TOLL_ELE_INVOICE.code);
    }
}
