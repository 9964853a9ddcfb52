package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import kd.imc.bds.common.match.InvoiceRuleUtil;

/**
 * 发票保存服务
 */
public class InvoiceSaveService {
    /**
     * The serial number of an invoice kept on a file: the file id and the invoice's match key, e.g.
     * "9001_044001_10000001"; a new id in place of the key for an invoice without number.
     */
    public static String getSerialNo(JSONObject invoice, long fileId) {
        String key = InvoiceRuleUtil.getInvoiceMatchKey(invoice);
        return fileId + "_" + (key.isEmpty() ? String.valueOf(ID.genLongId()) : key);
    }
}
