package kd.imc.bds.common.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.query.ImageQueryService;

/**
 * 发票与影像单据的匹配：单据待签收的发票（bds_bill_invoice）与采集识别出的发票（bds_invoice）按发票代码、号码或匹配键匹配。
 * 匹配状态 match_status：1 匹配失败，2 未匹配，3 已匹配，4 无需签收；匹配方式 match_type：1 手工，2 自动。
 */
public class MatchService {
    private static final Log logger = LogFactory.getLog(MatchService.class);

    /**
     * The pairings of the invoices (of the files, when given) with the bill invoices of every bill that
     * waits for them, one {billid, billno, billType, creator, imageNo, invoiceNo, invoiceCode, scanInvoiceid,
     * scanFileid, billInvoiceid, billFileid, rimSerialNo, bdsSerialNo} per pairing. With persist each invoice
     * and its file are bound to the bill of its first pairing and the invoice marked matched; with sign that
     * bill invoice is matched to it too and signed in the invoice archive.
     */
    public static JSONArray autoMatchForScan(List<Long> fileIds, List<Long> invoiceIds, boolean persist, boolean sign) {
        return autoMatchForScan(fileIds, invoiceIds, null, persist, sign, true);
    }

    /**
     * The same; with allBills false only the first pairing of each invoice.
     */
    public static JSONArray autoMatchForScan(List<Long> fileIds, List<Long> invoiceIds, boolean persist, boolean sign,
                                             boolean allBills) {
        return autoMatchForScan(fileIds, invoiceIds, null, persist, sign, allBills);
    }

    /**
     * The same with the bill invoices of one bill only.
     */
    public static JSONArray autoMatchForScan(List<Long> fileIds, List<Long> invoiceIds, Long billId, boolean persist,
                                             boolean sign) {
        return autoMatchForScan(fileIds, invoiceIds, billId, persist, sign, true);
    }

