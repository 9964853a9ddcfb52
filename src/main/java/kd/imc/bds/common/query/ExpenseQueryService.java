package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 报销（ERP）单据的发票查询：单据待签收的发票（bds_bill_invoice）
 */
public class ExpenseQueryService {
    /**
     * The invoices the bill waits for, one row each: the data they came with (invoice_json_tag) and fid,
     * serialNo, bdsSerialNo (the signed scan invoice), invoiceType (the invoice platform's code, as the open API
     * reads it), invoiceNo, invoiceCode, totalAmount,
     * invoiceDate, matchStatus and the downloadUrl and snapshotUrl of their file (bds_bill_file).
     */
    public static JSONArray getExpenseInvoice(Long billId) {
        JSONArray invoices = new JSONArray();
        for (DynamicObject invoice : QueryServiceHelper.query("bds_bill_invoice", "id,fileid,serial_no,bds_serial_no,invoice_type,"
                + "invoice_no,invoice_code,total_amount,invoice_date,match_status,invoice_json_tag", new QFilter[]{new QFilter("billid", "=", billId)})) {
            JSONObject row = new JSONObject();
            if (!invoice.getString("invoice_json_tag").isEmpty()) {
                row.putAll(JSONObject.parseObject(invoice.getString("invoice_json_tag")));
            }
            row.put("fid", invoice.getString("id"));
            row.put("serialNo", invoice.getString("serial_no"));
            row.put("bdsSerialNo", invoice.getString("bds_serial_no"));
            row.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoice_type")));
            row.put("invoiceNo", invoice.getString("invoice_no"));
            row.put("invoiceCode", invoice.getString("invoice_code"));
            row.put("totalAmount", invoice.getBigDecimal("total_amount"));
            row.put("invoiceDate", invoice.getDate("invoice_date"));
            row.put("matchStatus", invoice.getString("match_status"));
            DynamicObject file = QueryServiceHelper.queryOne("bds_bill_file", "file_url,snapshot_url",
                    new QFilter[]{new QFilter("id", "=", invoice.getLong("fileid"))});
            if (file != null) {
                row.put("downloadUrl", file.getString("file_url"));
                row.put("snapshotUrl", file.getString("snapshot_url"));
            }
            invoices.add(row);
        }
        return invoices;
    }
}
