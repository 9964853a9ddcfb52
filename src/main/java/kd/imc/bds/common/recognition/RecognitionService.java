package kd.imc.bds.common.recognition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票识别：采集文件交给发票应用（imc/rim）的识别服务，识别出的发票写入 bds_invoice，封面二维码写入文件的
 * 单据编号；每个上传批次的文件数与已处理数记在缓存中，供进度条查询。
 */
public class RecognitionService {
    private static final Log logger = LogFactory.getLog(RecognitionService.class);
    private static final int CACHE_SECONDS = 3600;
    private static final String TOTAL = "bds_recog_total_";
    private static final String DEAL = "bds_recog_deal_";
    private static final String FRESH = "bds_recog_fresh_";

    /**
     * Adds files to the batch's count.
     */
    public static synchronized void incFileCount(String uploadBatch, int count) {
        CacheHelper.put(TOTAL + uploadBatch, String.valueOf(count(TOTAL + uploadBatch) + count), CACHE_SECONDS);
    }

    /**
     * Counts one more file of the batch as dealt with.
     */
    public static synchronized void incDealCount(String uploadBatch) {
        if (uploadBatch != null) {
            CacheHelper.put(DEAL + uploadBatch, String.valueOf(count(DEAL + uploadBatch) + 1), CACHE_SECONDS);
        }
    }

    /**
     * The batch's files, those dealt with, and whether the page must redraw its tree.
     */
    public static ProgressInfo getProgress(String uploadBatch) {
        ProgressInfo info = new ProgressInfo();
        info.setUploadBatch(uploadBatch);
        info.setFileCount(count(TOTAL + uploadBatch));
        info.setDealCount(count(DEAL + uploadBatch));
        info.setNeedFresh(CacheHelper.get(FRESH + uploadBatch) != null);
        return info;
    }

    public static void clearNeedFresh(String uploadBatch) {
        CacheHelper.remove(FRESH + uploadBatch);
    }

    public static void clearCache(String uploadBatch) {
        CacheHelper.remove(TOTAL + uploadBatch);
        CacheHelper.remove(DEAL + uploadBatch);
        CacheHelper.remove(FRESH + uploadBatch);
    }

    private static int count(String key) {
        String value = CacheHelper.get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Recognises the files again (all invoices of a file, by the file's own recognition type); gives
     * each file's deal status ("4": failed).
     */
    public static Map<Long, String> recognitionCheck(List<Long> fileIds, String uploadBatch) {
        return recognitionCheck(fileIds, uploadBatch, true, false);
    }

    /**
     * Recognises the files; multi keeps every invoice found on a file (else the first), global
     * recognises them as global invoices whatever their recognition type. Gives each file's deal status.
     */
    public static Map<Long, String> recognitionCheck(List<Long> fileIds, String uploadBatch, boolean multi, boolean global) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (Long fileId : fileIds) {
            result.put(fileId, recognize(fileId, uploadBatch, multi, global));
        }
        return result;
    }

    /**
     * Recognises the files (recognitionCheck, every invoice of a file) on a pool thread.
     */
    public static void recognitionCheckAsync(List<Long> fileIds, String uploadBatch, boolean global) {
        ThreadPools.executeOnceIncludeRequestContext("recognitionCheckAsync", () -> recognitionCheck(fileIds, uploadBatch, true, global));
    }

    /**
     * The recognised content of a file (qrcode, invoices), or null when nothing is recognised.
     */
    public static JSONObject ocr(String fileUrl, boolean global) {
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "InvoiceOcrService", "recognize", fileUrl, global);
        logger.info("识别结果{} {} {}", fileUrl, global, result);
        return ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
    }

