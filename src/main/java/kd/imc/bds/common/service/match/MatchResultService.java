/*
 * Builds the manual-signing view of one bill by reading its invoice rows (bds_bill_invoice) and
 * its attachment rows (bds_bill_file of type attach) and turning each into a JSON row with display
 * texts. Status codes from each table are mapped to the same four sign texts. Those texts are then
 * counted to give the totals and the overall sign status. The method only reads; nothing is saved.
 */
package kd.imc.bds.common.service.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.MatchConstant;
import kd.imc.bds.common.utils.DateUtils;

/**
 * 签收结果：单据的发票（bds_bill_invoice）与附件（bds_bill_file）及其签收情况，按页面显示的文字给出
 */
public class MatchResultService {
    /**
     * These texts are both shown on the page and used at the tally below to sort rows into counts,
     * so they must stay distinct from one another.
     */
    private static final String SIGNED = "签收成功";
    private static final String WAITING = "未签收";
    private static final String FAILED = "签收失败";
    private static final String NO_NEED = "无需签收";

    /**
     * The bill's invoices and attachments for manual signing: {imageNo, invoiceCount, attachCount,
     * signSuccessCount, waitSignCount, signFailedCount, noNeedSignCount, signStatus ("2" all signed, "1"
     * partly, "0" none), invoiceArr, attachArr}. A row holds fid (the bill invoice's or bill file's id),
     * serialNo, file_type_des (发票, 附件), ele_image_des (纸质, 电子, 纸电待定; an invoice without type is
     * 纸电待定), attach_type_des, invoice_code, invoice_no (an attachment's file name), total_amount,
     * invoice_date, sign_status (签收成功, 未签收, 签收失败, 无需签收), sign_time, sign_batch_no, and an
     * invoice its invoiceJson.
     */
    public JSONObject getManualInvoiceAndAttach(Object billId) {
        // A missing bill only leaves imageNo as ""; the rows are still queried by the given id.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        QFilter ofBill = new QFilter("billid", "=", billId);
        JSONArray invoiceArr = new JSONArray();
        for (DynamicObject invoice : QueryServiceHelper.query("bds_bill_invoice", "id,serial_no,fileid,invoice_type,invoice_code,"
                + "invoice_no,total_amount,invoice_date,match_status,invoice_json_tag", new QFilter[]{ofBill})) {
            // Each invoice loads its own bill file to get the sign time and batch, so a missing
            // file gives null and "" for them.
            DynamicObject file = BusinessDataServiceHelper.loadSingle(invoice.getLong("fileid"), "bds_bill_file");
            JSONObject row = new JSONObject();
            row.put("fid", invoice.getString("id"));
            row.put("serialNo", invoice.getString("serial_no"));
            row.put("file_type_des", "发票");
            row.put("ele_image_des", MatchConstant.getEleTypeDesByInvoiceType(invoice.getString("invoice_type")));
            row.put("invoice_code", invoice.getString("invoice_code"));
            row.put("invoice_no", invoice.getString("invoice_no"));
            row.put("total_amount", invoice.getBigDecimal("total_amount"));
            row.put("invoice_date", DateUtils.format(invoice.getDate("invoice_date")));
            String status = invoice.getString("match_status");
            // Invoice match_status codes: "3" signed, "1" failed, "4" no need; any other value,
            // null included, counts as waiting.
            row.put("sign_status", "3".equals(status) ? SIGNED : "1".equals(status) ? FAILED : "4".equals(status) ? NO_NEED : WAITING);
            row.put("sign_time", file == null ? null : file.getDate("sign_time"));
            row.put("sign_batch_no", file == null ? "" : file.getString("sign_batch_no"));
            row.put("invoiceJson", invoiceJson(invoice));
            invoiceArr.add(row);
        }
        JSONArray attachArr = new JSONArray();
        // Only attachment files are listed here; invoice files appear through the invoice rows
        // above.
        for (DynamicObject file : BusinessDataServiceHelper.load("bds_bill_file", "id,ele_image,attach_type,file_name,sign_status,"
                + "sign_time,sign_batch_no", new QFilter[]{ofBill, new QFilter("file_type", "=", "attach")})) {
            JSONObject row = new JSONObject();
            row.put("fid", file.getString("id"));
            row.put("file_type_des", "附件");
            String eleImage = file.getString("ele_image");
            // "1" is electronic and "0" paper; any other value, null included, is shown as
            // pending.
            row.put("ele_image_des", "1".equals(eleImage) ? "电子" : "0".equals(eleImage) ? "纸质" : "纸电待定");
            DynamicObject attachType = file.getDynamicObject("attach_type");
            row.put("attach_type_des", attachType == null ? "" : attachType.getString("name"));
            row.put("invoice_no", file.getString("file_name"));
            String status = file.getString("sign_status");
            // Attachments use their own codes, unlike invoices: "2" signed, "3" failed, "0" no
            // need, anything else waiting.
            row.put("sign_status", "2".equals(status) ? SIGNED : "3".equals(status) ? FAILED : "0".equals(status) ? NO_NEED : WAITING);
            row.put("sign_time", file.getDate("sign_time"));
            row.put("sign_batch_no", file.getString("sign_batch_no"));
            attachArr.add(row);
        }
        JSONObject result = new JSONObject();
        result.put("imageNo", bill == null ? "" : bill.getString("image_no"));
        result.put("invoiceCount", invoiceArr.size());
        result.put("attachCount", attachArr.size());
        // Slots are 0 signed, 1 waiting, 2 failed and 3 no need; a text that is none of the first
        // three falls into slot 3.
        int[] counts = new int[4];
        for (JSONArray rows : new JSONArray[]{invoiceArr, attachArr}) {
            for (int i = 0; i < rows.size(); i++) {
                String status = rows.getJSONObject(i).getString("sign_status");
                counts[SIGNED.equals(status) ? 0 : WAITING.equals(status) ? 1 : FAILED.equals(status) ? 2 : 3]++;
            }
        }
        result.put("signSuccessCount", counts[0]);
        result.put("waitSignCount", counts[1]);
        result.put("signFailedCount", counts[2]);
        result.put("noNeedSignCount", counts[3]);
        // "2" when nothing waits or failed, "0" when something does and nothing is signed,
        // otherwise "1". For example, 2 signed and 1 no need gives "2"; 0 signed and 1 waiting
        // gives "0"; 1 signed and 1 failed gives "1". A bill with no rows at all gives "2".
        result.put("signStatus", counts[1] + counts[2] == 0 ? "2" : counts[0] == 0 ? "0" : "1");
        result.put("invoiceArr", invoiceArr);
        result.put("attachArr", attachArr);
        return result;
    }

    /**
     * The invoice as the archive gave it (invoice_json_tag), else built from its columns.
     */
    private static JSONObject invoiceJson(DynamicObject invoice) {
        // A non-empty archived JSON is returned as parsed, and the columns are then ignored. The
        // fallback carries only type, code, number, date and total amount.
        if (!invoice.getString("invoice_json_tag").isEmpty()) {
            return JSONObject.parseObject(invoice.getString("invoice_json_tag"));
        }
        JSONObject json = new JSONObject();
        json.put("invoiceType", invoice.getLong("invoice_type"));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("invoiceDate", invoice.getDate("invoice_date"));
        json.put("totalAmount", invoice.getBigDecimal("total_amount"));
        return json;
    }
}