    private static JSONArray autoMatchForScan(List<Long> fileIds, List<Long> invoiceIds, Long billId, boolean persist,
                                              boolean sign, boolean allBills) {
        JSONArray result = new JSONArray();
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return result;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice", "id,fileid,serial_no,invoice_code,invoice_no,match_key,billid,match_status",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            if (fileIds != null && !fileIds.isEmpty() && !fileIds.contains(invoice.getLong("fileid"))) {
                continue;
            }
            boolean first = true;
            for (DynamicObject billInvoice : waitingBillInvoices(invoice, billId)) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billInvoice.getLong("billid"), "bds_bill");
                if (bill == null) {
                    continue;
                }
                JSONObject match = new JSONObject();
                match.put("billid", bill.getLong("id"));
                match.put("billno", bill.getString("billno"));
                match.put("billType", bill.getLong("bill_type"));
                match.put("creator", bill.getString("creator"));
                match.put("imageNo", bill.getString("image_no"));
                match.put("invoiceNo", invoice.getString("invoice_no"));
                match.put("invoiceCode", invoice.getString("invoice_code"));
                match.put("scanInvoiceid", invoice.getLong("id"));
                match.put("scanFileid", invoice.getLong("fileid"));
                match.put("billInvoiceid", billInvoice.getLong("id"));
                match.put("billFileid", billInvoice.getLong("fileid"));
                match.put("rimSerialNo", billInvoice.getString("serial_no"));
                match.put("bdsSerialNo", invoice.getString("serial_no"));
                result.add(match);
                if (first && persist) {
                    if (!sign || ResultContant.isSuccess(updateMatchStatus(bill.getLong("id"), billInvoice.getString("serial_no"),
                            invoice.getString("serial_no"), "3", "2", "1", true))) {
                        link(invoice, bill);
                    }
                }
                first = false;
                if (!allBills) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The bill invoices (of the bill, when given) not yet matched that are the invoice: the same number and
     * code (a bill invoice without code takes any), or the same match key.
     */
    private static List<DynamicObject> waitingBillInvoices(DynamicObject invoice, Long billId) {
        QFilter same = new QFilter("invoice_no", "=", invoice.getString("invoice_no"));
        if (!invoice.getString("match_key").isEmpty()) {
            same.or("match_key", "=", invoice.getString("match_key"));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject billInvoice : QueryServiceHelper.query("bds_bill_invoice", "id,billid,fileid,serial_no,invoice_code,invoice_no,match_key",
                new QFilter[]{same, new QFilter("match_status", "!=", "3"), billId == null ? null : new QFilter("billid", "=", billId)})) {
            boolean sameKey = !invoice.getString("match_key").isEmpty() && invoice.getString("match_key").equals(billInvoice.getString("match_key"));
            if (sameKey || sameInvoice(billInvoice, invoice.getString("invoice_code"), invoice.getString("invoice_no"))) {
                out.add(billInvoice);
            }
        }
        return out;
    }

    /**
     * Whether the bill invoice has the number (not empty) and the code, any code when it has none.
     */
    private static boolean sameInvoice(DynamicObject billInvoice, String code, String no) {
        String billCode = billInvoice.getString("invoice_code");
        return !no.isEmpty() && no.equals(billInvoice.getString("invoice_no")) && (billCode.isEmpty() || billCode.equals(code));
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
        Map<Long, Set<Long>> billsOfFile = new HashMap<>();
        for (int i = 0; i < matchResult.size(); i++) {
            JSONObject match = matchResult.getJSONObject(i);
            billsOfFile.computeIfAbsent(match.getLong("scanFileid"), k -> new HashSet<>()).add(match.getLong("billid"));
        }
        return billsOfFile.values().stream().anyMatch(bills -> bills.size() > 1);
    }

    /**
     * Takes the pairings whose bill invoices were chosen into selected; gives the reason when the choice
     * cannot be signed (nothing chosen, an invoice chosen for two bills), "" when it can.
     */
    public static String scanMultiReport(List<Long> billInvoiceIds, JSONArray matchResult, JSONArray selected) {
        if (billInvoiceIds.isEmpty()) {
            return ResManager.loadKDString("请选择需要签收的单据", "MatchService_0", "imc-bds-formplugin");
        }
        Set<Long> chosenInvoices = new HashSet<>();
        for (int i = 0; i < matchResult.size(); i++) {
            JSONObject match = matchResult.getJSONObject(i);
            if (!billInvoiceIds.contains(match.getLong("billInvoiceid"))) {
                continue;
            }
            if (!chosenInvoices.add(match.getLong("scanInvoiceid"))) {
                selected.clear();
                return ResManager.loadKDString("发票%1$s只能签收到一张单据", "MatchService_1", "imc-bds-formplugin",
                        match.getString("invoiceNo"));
            }
            selected.add(match);
        }
        return "";
    }

    /**
     * Matches (flag "1") or unmatches (flag "0") the bill's invoice with the serial billSerialNo and the
     * collected invoice with the serial scanSerialNo, both getting the status and the match type; with
     * notifyRim the bill invoice is first signed (status "3") or unsigned in the invoice archive, whose
     * refusal changes nothing. Gives {errcode, description}.
     */
    public static JSONObject updateMatchStatus(Long billId, String billSerialNo, String scanSerialNo, String status, String type,
                                               String flag, boolean notifyRim) {
        DynamicObject billInvoice = BusinessDataServiceHelper.loadSingle("bds_bill_invoice", "id,serial_no,bds_serial_no,match_status,match_type,match_user",
                new QFilter[]{new QFilter("billid", "=", billId), new QFilter("serial_no", "=", billSerialNo)});
        DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle("bds_invoice", "id,serial_no,rim_serial_no,match_status,match_type,match_user,billid",
                new QFilter[]{new QFilter("serial_no", "=", scanSerialNo)});
        if (billInvoice == null || scanInvoice == null) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("未找到需要匹配的发票", "MatchService_2", "imc-bds-formplugin"));
        }
        if (notifyRim) {
            List<String> serialNos = Collections.singletonList(billSerialNo);
            if (!("3".equals(status) ? signToRim(serialNos) : unSignToRim(serialNos))) {
                return ResultContant.createJSONObject("0001", ResManager.loadKDString("收票系统签收失败", "MatchService_3", "imc-bds-formplugin"));
            }
        }
        boolean link = "1".equals(flag);
        billInvoice.set("bds_serial_no", link ? scanSerialNo : "");
        scanInvoice.set("rim_serial_no", link ? billSerialNo : "");
        if (link) {
            scanInvoice.set("billid", billId);
        }
        for (DynamicObject row : new DynamicObject[]{billInvoice, scanInvoice}) {
            row.set("match_status", status);
            row.set("match_type", type);
            row.set("match_user", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(new DynamicObject[]{billInvoice, scanInvoice});
        logger.info("匹配状态更新 {} {} {} {}", billId, billSerialNo, scanSerialNo, status);
        updateImageHandleStatus(billId, false);
        return ResultContant.createJSONObject(ResultContant.SUCCESS, ResManager.loadKDString("成功", "MatchService_4", "imc-bds-formplugin"));
    }

    /**
     * Matches the bill's collected invoices not yet matched to its bill invoices waiting for them (as an
     * automatic match), then updates its handle status, pushing it to the ERP when pushErp.
     */
    public static void autoMatch(long billId, boolean pushErp) {
        List<JSONObject> scanned = new ArrayList<>(ImageQueryService.getScanInvoice(billId).toJavaList(JSONObject.class));
        scanned.removeIf(scan -> "3".equals(scan.getString("matchStatus")));
        for (DynamicObject billInvoice : QueryServiceHelper.query("bds_bill_invoice", "serial_no,invoice_code,invoice_no",
                new QFilter[]{new QFilter("billid", "=", billId), new QFilter("match_status", "not in", Arrays.asList("3", "4"))})) {
            for (JSONObject scan : scanned) {
                if (sameInvoice(billInvoice, scan.getString("invoiceCode"), scan.getString("invoiceNo"))) {
                    updateMatchStatus(billId, billInvoice.getString("serial_no"), scan.getString("serialNo"), "3", "2", "1", false);
                    scanned.remove(scan);
                    break;
                }
            }
        }
        updateImageHandleStatus(billId, pushErp);
    }

    /**
     * Sets the bill's handle status from its invoices' match: "7" all matched (or needing no signing),
     * "6" one failed, "5" waiting; a bill without invoices keeps its own. When all are matched and pushErp,
     * its status is pushed to the ERP as an automatic push does.
     */
    public static void updateImageHandleStatus(long billId, boolean pushErp) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        if (bill == null) {
            return;
        }
        List<String> statuses = new ArrayList<>();
        for (DynamicObject billInvoice : QueryServiceHelper.query("bds_bill_invoice", "match_status",
                new QFilter[]{new QFilter("billid", "=", billId)})) {
            statuses.add(billInvoice.getString("match_status"));
        }
        if (statuses.isEmpty()) {
            return;
        }
        String handleStatus = statuses.contains("1") ? "6" : statuses.stream().allMatch(s -> "3".equals(s) || "4".equals(s)) ? "7" : "5";
        bill.set("handle_status", handleStatus);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        if (pushErp && "7".equals(handleStatus)) {
            ImagePushService.autoPushStatusToErp(billId);
        }
    }

    /**
     * Signs the invoices (their serial numbers) in the invoice archive; false when it refuses.
     */
    public static boolean signToRim(List<String> serialNos) {
        return callRim("sign", serialNos);
    }

    /**
     * Withdraws the invoices' signing in the invoice archive; false when it refuses.
     */
    public static boolean unSignToRim(List<String> serialNos) {
        return callRim("unSign", serialNos);
    }

    private static boolean callRim(String method, List<String> serialNos) {
        JSONObject answer = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "InvoiceSignService", method, serialNos);
        logger.info("收票系统{} {} {}", method, serialNos, answer);
        return ResultContant.isSuccess(answer);
    }

    /**
     * Matches each of the bills (autoMatch, without pushing to the ERP) on a pool thread.
     */
    public static void asyncBatchAutoMatch(List<Long> billIds) {
        ThreadPools.executeOnceIncludeRequestContext("asyncBatchAutoMatch", () -> billIds.forEach(billId -> autoMatch(billId, false)));
    }
}
