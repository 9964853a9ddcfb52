/*
 * Downloads the migration files of a batch and attaches them to image bills. The one-argument
 * entry checks the batch and its data source, then hands the work to a background thread and
 * returns at once. The worker selects files not yet marked downloaded, fetches each one over HTTP,
 * obtains one bill per image number and saves each file record with status "1", or with "2" and
 * the failure message. Image counts are then refreshed for the bills touched in that run.
 */
package kd.imc.bds.common.migration.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 影像迁移文件下载：把迁移文件（bds_migration_file）从数据源下载为影像单据（bds_bill）的文件（bds_file），
 * 来源为数据源编码。down_status: "0" 待下载，"1" 已下载，"2" 下载失败。
 */
public class DownMigrationFile {
    /**
     * Starts the download of all files of a synchronised batch in the background: "success", or why it
     * cannot start.
     */
    public String downloadFileByBatchNo(String batchNo) {
        DynamicObject batch = BusinessDataServiceHelper.loadSingle("bds_migration_batch", "billno,data_source,syn_status",
                new QFilter[]{new QFilter("billno", "=", batchNo)});
        if (batch == null || batch.getDynamicObject("data_source") == null) {
            return ResManager.loadKDString("批次%1$s的数据源信息为空", "DownMigrationFile_1", "imc-bds-formplugin", batchNo);
        }
        // Only a batch whose syn_status equals the success constant may be downloaded; any other
        // status, null included, returns this message.
        if (!NewMigrationConstant.SYN_STATUS_SUCCESS.equals(batch.getString("syn_status"))) {
            return ResManager.loadKDString("批次%1$s尚未同步成功", "DownMigrationFile_2", "imc-bds-formplugin", batchNo);
        }
        // "success" only means the task was queued; the results appear later in down_status and
        // down_msg.
        ThreadPools.executeOnceIncludeRequestContext("BdsAsyncDownloadBatchFile",
                () -> downloadFileByBatchNo(batchNo, batch.getDynamicObject("data_source"), null, null));
        return "success";
    }

    /**
     * Downloads the batch's files not downloaded yet: those of the ids when given, else of the image
     * numbers when given, else all.
     */
    public void downloadFileByBatchNo(String batchNo, DynamicObject dataSource, List<String> imageNos, List<Long> fileIds) {
        // The condition "!=" "1" picks up both pending ("0") and failed ("2") files, so calling
        // again retries earlier failures.
        QFilter filter = new QFilter("migration_batch_no", "=", batchNo).and(new QFilter("down_status", "!=", "1"));
        // File ids take precedence over image numbers; with neither, every remaining file of the
        // batch is fetched.
        if (CollUtils.isNotEmpty(fileIds)) {
            filter.and(new QFilter("id", "in", fileIds));
        } else if (CollUtils.isNotEmpty(imageNos)) {
            filter.and(new QFilter("image_no", "in", imageNos));
        }
        String sourceUrl = ImcConfigUtil.getBdsConfigValue("migration_source_url");
        String resource = dataSource.getString("number");
        Map<String, DynamicObject> bills = new HashMap<>();
        for (DynamicObject file : BusinessDataServiceHelper.load("bds_migration_file", "image_no,file_url,file_name,file_type,down_status,bds_file_id,down_msg",
                new QFilter[]{filter})) {
            String url = file.getString("file_url");
            try {
                // A url starting with "http", which includes https, is used as is. Otherwise it is
                // joined to the configured source, so "img/a.pdf" becomes sourceUrl +
                // "/img/a.pdf". A null file_url throws here and is recorded as a failure.
                byte[] content = HttpUtil.download(url.startsWith("http") ? url : sourceUrl + "/" + url);
                // Bills are cached per image number for this run, so several files of one number
                // share one bill. A bill is obtained only after a successful download.
                DynamicObject bill = bills.computeIfAbsent(file.getString("image_no"), no -> MigrationImageUtils.saveBill(no, resource, null));
                file.set("bds_file_id", MigrationImageUtils.saveFile(bill, file.getString("file_name"), file.getString("file_type"), resource, content).getPkValue());
                file.set("down_status", "1");
            } catch (IOException | RuntimeException e) {
                file.set("down_status", "2");
                file.set("down_msg", e.getMessage());
            }
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
        bills.values().forEach(bill -> RecognitionService.updateImageCount(bill.getLong("id")));
    }
}
