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
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.query.ImageQueryService;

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

    /**
     * Matches the invoices recognised on the bill's files (bds_invoice, not deleted) with those the bill
     * waits for (bds_bill_invoice of the bill) by number and code (a bill invoice without code takes any
     * code): each pair is marked signed (match_status "3"), the invoice joins the bill and the bill invoice
     * keeps the invoice's serial number (bds_serial_no). The bill's handle_status becomes 8 when all it waits for are signed, else 6;
     * it stays as it is when the bill waits for none. With pushErp, a bill whose images are ready then goes
     * to the ERP.
     */
    public static void autoMatch(Long billId, boolean pushErp) {
        DynamicObject[] scans = BusinessDataServiceHelper.load("bds_invoice", "id,billid,serial_no,invoice_code,invoice_no,match_status",
                new QFilter[]{new QFilter("fileid", "in", ImageQueryService.queryFileIdByBillId(billId, false)),
                        new QFilter("delete_status", "=", "0")});
        DynamicObject[] waits = BusinessDataServiceHelper.load("bds_bill_invoice", "id,invoice_code,invoice_no,match_status,bds_serial_no",
                new QFilter[]{new QFilter("billid", "=", billId)});
        int signed = 0;
        for (DynamicObject wait : waits) {
            for (DynamicObject scan : scans) {
                if ("3".equals(wait.getString("match_status"))) {
                    break;
                }
                String code = wait.getString("invoice_code");
                if (!"3".equals(scan.getString("match_status")) && !wait.getString("invoice_no").isEmpty()
                        && wait.getString("invoice_no").equals(scan.getString("invoice_no"))
                        && (code.isEmpty() || code.equals(scan.getString("invoice_code")))) {
                    scan.set("match_status", "3");
                    scan.set("billid", billId);
                    wait.set("match_status", "3");
                    wait.set("bds_serial_no", scan.getString("serial_no"));
                }
            }
            signed += "3".equals(wait.getString("match_status")) ? 1 : 0;
        }
        SaveServiceHelper.save(scans);
        SaveServiceHelper.save(waits);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "id,handle_status");
        if (bill != null && waits.length > 0) {
            bill.set("handle_status", signed == waits.length ? "8" : "6");
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        if (pushErp && bill != null) {
            ImagePushService.autoPushStatusToErp(billId);
        }
    }

    /**
     * Matches each of the bills (autoMatch, without pushing to the ERP) on a pool thread.
     */
    public static void asyncBatchAutoMatch(List<Long> billIds) {
        ThreadPools.executeOnceIncludeRequestContext("asyncBatchAutoMatch", () -> billIds.forEach(billId -> autoMatch(billId, false)));
    }
}
