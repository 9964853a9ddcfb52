/*
 * Maps six field names of the interface's recognition result to bds_invoice column names. The map
 * is a LinkedHashMap, so iterating it gives the pairs in the order they are put below.
 */
package kd.imc.bds.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发票常量
 */
public class BdsInvoiceConstant {
    /**
     * 接口发票字段与 bds_invoice 字段的对应（识别结果写入 bds_invoice 的那些字段）
     */
    public static final Map<String, String> INVOICE_CONVERT_MAP = new LinkedHashMap<>();

    static {
        // Keys are the result's JSON field names and values are the bds_invoice columns they are
        // written to.
        INVOICE_CONVERT_MAP.put("invoiceCode", "invoice_code");
        INVOICE_CONVERT_MAP.put("invoiceNo", "invoice_no");
        INVOICE_CONVERT_MAP.put("totalAmount", "total_amount");
        INVOICE_CONVERT_MAP.put("totalTaxAmount", "total_tax_amount");
        INVOICE_CONVERT_MAP.put("salerTaxNo", "saler_tax_no");
        INVOICE_CONVERT_MAP.put("buyerTaxNo", "buyer_tax_no");
    }
}
