package kd.imc.bds.common.match;

import java.util.EnumMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 发票号码规则：各类票据的号码、代码字段不同（火车票车次与序列号，行程单电子客票号，缴款书号，完税证明号，退票凭证号）
 */
public class InvoiceRuleUtil {
    private static final String[] NO_KEYS = {"invoiceNo", "sequenceNo", "eticketNo", "electronicTicketNum", "taxPaidProofNo",
            "customDeclarationNo", "jkshm", "number"};
    private static final String[] CODE_KEYS = {"invoiceCode", "trainNum"};
    /**
     * The number keys and code keys of a type, as the edit page and modifyInvoice name its fields; other known
     * types use invoiceNo and invoiceCode.
     */
    private static final Map<InputInvoiceTypeEnum, String[][]> TYPE_KEYS = new EnumMap<>(InputInvoiceTypeEnum.class);
    private static final String[][] INVOICE_KEYS = {{"invoiceNo"}, {"invoiceCode"}};

    static {
        TYPE_KEYS.put(InputInvoiceTypeEnum.TRAIN_INVOICE, new String[][]{{"sequenceNo"}, {"trainNum"}});
        TYPE_KEYS.put(InputInvoiceTypeEnum.AIR_INVOICE, new String[][]{{"electronicTicketNum", "eticketNo"}, {}});
        TYPE_KEYS.put(InputInvoiceTypeEnum.HGJKS, new String[][]{{"customDeclarationNo", "jkshm"}, {"invoiceCode"}});
        TYPE_KEYS.put(InputInvoiceTypeEnum.TAX_PROOF, new String[][]{{"taxPaidProofNo"}, {"invoiceCode"}});
        TYPE_KEYS.put(InputInvoiceTypeEnum.TRAIN_REFUND, new String[][]{{"number"}, {"invoiceCode"}});
    }

    /**
     * The number of the invoice, whatever its type calls it: the keys of its invoiceType first, then any of
     * the others; "" when it has none.
     */
    public static String getInvoiceNo(JSONObject invoice) {
        String no = first(invoice, keys(invoice)[0]);
        return no.isEmpty() ? first(invoice, NO_KEYS) : no;
    }

    /**
     * The key an invoice is matched by: its code (a train's number) and its number, e.g. "044001_10000001",
     * "_25442000000012345678" for an invoice without code; "" for an invoice without number. The keys are
     * those of the json's invoiceType, so a retyped invoice is matched by its new fields.
     */
    public static String getInvoiceMatchKey(JSONObject invoice) {
        String no = getInvoiceNo(invoice);
        return no.isEmpty() ? "" : first(invoice, keys(invoice)[1]) + "_" + no;
    }

    private static String[][] keys(JSONObject invoice) {
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
        return type == null ? new String[][]{NO_KEYS, CODE_KEYS} : TYPE_KEYS.getOrDefault(type, INVOICE_KEYS);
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
