package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据在收票系统中的发票与附件：单据发票（bds_bill_invoice）与单据附件（bds_bill_file）
 */
public class RimQueryService {
    /**
     * The invoices the bill carries from the invoice archive: {fid, serialNo, invoiceType, invoiceCode,
     * invoiceNo, invoiceDate, totalAmount, matchStatus, checkStatus, bdsSerialNo, fileid}, fileid being the
     * file of the collected invoice matched to it (0 when none).
     */
    public static JSONArray queryInvoices(long billId) {
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bds_bill_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,match_status,check_status,bds_serial_no",
                new QFilter[]{new QFilter("billid", "=", billId)})) {
            JSONObject invoice = ImageQueryService.invoiceItem(row);
            invoice.put("bdsSerialNo", row.getString("bds_serial_no"));
            DynamicObject scanned = row.getString("bds_serial_no").isEmpty() ? null : QueryServiceHelper.queryOne("bds_invoice", "fileid",
                    new QFilter[]{new QFilter("serial_no", "=", row.getString("bds_serial_no"))});
            invoice.put("fileid", scanned == null ? 0L : scanned.getLong("fileid"));
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * The bill's attachments: {fileid (its collected file), fileName, matchStatus: "3" signed, "4" no need
     * to sign, "2" waiting}.
     */
    public static JSONArray queryAttachs(long billId) {
        JSONArray attachments = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bds_bill_file", "bds_file_id,file_name,sign_status",
                new QFilter[]{new QFilter("billid", "=", billId), new QFilter("file_type", "=", "attach")})) {
            JSONObject attach = new JSONObject();
            attach.put("fileid", row.getLong("bds_file_id"));
            attach.put("fileName", row.getString("file_name"));
            String signStatus = row.getString("sign_status");
            attach.put("matchStatus", "2".equals(signStatus) ? "3" : "0".equals(signStatus) ? "4" : "2");
            attachments.add(attach);
        }
        return attachments;
    }
}
