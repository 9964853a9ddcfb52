/*
 * Defines the built-in fields of the image viewer and the field sets for invoices, covers and
 * attachments. Each set method names constants, and of copies them into a new ViewImageField
 * array, so callers get fresh objects they can mix with configured fields.
 */
package kd.imc.bds.common.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 影像调阅的内置展示字段
 */
public enum ViewImageFieldEnum {
    /**
     * The only constant with a display type and config entity, so its value is shown through
     * bds_invoice_type under the display-type rule of ViewImageField.
     */
    INVOICE_TYPE("invoice_type", "发票类型", String.class, "1", "bds_invoice_type"),
    INVOICE_CODE("invoiceCode", "发票代码", String.class),
    /**
     * Several source keys, tried in order, so a ticket, printing sequence, tax proof or
     * declaration number can fill this one column.
     */
    INVOICE_NO("invoiceNo,electronicTicketNum,printingSequenceNo,taxPaidProofNo,customDeclarationNo", "发票号码", String.class),
    INVOICE_DATE("invoiceDate", "开票日期", Date.class),
    INVOICE_AMOUNT("invoiceAmount", "金额", BigDecimal.class),
    TOTAL_TAX_AMOUNT("totalTaxAmount", "税额", BigDecimal.class),
    TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class),
    SALER_NAME("salerName", "销方名称", String.class),
    BUYER_NAME("buyerName", "购方名称", String.class),
    COVER_NO("coverNo", "封面编号", String.class),
    FILE_NAME("originalFileName,originalName", "文件名称", String.class),
    FILE_LABEL("fileLabel", "文件标签", String.class);

    private final String number;
    private final String name;
    private final Class<?> clazz;
    private final String visionType;
    private final String configEntity;

    ViewImageFieldEnum(String number, String name, Class<?> clazz) {
        this(number, name, clazz, null, null);
    }

    ViewImageFieldEnum(String number, String name, Class<?> clazz, String visionType, String configEntity) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.visionType = visionType;
        this.configEntity = configEntity;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getVisionType() {
        return visionType;
    }

    public String getConfigEntity() {
        return configEntity;
    }

    /**
     * The fields of an invoice: all of them for the checked (VAT) types, else type, number, date and amount.
     */
    public static ViewImageField[] getInvoiceViewFields(Long invoiceType) {
        // Checked types get nine fields, including code, amount, tax and both parties. Every other
        // type gets four, with no code.
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            return of(INVOICE_TYPE, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, INVOICE_AMOUNT, TOTAL_TAX_AMOUNT, TOTAL_AMOUNT,
                    SALER_NAME, BUYER_NAME);
        }
        return of(INVOICE_TYPE, INVOICE_NO, INVOICE_DATE, TOTAL_AMOUNT);
    }

    public static ViewImageField[] getCoverViewFields() {
        return of(COVER_NO, FILE_NAME);
    }

    public static ViewImageField[] getAttachViewFields() {
        return of(FILE_NAME);
    }

    /**
     * Each call builds new objects in argument order, so a caller changing the array leaves the
     * constants untouched.
     */
    private static ViewImageField[] of(ViewImageFieldEnum... fields) {
        return Arrays.stream(fields).map(ViewImageField::fromEnum).toArray(ViewImageField[]::new);
    }
}
