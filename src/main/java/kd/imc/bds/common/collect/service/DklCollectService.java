/*
 * Keeps the whole state of the deduction-copy scanner page as JSON text in one PageCache: the
 * staged files, a file counter, a batch counter, and for each batch a summary object and an
 * invoice array. Every read parses the cached text afresh and every write serializes a whole list
 * back, so each change is a read-modify-write on the cache. A submission takes a number from
 * getBatchNoIncr, stores its summary with putDklBill, then starts syncRecognitionThread, which
 * fills the invoices and recounts. Edits and deletes recount their batch, and refreshRepeatStatus
 * rescans batches 1 to the last number. The synchronized methods and the worker thread lock the
 * same instance.
 */
package kd.imc.bds.common.collect.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.model.dklscanner.DklInvoice;
import kd.imc.bds.common.recognition.RecognitionService;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣联采集：扫描仪页面（bds_dkl_scanner）的页面缓存里保存待提交的文件、按批次提交的单据（批次号从 1 递增）
 * 及各批次识别出的发票；识别在后台线程中进行，查重比较全部批次的发票代码与号码。
 */
public class DklCollectService {
    private static final Log logger = LogFactory.getLog(DklCollectService.class);
    /**
     * 识别中
     */
    public static final String RECOG_STATUS_1 = "1";
    /**
     * 识别完成（发票：识别成功）
     */
    public static final String RECOG_STATUS_2 = "2";
    /**
     * 发票识别失败
     */
    private static final String RECOG_STATUS_3 = "3";

    /**
     * The only store: no data is kept in fields, so each method works on what the cache holds at
     * that moment.
     */
    private final PageCache cache;

    public DklCollectService(PageCache cache) {
        this.cache = cache;
    }

    // ---- files staged for submission

    public List<JSONObject> getUploadFileList() {
        String files = cache.get("dkl_upload_files");
        // A missing key gives a fresh empty list, which callers may add to.
        return files == null ? new ArrayList<>() : JSONArray.parseArray(files, JSONObject.class);
    }

    public void pushUploadFileList(List<JSONObject> files) {
        List<JSONObject> all = getUploadFileList();
        all.addAll(files);
        cache.put("dkl_upload_files", JSONArray.toJSONString(all));
    }

    /**
     * Drops the staged files with these sequence numbers (text).
     */
    public void deleteUploadFileList(Set<String> fileSeqs) {
        List<JSONObject> all = getUploadFileList();
        // Matching is on text, so fileSeqs must hold the string form of the numbers from
        // getFileSeq, such as "3".
        all.removeIf(file -> fileSeqs.contains(file.getString("fileSeq")));
        cache.put("dkl_upload_files", JSONArray.toJSONString(all));
    }

    public void clearUploadFileList() {
        // Only the staged files go; dkl_file_seq is kept, so numbering goes on after a clear
        // instead of restarting at 1.
        cache.remove("dkl_upload_files");
    }

