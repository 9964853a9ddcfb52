/*
 * Runs as a scheduled job that works through pending download requests. While holding a
 * distributed lock, it fetches up to 100 bds_download_task rows whose handlestate is "1", oldest
 * applytime first. It sends each to one of four export services by down_task_type. It then writes
 * state "2" (file produced) or "3" (failed) with a detail message to the task and to its linked
 * bdm_download_center row. The services are created once per run and shared by all tasks in the
 * batch.
 */
package kd.imc.bds.formplugin.job;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.ImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.DownloadService;
import kd.imc.bds.common.export.IDownloadService;
import kd.imc.bds.common.export.IImageFileDownloadService;
import kd.imc.bds.common.export.ImageFileDownloadService;

public class DownloadTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(DownloadTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        startTask();
    }

    private void startTask(){
        log.info("[影像管理]下载中心，异步导出任务开始");
        try (DLock lock = DLock.create("lock_bds_download_center", "影像下载中心处理锁")) {
            // If the lock is not obtained by tryLock(1000), this run does nothing and leaves the
            // queue for the lock holder or a later run.
            if (lock.tryLock(1000)) {
                DynamicObjectCollection objs;
                QFilter qFilter = new QFilter("handlestate", "=", "1");
                // Only the 100 oldest pending tasks are handled per run; the rest wait for later
                // runs.
                objs = QueryServiceHelper.query("bds_download_task", "id", new QFilter[]{qFilter}, "applytime", 100);
                if (objs != null && objs.size() > 0) {
                    DownloadService service = IDownloadService.syncDownloadService(false);
                    ImageExportService exportService = IImageExportService.syncIImageExportService(false);
                    ImageFileDownloadService fileDownloadService = IImageFileDownloadService.syncImageFileDownloadService(false);
                    for (DynamicObject obj : objs) {
                        // The state defaults to failure and becomes "2" only when a service
                        // returns a non-empty file URL.
                        String handlestate = "3";
                        String failDetail = "";

                        long taskId = obj.getLong("id");
                        // This load sits outside the inner try, so a failure here reaches only the
                        // outer catch and ends the rest of the batch.
                        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, EntityMetadataCache.getDataEntityType("bds_download_task"));
                        DynamicObject center = null;
                        try {
                        // The center row is loaded first, so even if the export later throws,
                        // center is non-null and its handlestate is still updated.
                        center = BusinessDataServiceHelper.loadSingle(task.getLong("downloadcenterid"), EntityMetadataCache.getDataEntityType("bdm_download_center"));
                        String taskParam = task.getString("task_param_tag");
                        String taskType = task.getString("down_task_type");
                        String filename = task.getString("filename");
                        String[] fileUrls = null;
                        // Type "1" passes a JSON object, types "2" and "4" pass JSON arrays, and
                        // "3" passes a FileDownBean list. An unknown type leaves fileUrls null,
                        // giving state "3" with an empty detail.
                        if ("1".equals(taskType)) {
                                fileUrls = service.groupMergePdfAndZipAndUpload(JSONObject.parseObject(taskParam), filename);
                        }
                        if ("2".equals(taskType)) {
                                fileUrls = service.mergeToPdfAndUpload(JSONObject.parseArray(taskParam), filename);
                        }
                        if ("3".equals(taskType)) {
                                fileUrls = exportService.getFileZip(JSONObject.parseArray(taskParam, FileDownBean.class), filename);
                        }
                        if ("4".equals(taskType)) {
                                fileUrls = fileDownloadService.downloadScanFile(JSONObject.parseArray(taskParam), filename);
                            }
                            String fileUrl = "";
                            // The result holds the URL at index 0 and the detail at index 1. The
                            // detail is copied whenever there are two entries, even on success.
                            // For example, {"", "timeout"} gives state "3" with detail "timeout".
                            if (null != fileUrls && fileUrls.length >= 2) {
                                failDetail = fileUrls[1];
                                if (StringUtils.isNotEmpty(fileUrls[0])) {
                                    handlestate = "2";
                                    fileUrl = fileUrls[0];
                                }
                            }
                            // When no URL came back, fileurl is set to an empty string; after an
                            // exception it is left unchanged.
                            center.set("fileurl", fileUrl);
                        } catch (Exception e) {
                            log.error(e);
                            failDetail = "处理失败:" + e.getMessage();
                            handlestate = "3";
                        }
                        // The task is saved whatever the outcome, so its state moves off "1" and
                        // the next query's filter no longer picks it up.
                        task.set("handlestate", handlestate);
                        task.set("fail_detail", failDetail);
                        SaveServiceHelper.save(new DynamicObject[]{task});
                        // center stays null only when its own load threw, and in that case only
                        // the task is saved.
                        if (null != center) {
                            center.set("handlestate", handlestate);
                            //将下载地址更新给下载中心
                            SaveServiceHelper.save(new DynamicObject[]{center});
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
