package kd.imc.bds.common.collect.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 采集批次的文件服务：一个采集页面的文件（bds_file.pageid 为批次号）的查询、类型与顺序的修改、删除、提交到
 * 影像单据，以及补改页面的替换封面等状态（缓存中按批次号保存）。
 */
public class FileCollectService {
    private static final Log logger = LogFactory.getLog(FileCollectService.class);
    private static final int CACHE_SECONDS = 3600;
    private static final String FILE = "bds_file";

    private final String batchNo;
    private List<Long> needDeleteFileIds = new ArrayList<>();

    public FileCollectService(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    // ---- counts and caches of the batch

    public int getRepeatCount() {
        String count = CacheHelper.get("bds_repeat_count_" + batchNo);
        return count == null ? 0 : Integer.parseInt(count);
    }

    public void setRepeatCount(int count) {
        CacheHelper.put("bds_repeat_count_" + batchNo, String.valueOf(count), CACHE_SECONDS);
    }

    /**
     * The recognition progress of an upload batch.
     */
    public ProgressInfo getProgressInfo(String uploadBatch, AbstractFormPlugin plugin) {
        ProgressInfo info = RecognitionService.getProgress(uploadBatch);
        logger.info("进度{} {}/{}", plugin.getView().getPageId(), info.getDealCount(), info.getFileCount());
        return info;
    }

    public String getUploadFailCache() {
        return CacheHelper.get("bds_upload_fail_" + batchNo);
    }

    /**
     * Keeps the message of files that failed to arrive, shown once by the page.
     */
    public void setUploadFailCache(String message) {
        CacheHelper.put("bds_upload_fail_" + batchNo, message, CACHE_SECONDS);
    }

    public void clearUploadFailCache() {
        CacheHelper.remove("bds_upload_fail_" + batchNo);
    }

    /**
     * Keeps the page's scan spot, given to the files it collects.
     */
    public void setScanSpotCache(String scanSpotId) {
        CacheHelper.put("bds_scan_spot_" + batchNo, scanSpotId, CACHE_SECONDS);
    }

    public void removeScanSpotCache() {
        CacheHelper.remove("bds_scan_spot_" + batchNo);
    }

    // ---- writes

    /**
     * Sets one field of each file to its value.
     */
    public void updateFile(Map<Long, Object> idValues, String field) {
        DynamicObject[] files = load(new ArrayList<>(idValues.keySet()));
        for (DynamicObject file : files) {
            file.set(field, idValues.get(file.getLong("id")));
            file.set("update_time", new Date());
        }
        SaveServiceHelper.save(files);
    }

    public void updateFileType(List<Long> ids, String fileType, String billNo) {
        updateFileType(ids, fileType, billNo, null);
    }

    /**
     * Sets the files' type; a cover takes the image number given. With a classification (other
     * classification of attachments), the files become attachments of that classification, named as
     * the type given.
     */
    public void updateFileType(List<Long> ids, String fileType, String billNo, Long classifyId) {
        DynamicObject[] files = load(ids);
        for (DynamicObject file : files) {
            if (classifyId != null) {
                file.set("file_type", "attach");
                file.set("attach_type", classifyId);
                file.set("other_attach", fileType);
            } else {
                file.set("file_type", fileType);
                file.set("attach_type", 0L);
                file.set("other_attach", "");
            }
            if ("cover".equals(fileType)) {
                file.set("billno", billNo);
            }
            file.set("update_time", new Date());
        }
        SaveServiceHelper.save(files);
    }

    /**
     * Sets the files' type, image number and bill.
     */
    public void updateFileTypeAll(List<Long> ids, String fileType, String billNo, Long billId) {
        DynamicObject[] files = load(ids);
        for (DynamicObject file : files) {
            file.set("file_type", fileType);
            file.set("billno", billNo);
            file.set("billid", billId);
        }
        SaveServiceHelper.save(files);
    }

    /**
     * Orders the files as listed.
     */
    public void updateSort(List<Long> ids) {
        long seq = System.currentTimeMillis();
        Map<Long, Object> seqs = new LinkedHashMap<>();
        for (Long id : ids) {
            seqs.put(id, seq++);
        }
        updateFile(seqs, "file_seq");
    }

    /**
     * Puts the files right after the file given, in their order.
     */
    public void insertAfter(long afterId, List<Long> newIds) {
        List<Long> order = new ArrayList<>();
        for (FileInfo info : queryFileByPageId(null)) {
            if (!newIds.contains(info.getFileId())) {
                order.add(info.getFileId());
            }
            if (info.getFileId() == afterId) {
                order.addAll(newIds);
            }
        }
        if (order.containsAll(newIds)) {
            updateSort(order);
        }
    }

    /**
     * Writes the content of a new file (its file, name, recognition and invoices) onto the file with the
     * id, at the sequence given; that id counts as restored (not to be deleted).
     */
    public void updateByFileInfo(FileInfo newFile, Long id, Long seq) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(id, FILE);
        if (file == null) {
            return;
        }
        file.set("file_url", newFile.getFileUrl());
        file.set("file_name", newFile.getFileName());
        file.set("file_suffix", newFile.getFileSuffix());
        file.set("snapshot_url", newFile.getSnapshotUrl());
        file.set("compress_url", newFile.getCompressUrl());
        file.set("deal_status", newFile.getDealStatus());
        file.set("pagenum", newFile.getPageNum());
        file.set("rotation_angle", 0);
        file.set("file_seq", seq);
        file.set("delete_status", "0");
        SaveServiceHelper.save(new DynamicObject[]{file});
        DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice", "id,fileid",
                new QFilter[]{new QFilter("fileid", "=", newFile.getFileId())});
        for (DynamicObject invoice : invoices) {
            invoice.set("fileid", id);
        }
        SaveServiceHelper.save(invoices);
        JSONArray restored = getRestoreDeleteFile();
        restored.add(String.valueOf(id));
        CacheHelper.put("bds_restore_delete_" + batchNo, restored.toJSONString(), CACHE_SECONDS);
    }

    /**
     * Deletes the files, the pages merged into them and their invoices.
     */
    public void delete(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Long> all = new ArrayList<>(ids);
        for (DynamicObject child : QueryServiceHelper.query(FILE, "id", new QFilter[]{new QFilter("file_parentid", "in", ids)})) {
            all.add(child.getLong("id"));
        }
        DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "in", all)});
        DeleteServiceHelper.delete(FILE, new QFilter[]{new QFilter("id", "in", all)});
    }

    /**
     * Deletes a page (at most 200) of temporary files: files collected before today and never bound to a
     * bill, with their pages, invoices and stored content; gives how many were deleted, 0 when none is left.
     */
    public int deleteTemp() {
        DynamicObjectCollection temps = QueryServiceHelper.query(FILE, "id,file_url", new QFilter[]{new QFilter("billid", "=", 0L),
                new QFilter("create_time", "<", DateUtils.getDayStart(new Date()))}, "id", 200);
        List<Long> ids = new ArrayList<>(temps.size());
        for (DynamicObject temp : temps) {
            ids.add(temp.getLong("id"));
            if (StringUtils.isNotEmpty(temp.getString("file_url"))) {
                FileServiceFactory.getAttachmentFileService().delete(temp.getString("file_url"));
            }
        }
        delete(ids);
        logger.info("清除临时文件{}个", ids.size());
        return ids.size();
    }

    /**
     * Stores a collected file in the batch (of the bill, when given); gives the new row.
     */
    public DynamicObject newFile(FileInfo info, Long billId, String collectType, String hash) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(FILE);
        file.set("pageid", batchNo);
        file.set("billid", billId == null ? 0L : billId);
        file.set("billno", "");
        file.set("file_url", info.getFileUrl());
        file.set("file_name", info.getFileName());
        file.set("file_suffix", FileUtils.getFileType(info.getFileName()).toLowerCase());
        file.set("snapshot_url", info.getFileUrl());
        file.set("compress_url", info.getFileUrl());
        file.set("file_seq", info.getFileSeq());
        file.set("file_type", info.getFileType());
        file.set("file_parentid", 0L);
        file.set("file_collect_node", info.getFileCollectNode());
        file.set("file_collect_type", collectType);
        file.set("recognition_type", StringUtils.defaultString(info.getRecognitionType()));
        file.set("rescan_status", StringUtils.defaultString(info.getRescanStatus()));
        file.set("pagenum", 1);
        file.set("file_hash", hash);
        file.set("deal_status", "1");
        file.set("delete_status", "0");
        file.set("resource", "collect");
        String scanSpot = CacheHelper.get("bds_scan_spot_" + batchNo);
        file.set("scan_spot", scanSpot == null ? 0L : Long.parseLong(scanSpot));
        file.set("creater", RequestContext.get().getCurrUserId());
        file.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{file});
        return file;
    }

    /**
     * Whether the batch already holds a file of this content.
     */
    public boolean isRepeatFile(String hash) {
        return QueryServiceHelper.exists(FILE, new QFilter[]{new QFilter("pageid", "=", batchNo),
                new QFilter("file_hash", "=", hash), new QFilter("delete_status", "=", "0")});
    }

    // ---- reads

    /**
     * The image number in the QR code of the file (a cover), "" when none is recognised.
     */
    public String getBillNo(long fileId) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(fileId, FILE);
        JSONObject data = file == null ? null : RecognitionService.ocr(file.getString("file_url"), false);
        return data == null ? "" : StringUtils.defaultString(data.getString("qrcode"));
    }

    /**
     * The files among the ids with no invoice recognised.
     */
    public List<Long> getNoInvoiceDataIds(List<Long> ids) {
        Set<Long> withInvoice = new HashSet<>();
        for (DynamicObject invoice : QueryServiceHelper.query("bds_invoice", "fileid", new QFilter[]{new QFilter("fileid", "in", ids)})) {
            withInvoice.add(invoice.getLong("fileid"));
        }
        List<Long> out = new ArrayList<>();
        for (Long id : ids) {
            if (!withInvoice.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Brings the bill's files into the batch, so the page shows them.
     */
    public void refreshPageIdByParamBillId(long billId, String batch) {
        DynamicObject[] files = BusinessDataServiceHelper.load(FILE, "id,pageid", new QFilter[]{
                new QFilter("billid", "=", billId), new QFilter("delete_status", "=", "0")});
        for (DynamicObject file : files) {
            file.set("pageid", batch);
        }
        SaveServiceHelper.save(files);
    }

    /**
     * The batch's files in order, each with its merged pages and recognised invoices.
     */
    public List<FileInfo> queryFileByPageId(Long billId) {
        List<FileInfo> files = query(new QFilter("pageid", "=", batchNo));
        files.removeIf(file -> needDeleteFileIds.contains(file.getFileId()));
        return files;
    }

    /**
     * The batch's files that an outside collector sent through the open API, in order (those of the bill
     * only, when one is given).
     */
    public List<FileInfo> queryFileByPageId2Open(Long billId) {
        QFilter filter = new QFilter("pageid", "=", batchNo);
        return query(billId == null ? filter : filter.and("billid", "=", billId));
    }

    /**
     * The bill's files in order, each with its merged pages and recognised invoices.
     */
    public List<FileInfo> queryFileByBillId(Long billId) {
        return query(new QFilter("billid", "=", billId));
    }

    /**
     * The batch's new files, not yet bound to a bill.
     */
    public List<FileInfo> querySubTempFile() {
        return query(new QFilter("pageid", "=", batchNo).and("billid", "=", 0L));
    }

    private List<FileInfo> query(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(FILE, "id,file_url,file_name,file_seq,file_type,file_collect_node,"
                + "recognition_type,rescan_status,deal_status,billno,billid,other_attach,file_suffix,snapshot_url,compress_url,"
                + "label,rotation_angle,pagenum,file_hash,file_parentid", new QFilter[]{filter, new QFilter("delete_status", "=", "0")});
        java.util.Arrays.sort(rows, java.util.Comparator.comparingLong(r -> r.getLong("file_seq")));
        Map<Long, FileInfo> tops = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (row.getLong("file_parentid") == 0) {
                tops.put(row.getLong("id"), dynamicObjectToFileInfo(row));
            }
        }
        for (DynamicObject row : rows) {
            FileInfo parent = tops.get(row.getLong("file_parentid"));
            if (parent != null) {
                parent.getChildren().add(dynamicObjectToFileInfo(row));
            }
        }
        return new ArrayList<>(tops.values());
    }

    /**
     * The id of the bill with the image number, checked for scanning: a cancelled bill, one already
     * submitted or one of another scan spot throws KDException with the error code; a missing bill is
     * made (add, and submitting without cover allowed) or throws.
     */
    public long queryAndAddBillIdByNo(String imageNo, boolean add, Long scanSpot) {
        DynamicObject bill = queryBillByNo(imageNo);
        if (bill == null) {
            if (add && noCoverSubmit() && StringUtils.isNotEmpty(imageNo)) {
                return newBill(imageNo).getLong("id");
            }
            throw new KDException(ErrorCodeContant.BILL_NOTEXISTS, imageNo);
        }
        String status = bill.getString("image_status");
        if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(status)) {
            throw new KDException(ErrorCodeContant.BILL_CANCEL, imageNo);
        }
        if (scanSpot != null && bill.getLong("scan_spot") != 0 && bill.getLong("scan_spot") != scanSpot) {
            throw new KDException(ErrorCodeContant.BILL_SCAN_NOT_ALLOW, imageNo);
        }
        if (!java.util.Arrays.asList("", BdsBillStatusEnum.STATUS_WAITING.getStatus(), BdsBillStatusEnum.STATUS_REJECT.getStatus(),
                BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus(), BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus(),
                BdsBillStatusEnum.STATUS_WAITING_ADD.getStatus()).contains(status)) {
            throw new KDException(ErrorCodeContant.BILL_SUBMITED, imageNo);
        }
        return bill.getLong("id");
    }

    private DynamicObject newBill(String imageNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", imageNo);
        bill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
        bill.set("org", RequestContext.get().getOrgId());
        bill.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * The bill (id, image_no, image_status, scan_spot) with the image number, or null.
     */
    public DynamicObject queryBillByNo(String imageNo) {
        if (StringUtils.isEmpty(imageNo)) {
            return null;
        }
        return QueryServiceHelper.queryOne("bds_bill", "id,image_no,image_status,scan_spot",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
    }

    /**
     * Tells the tree where the files put at a chosen place are (newPosition: their indexes); forgets
     * them once all are recognised.
     */
    public void appendNewPosition(List<FileInfo> list, JSONObject controlParam) {
        String cache = CacheHelper.get(batchNo + "newUploadPosition");
        if (cache == null) {
            return;
        }
        JSONObject position = JSONObject.parseObject(cache);
        JSONArray newList = position.getJSONArray("newList");
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (newList.contains(list.get(i).getFileId())) {
                indexes.add(i);
            }
        }
        controlParam.put("newPosition", indexes);
        if (position.getJSONObject("finish").size() >= newList.size()) {
            CacheHelper.remove(batchNo + "newUploadPosition");
        }
    }

    public boolean isCoverFile(long fileId) {
        DynamicObject file = QueryServiceHelper.queryOne(FILE, "file_type", new QFilter[]{new QFilter("id", "=", fileId)});
        return file != null && "cover".equals(file.getString("file_type"));
    }

    // ---- cover replacement of the supplement page

    public String getNewFileId() {
        return CacheHelper.get("bds_new_file_" + batchNo);
    }

    /**
     * Keeps the file uploaded to replace a cover.
     */
    public void cacheNewFileId(Long fileId) {
        CacheHelper.put("bds_new_file_" + batchNo, String.valueOf(fileId), CACHE_SECONDS);
    }

    public void removeNewFileId() {
        CacheHelper.remove("bds_new_file_" + batchNo);
    }

    public String getReplaceCoverId() {
        return CacheHelper.get("bds_replace_cover_" + batchNo);
    }

    public void cacheReplaceCoverId(String coverId) {
        CacheHelper.put("bds_replace_cover_" + batchNo, coverId, CACHE_SECONDS);
    }

    public void removeReplaceCoverId() {
        CacheHelper.remove("bds_replace_cover_" + batchNo);
    }

    /**
     * Ids (text) of files whose content was replaced in place, so no longer to be deleted.
     */
    public JSONArray getRestoreDeleteFile() {
        String restored = CacheHelper.get("bds_restore_delete_" + batchNo);
        return restored == null ? new JSONArray() : JSONArray.parseArray(restored);
    }

    public void clearRestoreDeleteFile() {
        CacheHelper.remove("bds_restore_delete_" + batchNo);
    }

    /**
     * Forgets the cover being replaced and its new file.
     */
    public void clearCoverResource() {
        removeNewFileId();
        removeReplaceCoverId();
    }

    /**
     * Files the page hides until saved (left out of the batch's files).
     */
    public void setNeedDeleteFileIds(List<Long> ids) {
        this.needDeleteFileIds = ids;
    }

    // ---- submit

    /**
     * Binds the batch's files to their bills: each cover starts the files of its image number (a bill
     * made when missing and allowed); files before the first cover belong to the bill given, the image
     * number given, or a new temporary bill when submitting without cover is allowed. Each bill is
     * marked submitted (resubmitted for a rescan, add-submitted when waiting for added images).
     */
    public void submit(Long billId, boolean updateImageCount, Long scanSpot, String imageNo, ArrayList<Long> submitBillIds,
                       List<Long> scanBillIds, boolean rescan) {
        Long current = billId != null && billId != 0 ? billId : null;
        if (current == null && StringUtils.isNotEmpty(imageNo)) {
            current = queryAndAddBillIdByNo(imageNo, true, scanSpot);
        }
        Map<Long, List<FileInfo>> groups = new LinkedHashMap<>();
        for (FileInfo file : queryFileByPageId(billId)) {
            if ("cover".equals(file.getFileType())) {
                DynamicObject given = current != null && current.equals(billId) ? BusinessDataServiceHelper.loadSingle(billId, "bds_bill") : null;
                current = given != null && StringUtils.equals(given.getString("image_no"), file.getBillNo()) ? billId
                        : queryAndAddBillIdByNo(file.getBillNo(), true, scanSpot);
            }
            if (current == null) {
                if (!noCoverSubmit()) {
                    throw new KDBizException("有发票或附件没有封面，请处理后重试。");
                }
                current = newBill(BillNoUtils.getTempBillNo()).getLong("id");
            }
            groups.computeIfAbsent(current, k -> new ArrayList<>()).add(file);
        }
        for (Map.Entry<Long, List<FileInfo>> group : groups.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(group.getKey(), "bds_bill");
            bindFiles(group.getValue(), bill, scanSpot);
            String status = bill.getString("image_status");
            if (rescan) {
                bill.set("image_status", BdsBillStatusEnum.STATUS_RESUBMIT.getStatus());
            } else if (BdsBillStatusEnum.STATUS_WAITING_ADD.getStatus().equals(status)) {
                bill.set("image_status", BdsBillStatusEnum.STATUS_ADD_SUBMIT.getStatus());
            } else {
                bill.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
            }
            bill.set("scan_time", new Date());
            bill.set("scanner", RequestContext.get().getCurrUserId());
            bill.set("scan_spot", scanSpot == null ? 0L : scanSpot);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            submitBillIds.add(group.getKey());
            scanBillIds.add(group.getKey());
            if (updateImageCount) {
                RecognitionService.updateImageCount(group.getKey());
            }
            logger.info("影像提交{} {}", bill.getString("image_no"), group.getValue().size());
        }
    }

    private void bindFiles(List<FileInfo> files, DynamicObject bill, Long scanSpot) {
        List<Long> ids = new ArrayList<>();
        for (FileInfo file : files) {
            ids.add(file.getFileId());
            for (FileInfo child : file.getChildren()) {
                ids.add(child.getFileId());
            }
        }
        DynamicObject[] rows = load(ids);
        for (DynamicObject row : rows) {
            row.set("billid", bill.getLong("id"));
            row.set("billno", bill.getString("image_no"));
            if (scanSpot != null) {
                row.set("scan_spot", scanSpot);
            }
        }
        SaveServiceHelper.save(rows);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice", "id,billid", new QFilter[]{new QFilter("fileid", "in", ids)});
        for (DynamicObject invoice : invoices) {
            invoice.set("billid", bill.getLong("id"));
        }
        SaveServiceHelper.save(invoices);
    }

    /**
     * Marks the bill's files deleted (kept for the bill's history), with their pages and invoices.
     */
    public void supplementDelete(List<Long> ids, String imageNo) {
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(FILE, "id,delete_status", new QFilter[]{
                new QFilter("id", "in", ids).or("file_parentid", "in", ids)});
        List<Long> all = new ArrayList<>();
        for (DynamicObject file : files) {
            file.set("delete_status", "1");
            all.add(file.getLong("id"));
        }
        SaveServiceHelper.save(files);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice", "id,delete_status", new QFilter[]{new QFilter("fileid", "in", all)});
        for (DynamicObject invoice : invoices) {
            invoice.set("delete_status", "1");
        }
        SaveServiceHelper.save(invoices);
        logger.info("补改删除{} {}", imageNo, all);
    }

    /**
     * Saves the staged type of the bill's files.
     */
    public void supUpdateFileType(List<Long> ids, String fileType, String imageNo) {
        DynamicObject[] files = load(ids);
        for (DynamicObject file : files) {
            file.set("file_type", fileType);
            file.set("billno", imageNo);
            file.set("update_time", new Date());
        }
        SaveServiceHelper.save(files);
    }

    /**
     * Binds the files added on the supplement page to the bill.
     */
    public void supSubmit(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        if (bill != null) {
            bindFiles(querySubTempFile(), bill, null);
        }
    }

    // ---- static helpers

    /**
     * Whether files may be submitted without a cover (bds_config noCoverSubmit "1"): they go to a
     * bill with a temporary image number, and a cover of an unknown image number makes its bill.
     */
    public static boolean noCoverSubmit() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "noCoverSubmit"));
    }

    public static Pair<String, List<String>> setChinaInvoice(List<String> ids) {
        return setInvoiceRecognition(ids, "");
    }

    public static Pair<String, List<String>> setGlobalInvoice(List<String> ids) {
        return setInvoiceRecognition(ids, "1");
    }

    /**
     * Marks the files for recognition as Chinese ("") or global ("1") invoices, dropping what was
     * recognised; gives an error text, or the ids to recognise again as invoices.
     */
    private static Pair<String, List<String>> setInvoiceRecognition(List<String> ids, String recognitionType) {
        if (ids == null || ids.isEmpty()) {
            return Pair.of("请勾选要操作的文件。", null);
        }
        List<Long> fileIds = new ArrayList<>();
        ids.forEach(id -> fileIds.add(Long.valueOf(id)));
        DynamicObject[] files = load(fileIds);
        for (DynamicObject file : files) {
            if ("cover".equals(file.getString("file_type"))) {
                return Pair.of("封面不能设为发票。", null);
            }
        }
        for (DynamicObject file : files) {
            file.set("recognition_type", recognitionType);
        }
        SaveServiceHelper.save(files);
        DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "in", fileIds)});
        return Pair.of("", ids);
    }

    private static DynamicObject[] load(List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(FILE));
    }

    public static FileInfo dynamicObjectToFileInfo(DynamicObject row) {
        FileInfo info = new FileInfo();
        info.setFileId(row.getLong("id"));
        info.setFileUrl(row.getString("file_url"));
        info.setFileName(row.getString("file_name"));
        info.setFileSeq(row.getLong("file_seq"));
        info.setFileType(row.getString("file_type"));
        info.setFileCollectNode(row.getString("file_collect_node"));
        info.setRecognitionType(row.getString("recognition_type"));
        info.setRescanStatus(row.getString("rescan_status"));
        info.setStatus(row.getString("deal_status"));
        info.setDealStatus(row.getString("deal_status"));
        info.setBillNo(row.getString("billno"));
        info.setBillid(row.getLong("billid"));
        info.setOtherAttach(row.getString("other_attach"));
        info.setChildren(new ArrayList<>());
        info.setFileSuffix(row.getString("file_suffix"));
        info.setSnapshotUrl(row.getString("snapshot_url"));
        info.setCompressUrl(row.getString("compress_url"));
        info.setLabelNum(row.getDynamicObjectCollection("label").size());
        info.setRotationAngle(row.getInt("rotation_angle"));
        info.setPageNum(row.getInt("pagenum"));
        info.setFileHash(row.getString("file_hash"));
        JSONArray detail = new JSONArray();
        for (DynamicObject invoice : QueryServiceHelper.query("bds_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,match_status",
                new QFilter[]{new QFilter("fileid", "=", row.getLong("id")), new QFilter("delete_status", "=", "0")})) {
            JSONObject item = new JSONObject();
            item.put("serialNo", invoice.getString("serial_no"));
            item.put("invoiceType", invoice.getLong("invoice_type"));
            item.put("invoiceCode", invoice.getString("invoice_code"));
            item.put("invoiceNo", invoice.getString("invoice_no"));
            item.put("matchStatus", invoice.getString("match_status"));
            detail.add(item);
        }
        info.setDetail(detail);
        return info;
    }

    /**
     * The sources whose files are scanned (PC collection and the acquisition machine), which may be marked for
     * rescanning.
     */
    public static String[] getScanResourceArr() {
        return new String[]{"collect", "REG_SDJ"};
    }
}