    /**
     * The next count sequence numbers of staged files.
     */
    public synchronized List<Integer> getFileSeq(int count) {
        // Counts on from the last number handed out: with 4 stored and count 3 this gives 5, 6, 7
        // and stores 7; count 0 gives an empty list and leaves the counter as it was.
        int last = cache.get("dkl_file_seq") == null ? 0 : Integer.parseInt(cache.get("dkl_file_seq"));
        List<Integer> seqs = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            seqs.add(last + i);
        }
        cache.put("dkl_file_seq", String.valueOf(last + count));
        return seqs;
    }

    // ---- batches

    /**
     * The last batch number, 0 before the first submission.
     */
    public int getBatchNo() {
        return cache.get("dkl_batch_no") == null ? 0 : Integer.parseInt(cache.get("dkl_batch_no"));
    }

    /**
     * The number of a new batch.
     */
    public synchronized String getBatchNoIncr() {
        // Reads and stores in one synchronized step, so two calls on this instance can't get the
        // same number; from 0 the first batch is "1".
        String batchNo = string(getBatchNo() + 1);
        cache.put("dkl_batch_no", batchNo);
        return batchNo;
    }

    /**
     * The batch (batchNo, totalNum, uploadTime, recogStatus, recogFailNum, repeatStatus), or null.
     */
    public JSONObject getDklBill(String batchNo) {
        String bill = cache.get("dkl_bill_" + batchNo);
        return bill == null ? null : JSONObject.parseObject(bill);
    }

    public void putDklBill(String batchNo, JSONObject bill) {
        cache.put("dkl_bill_" + batchNo, bill.toJSONString());
    }

    /**
     * The invoices of the batch (url, seq, type, no, code, date, tax, dkTax, recSt, rP).
     */
    public JSONArray getDklInvoice(String batchNo) {
        String invoices = cache.get("dkl_invoice_" + batchNo);
        return invoices == null ? new JSONArray() : JSONArray.parseArray(invoices);
    }

    private void putDklInvoice(String batchNo, JSONArray invoices) {
        cache.put("dkl_invoice_" + batchNo, invoices.toJSONString());
    }

    /**
     * Puts the edited fields over the batch's invoice with the sequence number.
     */
    public synchronized void updateDklInvoice(String batchNo, String seq, JSONObject edited) {
        JSONArray invoices = getDklInvoice(batchNo);
        // Every invoice with the sequence gets the edited keys over its own, and its other keys
        // stay. An unknown sequence changes nothing but still rewrites and recounts. Repeat marks
        // (rP) are not recomputed here.
        for (int i = 0; i < invoices.size(); i++) {
            if (StringUtils.equals(invoices.getJSONObject(i).getString("seq"), seq)) {
                invoices.getJSONObject(i).putAll(edited);
            }
        }
        putDklInvoice(batchNo, invoices);
        refreshBill(batchNo);
    }

    public synchronized void deleteDklInvoice(String batchNo, String seq) {
        JSONArray invoices = getDklInvoice(batchNo);
        // Drops every invoice with the sequence, then recounts the batch.
        invoices.removeIf(invoice -> StringUtils.equals(((JSONObject) invoice).getString("seq"), seq));
        putDklInvoice(batchNo, invoices);
        refreshBill(batchNo);
    }

    /**
     * The batch's count and recognition failures after its invoices changed.
     */
    private void refreshBill(String batchNo) {
        JSONObject bill = getDklBill(batchNo);
        // Without a summary nothing is counted; the invoices stay as written.
        if (bill == null) {
            return;
        }
        JSONArray invoices = getDklInvoice(batchNo);
        int fail = 0;
        for (int i = 0; i < invoices.size(); i++) {
            // Anything but status "2" counts as failed, a missing status included: 5 invoices of
            // which 2 are "3" give totalNum 5 and recogFailNum 2.
            if (!RECOG_STATUS_2.equals(invoices.getJSONObject(i).getString("recSt"))) {
                fail++;
            }
        }
        bill.put("totalNum", invoices.size());
        bill.put("recogFailNum", fail);
        putDklBill(batchNo, bill);
    }

    /**
     * Recognises the batch's files in a background thread: each file gives its invoices (or one failed
     * row), then the batch is done and repeats are checked.
     */
    public void syncRecognitionThread(String pageId, String batchNo, List<JSONObject> files) {
        // Returns at once; files is read inside the thread afterwards.
        Thread thread = new Thread(() -> {
            JSONArray invoices = new JSONArray();
            for (JSONObject file : files) {
                JSONObject data = RecognitionService.ocr(file.getString("url"), false);
                // A null OCR result is treated as no invoices found.
                JSONArray found = data == null ? new JSONArray() : data.getJSONArray("invoices");
                // At least one row per file: file seq "4" with two invoices gives "4-1" and "4-2",
                // both status "2"; with none it gives only "4-1", failed, holding just url and
                // seq.
                for (int i = 0; i < Math.max(1, found.size()); i++) {
                    JSONObject invoice = new JSONObject();
                    invoice.put("url", file.getString("url"));
                    invoice.put("seq", file.getString("fileSeq") + "-" + (i + 1));
                    invoice.put("recSt", RECOG_STATUS_3);
                    if (i < found.size()) {
                        JSONObject ocr = found.getJSONObject(i);
                        invoice.put("type", ocr.getLong("invoiceType"));
                        invoice.put("no", ocr.getString("invoiceNo"));
                        invoice.put("code", ocr.getString("invoiceCode"));
                        invoice.put("date", ocr.getDate("invoiceDate"));
                        invoice.put("tax", ocr.getBigDecimal("totalTaxAmount"));
                        // The deductible tax starts equal to the total tax; updateDklInvoice can
                        // change it later.
                        invoice.put("dkTax", ocr.getBigDecimal("totalTaxAmount"));
                        invoice.put("recSt", RECOG_STATUS_2);
                    }
                    invoices.add(invoice);
                }
            }
            // Inside the lambda, this is the service instance, so the results are stored under the
            // same lock as the synchronized methods; the array replaces whatever the batch held.
            synchronized (this) {
                putDklInvoice(batchNo, invoices);
                // The summary must already be cached by putDklBill before the thread gets here;
                // otherwise bill is null and put throws.
                JSONObject bill = getDklBill(batchNo);
                bill.put("recogStatus", RECOG_STATUS_2);
                putDklBill(batchNo, bill);
                refreshBill(batchNo);
                refreshRepeatStatus();
            }
            logger.info("抵扣联识别完成{} {}", pageId, batchNo);
        }, "dkl-recognition-" + batchNo);
        // A daemon thread, so an unfinished recognition doesn't keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Checks every recognised invoice against the others (same code and number): a repeated one keeps
     * the places of the others in rP ("batch-seq", comma-separated), and a batch holding one is marked
     * repeatStatus "1".
     */
    public synchronized void refreshRepeatStatus() {
        // Maps code_no to every place "batch-seq" that holds it, in batch order.
        Map<String, List<String>> places = new LinkedHashMap<>();
        int last = getBatchNo();
        for (int batch = 1; batch <= last; batch++) {
            JSONArray invoices = getDklInvoice(string(batch));
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // Invoices without a number take no part; a null code becomes "null" in the key
                // through string concatenation.
                if (StringUtils.isNotEmpty(invoice.getString("no"))) {
                    places.computeIfAbsent(invoice.getString("code") + "_" + invoice.getString("no"), k -> new ArrayList<>())
                            .add(batch + "-" + invoice.getString("seq"));
                }
            }
        }
        for (int batch = 1; batch <= last; batch++) {
            JSONArray invoices = getDklInvoice(string(batch));
            boolean repeat = false;
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // Copied, so removing this invoice's own place leaves the shared list whole for
                // the others.
                List<String> others = new ArrayList<>(places.getOrDefault(invoice.getString("code") + "_" + invoice.getString("no"),
                        new ArrayList<>()));
                // Example: the same code and number at seq "2-1" of batch 1 and seq "5-1" of batch
                // 3 give places "1-2-1" and "3-5-1"; each invoice keeps the other's place in rP,
                // and an invoice found once gets "".
                others.remove(batch + "-" + invoice.getString("seq"));
                invoice.put("rP", StringUtils.join(others, ","));
                repeat |= !others.isEmpty();
            }
            // Every batch is written back, changed or not; a batch without a summary gets its rP
            // values but no repeatStatus.
            putDklInvoice(string(batch), invoices);
            JSONObject bill = getDklBill(string(batch));
            if (bill != null) {
                bill.put("repeatStatus", repeat ? "1" : "0");
                putDklBill(string(batch), bill);
            }
        }
    }

    // ---- static helpers

    public static String string(int batchNo) {
        return String.valueOf(batchNo);
    }

    /**
     * "识别中" while the batch runs; after it, "识别成功" or, with failures, "识别失败N张" (a single
     * invoice, failNum null: "识别成功" or "识别失败").
     */
    public static String getRecogStatusDes(String recogStatus, Integer failNum) {
        // Status "1" wins over any failure count.
        if (RECOG_STATUS_1.equals(recogStatus)) {
            return "识别中";
        }
        if (failNum == null) {
            return RECOG_STATUS_2.equals(recogStatus) ? "识别成功" : "识别失败";
        }
        // failNum 2 gives "识别失败2张", and 0 gives "识别成功" whatever recogStatus holds.
        return failNum > 0 ? "识别失败" + failNum + "张" : "识别成功";
    }

    public static String getRepeatStatusDes(String repeatStatus) {
        if ("1".equals(repeatStatus)) {
            return "不通过";
        }
        // Any other value, null included, gives "".
        return "0".equals(repeatStatus) ? "通过" : "";
    }

    /**
     * "第B批次第S张" for each place "B-S" of rP.
     */
    public static String analyseRepeatPosition(String repeatPositions) {
        List<String> out = new ArrayList<>();
        // Each place must contain a dash: an empty rP gives one empty place, indexOf returns -1
        // and substring throws.
        for (String place : repeatPositions.split(",")) {
            int dash = place.indexOf('-');
            // Splits at the first dash only, so place "3-5-1" reads as batch 3, sheet "5-1".
            out.add("第" + place.substring(0, dash) + "批次第" + place.substring(dash + 1) + "张");
        }
        return "与" + StringUtils.join(out, "、") + "重复";
    }

    /**
     * Deduction copies exist only for special VAT invoices (paper or digital) and motor vehicle invoices.
     */
    public static boolean notSupportInvoiceType(long invoiceType) {
        // True for every type except SPECIAL_PAPER, MOTOR_INVOICE and ELECTRIC_SPECIAL.
        return !mustInvoiceCodeInvoiceType(invoiceType) && invoiceType != InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
    }

    /**
     * Paper invoices carry an invoice code.
     */
    public static boolean mustInvoiceCodeInvoiceType(long invoiceType) {
        return invoiceType == InputInvoiceTypeEnum.SPECIAL_PAPER.getCode() || invoiceType == InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
    }

    /**
     * The invoice's key for repeat checks: code and number.
     */
    public static void setInvoiceKey(DklInvoice invoice) {
        // A null code adds nothing before the underscore: code null with number "123" gives
        // "_123", while a null number gives the text "null".
        invoice.setKey(StringUtils.defaultString(invoice.getCode()) + "_" + invoice.getNo());
    }
}
