package kd.imc.bds.common.collect.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描仪与上传的采集：扫描仪是页面上的自定义控件 custom_scanner（发给它 init、scan 指令，它以自定义事件
 * scanner_success、scanner_fail、scanner_uploadFinish 回报）；扫描或上传来的每个文件存为批次的 bds_file，
 * 按顺序交给识别，新文件 id 记入页面缓存 scanner_file_id_cache_key（供自动合并）。
 */
public class ScannerService {
    private static final Log logger = LogFactory.getLog(ScannerService.class);
    private static final String PAGE_COUNT = "scanner_page_count";

    /**
     * Readies the scanner of the page (duplex or not).
     */
    public static void init(CustomControl scanner, String pageId, boolean duplex) {
        send(scanner, "init", pageId, null, duplex);
    }

    /**
     * Starts a scan on the page's scanner; the pages come back as scanner_success events.
     */
    public static void scanner(CustomControl scanner, String pageId, String fileType, boolean duplex) {
        send(scanner, "scan", pageId, fileType, duplex);
    }

    private static void send(CustomControl scanner, String method, String pageId, String fileType, boolean duplex) {
        JSONObject data = new JSONObject();
        data.put("method", method);
        data.put("pageId", pageId);
        data.put("fileType", fileType);
        data.put("duplex", duplex);
        data.put("time", System.currentTimeMillis());
        scanner.setData(data);
    }

    /**
     * Tells the user why the scanner failed (data.message of the event).
     */
    public static void scannerFail(AbstractFormPlugin plugin, String eventArgs) {
        JSONObject data = StringUtils.isEmpty(eventArgs) ? null : JSON.parseObject(eventArgs).getJSONObject("data");
        String message = data == null || StringUtils.isEmpty(data.getString("message")) ? "扫描仪连接失败" : data.getString("message");
        plugin.getView().showTipNotification("扫描失败：" + message);
    }

    /**
     * The scanner has sent its last page: pages it counted (data.imagesNum) that never arrived are kept
     * as the batch's upload failure.
     */
    public static void scannerUploadFinish(AbstractFormPlugin plugin, String eventArgs) {
        PageCache cache = plugin.getPageCache();
        String received = cache.get(PAGE_COUNT);
        cache.remove(PAGE_COUNT);
        int sent = JSON.parseObject(eventArgs).getJSONObject("data").getIntValue("imagesNum");
        int lost = sent - (received == null ? 0 : Integer.parseInt(received));
        if (lost > 0) {
            new FileCollectService(cache.get("batchNo")).setUploadFailCache(lost + "个影像文件上传失败");
        }
    }

    /**
     * One scanned page (event data: url, name) joins the batch as an invoice file, like an upload.
     */
    public static void scannerSuccess(AbstractFormPlugin plugin, String eventArgs, String uploadBatch, Long billId, long updateId,
                                      boolean replace, boolean supplement, String collectType, FileCollectService service,
                                      String collectNode, List<Long> replaceIds, boolean rescan, boolean global) {
        JSONObject data = JSON.parseObject(eventArgs).getJSONObject("data");
        FileInfo info = new FileInfo();
        info.setFileUrl(data.getString("url"));
        info.setFileName(StringUtils.defaultIfEmpty(data.getString("name"), data.getString("url").substring(data.getString("url").lastIndexOf('/') + 1)));
        info.setFileSeq(System.currentTimeMillis());
        info.setFileType("invoice");
        info.setFileCollectNode(collectNode);
        info.setRecognitionType(global ? "1" : "");
        if (rescan) {
            info.setRescanStatus("2");
        }
        PageCache cache = plugin.getPageCache();
        String received = cache.get(PAGE_COUNT);
        cache.put(PAGE_COUNT, String.valueOf(received == null ? 1 : Integer.parseInt(received) + 1));
        RecognitionService.incFileCount(uploadBatch, 1);
        scannerSuccess(Collections.singletonList(info), uploadBatch, billId, updateId, replace, supplement, collectType, service, false,
                plugin.getView().getPageId(), false, replaceIds);
    }

    /**
     * Stores the files in the batch and recognises them in order. A file whose content the batch
     * already holds is skipped and counted as a repeat. The new files go after the file updateId (in
     * place of it when replace, in place of the files replaceIds when given); on a supplement they
     * replace the cover. With reRecog the files are already stored and are recognised again.
     */
    public static void scannerSuccess(List<FileInfo> files, String uploadBatch, Long billId, long updateId, boolean replace,
                                      boolean supplement, String collectType, FileCollectService service, boolean reRecog,
                                      String pageId, Boolean multi, List<Long> replaceIds) {
        boolean multiInvoice = !Boolean.FALSE.equals(multi);
        if (reRecog) {
            for (FileInfo file : files) {
                RecognitionService.recognize(file.getFileId(), uploadBatch, multiInvoice, false);
            }
            return;
        }
        List<Long> newIds = new ArrayList<>();
        for (FileInfo file : files) {
            String hash = FileUtils.getSHA256(file.getFileUrl());
            if (hash != null && service.isRepeatFile(hash)) {
                service.setRepeatCount(service.getRepeatCount() + 1);
                RecognitionService.incDealCount(uploadBatch);
                continue;
            }
            DynamicObject row = service.newFile(file, billId, collectType, hash);
            if (hash == null) {
                row.set("deal_status", "2");
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
                RecognitionService.incDealCount(uploadBatch);
                continue;
            }
            newIds.add(row.getLong("id"));
        }
        PageCache cache = new PageCache(pageId);
        JSONArray cached = StringUtils.isEmpty(cache.get("scanner_file_id_cache_key")) ? new JSONArray()
                : JSON.parseArray(cache.get("scanner_file_id_cache_key"));
        cached.addAll(newIds);
        cache.put("scanner_file_id_cache_key", cached.toJSONString());
        if (replaceIds != null && !replaceIds.isEmpty() && !newIds.isEmpty()) {
            service.insertAfter(replaceIds.get(0), newIds);
            service.delete(replaceIds);
        } else if (updateId != 0 && !supplement && !newIds.isEmpty()) {
            service.insertAfter(updateId, newIds);
            if (replace) {
                service.delete(Collections.singletonList(updateId));
            } else {
                JSONObject position = new JSONObject();
                position.put("newList", newIds);
                position.put("finish", new JSONObject());
                CacheHelper.put(service.getBatchNo() + "newUploadPosition", position.toJSONString(), 3600);
            }
        }
        if (supplement && !newIds.isEmpty()) {
            service.cacheNewFileId(newIds.get(0));
        }
        for (Long id : newIds) {
            RecognitionService.recognize(id, uploadBatch, multiInvoice, false);
        }
        logger.info("采集文件{}", newIds);
    }
}
