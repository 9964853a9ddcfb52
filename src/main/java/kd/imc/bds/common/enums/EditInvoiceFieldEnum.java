/*
 * Lists the fields an invoice edit page may show and builds, per invoice type, the ordered field
 * configs for it. Each constant carries a key, a label, a value class, the storage column and
 * whether input is required. getEditFieldConfigs picks constants by type and turns each into an
 * EditInvoiceFieldConfig, and it is the only place these values are read.
 */
package kd.imc.bds.common.enums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 发票编辑页可编辑的字段，及各发票类型显示哪些：增值税类有代码，数电票无代码，火车票、行程单、缴款书、完税证明、退票凭证有各自的号码
 */
public enum EditInvoiceFieldEnum {
    INVOICE_CODE("invoiceCode", "发票代码", String.class, "invoice_code", true),
    INVOICE_NO("invoiceNo", "发票号码", String.class, "invoice_no", true),
    /**
     * Several constants share one column: train number and invoice code both go to invoice_code,
     * the ticket, sequence and proof numbers go to invoice_no, and both identity numbers go to
     * id_number. Each type's list holds at most one of each group.
     */
    TRAIN_NUM("trainNum", "车次", String.class, "invoice_code", true),
    SEQUENCE_NO("sequenceNo", "序列号", String.class, "invoice_no", true),
    ELECTRONIC_TICKET_NUM("electronicTicketNum", "电子客票号码", String.class, "invoice_no", true),
    CUSTOM_DECLARATION_NO("customDeclarationNo", "缴款书号码", String.class, "invoice_no", true),
    TAX_PAID_PROOF_NO("taxPaidProofNo", "完税证明号码", String.class, "invoice_no", true),
    REFUND_NO("number", "退票凭证号码", String.class, "invoice_no", true),
    INVOICE_DATE("invoiceDate", "开票日期", Date.class, "invoice_date", true),
    INVOICE_AMOUNT("invoiceAmount", "金额", BigDecimal.class, "invoice_amount", false),
    TOTAL_TAX_AMOUNT("totalTaxAmount", "税额", BigDecimal.class, "total_tax_amount", false),
    /**
     * Of the three amounts only the total is required, so amount and tax may be left empty.
     */
    TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class, "total_amount", true),
    SALER_NAME("salerName", "销方名称", String.class, "saler_name", false),
    SALER_TAX_NO("salerTaxNo", "销方税号", String.class, "saler_tax_no", false),
    BUYER_NAME("buyerName", "购方名称", String.class, "buyer_name", false),
    BUYER_TAX_NO("buyerTaxNo", "购方税号", String.class, "buyer_tax_no", false),
    CUSTOMER_IDENTITY_NUM("customerIdentityNum", "身份证号", String.class, "id_number", false),
    ID_NUMBER("idNumber", "证件号码", String.class, "id_number", false);

    /**
     * The shared tail for checked types is the date, the three amounts and both parties. It is a
     * fixed-size list, and here it is only copied into the result with addAll.
     */
    private static final List<EditInvoiceFieldEnum> AMOUNTS_AND_PARTIES = Arrays.asList(INVOICE_DATE, INVOICE_AMOUNT,
            TOTAL_TAX_AMOUNT, TOTAL_AMOUNT, SALER_NAME, SALER_TAX_NO, BUYER_NAME, BUYER_TAX_NO);

    private final String number;
    private final String name;
    private final Class<?> clazz;
    private final String field;
    private final boolean mustInput;

    EditInvoiceFieldEnum(String number, String name, Class<?> clazz, String field, boolean mustInput) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
        this.mustInput = mustInput;
    }

    /**
     * The fields shown for an invoice type, in their order, as a new list the caller may change; those of
     * an ordinary receipt (code, number, date, total) for an unknown type or none.
     */
    public static List<EditInvoiceFieldConfig> getEditFieldConfigs(Long invoiceType) {
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        List<EditInvoiceFieldEnum> fields = new ArrayList<>();
        if (type == InputInvoiceTypeEnum.TRAIN_INVOICE) {
            fields.addAll(Arrays.asList(TRAIN_NUM, SEQUENCE_NO, INVOICE_DATE, TOTAL_AMOUNT, CUSTOMER_IDENTITY_NUM));
        } else if (type == InputInvoiceTypeEnum.AIR_INVOICE) {
            fields.addAll(Arrays.asList(ELECTRONIC_TICKET_NUM, INVOICE_DATE, TOTAL_AMOUNT, ID_NUMBER));
        } else if (type == InputInvoiceTypeEnum.HGJKS) {
            fields.addAll(Arrays.asList(CUSTOM_DECLARATION_NO, INVOICE_DATE, TOTAL_TAX_AMOUNT, TOTAL_AMOUNT));
        } else if (type == InputInvoiceTypeEnum.TAX_PROOF) {
            fields.addAll(Arrays.asList(TAX_PAID_PROOF_NO, INVOICE_DATE, TOTAL_AMOUNT));
        } else if (type == InputInvoiceTypeEnum.TRAIN_REFUND) {
            fields.addAll(Arrays.asList(REFUND_NO, INVOICE_DATE, TOTAL_AMOUNT));
        } else if (type != null && InputInvoiceTypeEnum.needCheck(invoiceType)) {
            // Types coded below ELECTRIC_ORDINARY get the invoice code first, so such a type
            // yields ten fields (code, number and the eight shared ones) and any other checked
            // type yields nine.
            if (type.getCode() < InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()) {
                fields.add(INVOICE_CODE);
            }
            fields.add(INVOICE_NO);
            fields.addAll(AMOUNTS_AND_PARTIES);
        } else {
            fields.addAll(Arrays.asList(INVOICE_CODE, INVOICE_NO, INVOICE_DATE, TOTAL_AMOUNT));
        }
        // Sized to the chosen fields. Each config copies the constant's values and passes true as
        // its last argument.
        List<EditInvoiceFieldConfig> configs = new ArrayList<>(fields.size());
        for (EditInvoiceFieldEnum f : fields) {
            configs.add(new EditInvoiceFieldConfig(f.number, f.name, f.clazz, f.field, f.mustInput, true));
        }
        return configs;
    }
}