    /**
     * Recognises one stored file: a cover QR code makes it the cover of that image number; the invoices
     * of an invoice file are written to bds_invoice (replacing earlier ones). Counts the file as dealt
     * with in the batch and gives its deal status: "3" recognised, "4" an invoice not recognised, "5"
     * another file dealt with.
     */
    public static String recognize(Long fileId, String uploadBatch, boolean multi, boolean global) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(fileId, "bds_file");
        if (file == null) {
            incDealCount(uploadBatch);
            return "4";
        }
        JSONObject data = ocr(file.getString("file_url"), global || "1".equals(file.getString("recognition_type")));
        String status;
        if (data != null && StringUtils.isNotEmpty(data.getString("qrcode"))) {
            file.set("file_type", "cover");
            file.set("billno", data.getString("qrcode"));
            status = "3";
        } else if ("invoice".equals(file.getString("file_type"))) {
            JSONArray invoices = data == null || data.getJSONArray("invoices") == null ? new JSONArray() : data.getJSONArray("invoices");
            saveInvoices(file, invoices, multi);
            status = invoices.isEmpty() ? "4" : "3";
        } else {
            status = "5";
        }
        file.set("deal_status", status);
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{file});
        incDealCount(uploadBatch);
        markPositionFinish(file, uploadBatch, status);
        return status;
    }

    private static void saveInvoices(DynamicObject file, JSONArray invoices, boolean multi) {
        DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "=", file.getLong("id"))});
        for (int i = 0; i < invoices.size() && (multi || i == 0); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
            row.set("fileid", file.getLong("id"));
            row.set("billid", file.getLong("billid"));
            row.set("invoice_type", invoice.getLong("invoiceType"));
            row.set("invoice_code", invoice.getString("invoiceCode"));
            row.set("invoice_no", invoice.getString("invoiceNo"));
            row.set("invoice_date", invoice.getDate("invoiceDate"));
            row.set("total_amount", invoice.getBigDecimal("totalAmount"));
            row.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
            row.set("saler_tax_no", invoice.getString("salerTaxNo"));
            row.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
            row.set("serial_no", file.getLong("id") + "_" + i);
            row.set("invoice_json_tag", invoice.toJSONString());
            row.set("match_status", "0");
            row.set("delete_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * Files put at a chosen place in the tree (cache pageid + "newUploadPosition": newList, finish):
     * once the last of them is recognised, the page must redraw its tree.
     */
    private static void markPositionFinish(DynamicObject file, String uploadBatch, String status) {
        String key = file.getString("pageid") + "newUploadPosition";
        String cache = CacheHelper.get(key);
        if (cache == null) {
            return;
        }
        JSONObject position = JSONObject.parseObject(cache);
        if (!position.getJSONArray("newList").contains(file.getLong("id"))) {
            return;
        }
        position.getJSONObject("finish").put(file.getString("id"), status);
        CacheHelper.put(key, position.toJSONString(), CACHE_SECONDS);
        if (uploadBatch != null && position.getJSONObject("finish").size() >= position.getJSONArray("newList").size()) {
            CacheHelper.put(FRESH + uploadBatch, "1", CACHE_SECONDS);
        }
    }

    /**
     * Auto-merge of consecutive invoice files: a file with the same invoice (code and number) as the one
     * just before it becomes its child page, its own invoice row dropped. False, ending the run, for an
     * invoice without number.
     */
    public static boolean mergeInvoice(DynamicObject invoice, JSONObject lastFileInfo, DynamicObject file) {
        String code = invoice.getString("invoice_code");
        String no = invoice.getString("invoice_no");
        if (StringUtils.isEmpty(no)) {
            return false;
        }
        if (StringUtils.equals(code, lastFileInfo.getString("code")) && StringUtils.equals(no, lastFileInfo.getString("no"))
                && lastFileInfo.getLongValue("fileId") != file.getLong("id")) {
            mergeInvoice(file, lastFileInfo.getLong("fileId"));
            DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("id", "=", invoice.getLong("id"))});
            return true;
        }
        lastFileInfo.clear();
        lastFileInfo.put("code", code);
        lastFileInfo.put("no", no);
        lastFileInfo.put("fileId", file.getLong("id"));
        return true;
    }

    /**
     * Makes the file a page of the parent file (not saved here).
     */
    public static void mergeInvoice(DynamicObject file, Long parentId) {
        file.set("file_parentid", parentId);
        file.set("update_time", new Date());
        file.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * The file type configuration (support_switch, business_type) of an invoice type, or null.
     */
    public static DynamicObject getFileTypeConfig(Long invoiceType) {
        if (invoiceType == null || invoiceType == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bds_file_type_config", "id,support_switch,business_type",
                new QFilter[]{new QFilter("invoice_type", "=", invoiceType)});
    }

    /**
     * A new file number (影像编号) for a file kept in bds_file.
     */
    public static String getBillFileNum() {
        return UUID.getBatchNumber();
    }

    /**
     * 刷新影像单据的张数：image_count 为其未删除文件的页数之和（页数未知的文件按一张计）
     */
    public static void updateImageCount(Long billId) {
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "image_count");
        if (bill == null) {
            return;
        }
        int count = 0;
        for (DynamicObject file : QueryServiceHelper.query("bds_file", "pagenum",
                new QFilter[]{new QFilter("billid", "=", billId), new QFilter("delete_status", "=", "0")})) {
            count += Math.max(1, file.getInt("pagenum"));
        }
        bill.set("image_count", count);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Sets the bills' image status (and handle status, when one is given); gives the bills saved.
     */
    public static List<DynamicObject> updateBillStatus(List<Long> billIds, String imageStatus, String handleStatus) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("bds_bill", "id,image_status,handle_status,modifytime",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            bill.set("image_status", imageStatus);
            if (handleStatus != null) {
                bill.set("handle_status", handleStatus);
            }
            bill.set("modifytime", new Date());
        }
        SaveServiceHelper.save(bills);
        return Arrays.asList(bills);
    }

    /**
     * Sets the image status of a bill on an open API request.
     */
    public static void apiUpdateBillStatus(Long billId, String imageStatus, JSONObject request) {
        logger.info("接口更新影像状态{} {} {}", billId, imageStatus, request);
        updateBillStatus(Collections.singletonList(billId), imageStatus, null);
    }

    /**
     * Copies of an OFD attachment for viewing, stored in the folder as fileId.*: {image: the first picture
     * the OFD package holds (a scanned page), pdf}; a value is "" when no copy could be made (no OFD
     * renderer is at hand to draw text pages or a PDF).
     */
    public static JSONObject ofdConvert(String ofdUrl, String dir, String fileName, String fileId) {
        JSONObject result = new JSONObject();
        result.put("pdf", "");
        result.put("image", "");
        try (InputStream in = FileUtils.getAttachStream(ofdUrl); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String type = FileUtils.getFileType(entry.getName());
                if (FileContant.isImage(type)) {
                    result.put("image", FileUploadUtils.uploadBytes(dir + "/" + fileId + "." + type, fileId + "." + type, FileUtils.getByte(zip)));
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("OFD转换失败：" + fileName, e);
        }
        return result;
    }
}
