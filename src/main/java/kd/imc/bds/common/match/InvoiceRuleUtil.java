package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票号码规则：各类票据的号码、代码字段不同（火车票车次与序列号，行程单电子客票号，缴款书号，完税证明号，退票凭证号）
 */
public class InvoiceRuleUtil {
    private static final String[] NO_KEYS = {"invoiceNo", "sequenceNo", "eticketNo", "electronicTicketNum", "taxPaidProofNo",
            "customDeclarationNo", "jkshm", "number"};
    private static final String[] CODE_KEYS = {"invoiceCode", "trainNum"};

    /**
     * The number of the invoice, whatever its type calls it; "" when it has none.
     */
    public static String getInvoiceNo(JSONObject invoice) {
        return first(invoice, NO_KEYS);
    }

    /**
     * The key an invoice is matched by: its code (a train's number) and its number, e.g. "044001_10000001",
     * "_25442000000012345678" for an invoice without code; "" for an invoice without number.
     */
    public static String getInvoiceMatchKey(JSONObject invoice) {
        String no = getInvoiceNo(invoice);
        return no.isEmpty() ? "" : first(invoice, CODE_KEYS) + "_" + no;
    }

    private static String first(JSONObject invoice, String[] keys) {
        for (String key : keys) {
            String value = invoice.getString(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
