package kd.imc.bds.common.match;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票与影像单据的匹配：单据待签收的发票（bds_bill_invoice）与采集识别出的发票（bds_invoice）按发票号码、代码匹配。
 */
public class MatchService {
    /**
     * Matches the invoices (of the files) to the bills that wait for them: one {imageNo, billId,
     * invoiceId, fileId} per match, the first bill of each invoice (every bill when allBills). With link
     * the invoice and its file are bound to the bill and the invoice marked signed (match_status "3").
     */
    public static JSONArray autoMatchForScan(List<Long> fileIds, List<Long> invoiceIds, boolean link, boolean allBills) {
        JSONArray result = new JSONArray();
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return result;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice", "id,fileid,invoice_code,invoice_no",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            if (fileIds != null && !fileIds.isEmpty() && !fileIds.contains(invoice.getLong("fileid"))) {
                continue;
            }
            for (DynamicObject billInvoice : QueryServiceHelper.query("bds_bill_invoice", "billid,invoice_code", new QFilter[]{
                    new QFilter("invoice_no", "=", invoice.getString("invoice_no"))})) {
                String code = billInvoice.getString("invoice_code");
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billInvoice.getLong("billid"), "bds_bill");
                if (bill == null || !code.isEmpty() && !code.equals(invoice.getString("invoice_code"))) {
                    continue;
                }
                JSONObject match = new JSONObject();
                match.put("imageNo", bill.getString("image_no"));
                match.put("billId", bill.getLong("id"));
                match.put("invoiceId", invoice.getLong("id"));
                match.put("fileId", invoice.getLong("fileid"));
                result.add(match);
                if (link) {
                    link(invoice, bill);
                }
                if (!allBills) {
                    break;
                }
            }
        }
        return result;
    }

    private static void link(DynamicObject invoice, DynamicObject bill) {
        invoice.set("billid", bill.getLong("id"));
        invoice.set("match_status", "3");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        DynamicObject file = BusinessDataServiceHelper.loadSingle(invoice.getLong("fileid"), "bds_file");
        if (file != null) {
            file.set("billid", bill.getLong("id"));
            file.set("billno", bill.getString("image_no"));
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
    }

    /**
     * Invoices the bill with the image number waits for, those signed (matched) and those not yet.
     */
    public static int[] getSignCount(String imageNo) {
        DynamicObject bill = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{new QFilter("image_no", "=", imageNo)});
        if (bill == null) {
            return new int[]{0, 0, 0};
        }
        int total = QueryServiceHelper.query("bds_bill_invoice", "id", new QFilter[]{new QFilter("billid", "=", bill.getLong("id"))}).size();
        int signed = QueryServiceHelper.query("bds_invoice", "id", new QFilter[]{new QFilter("billid", "=", bill.getLong("id")),
                new QFilter("match_status", "=", "3"), new QFilter("delete_status", "=", "0")}).size();
        return new int[]{total, signed, Math.max(0, total - signed)};
    }

    /**
     * Whether a file's invoices match more than one bill (the file would be reported on several bills).
     */
    public static boolean checkFileIsMultiReport(JSONArray matchResult) {
        Map<Long, Set<String>> billsOfFile = new HashMap<>();
        for (int i = 0; i < matchResult.size(); i++) {
            JSONObject match = matchResult.getJSONObject(i);
            billsOfFile.computeIfAbsent(match.getLong("fileId"), k -> new HashSet<>()).add(match.getString("imageNo"));
        }
        return billsOfFile.values().stream().anyMatch(bills -> bills.size() > 1);
    }
}
