/*
 * Runs the data synchronization of one migration batch. It loads the batch by bill number, marks
 * it running, pulls rows for the batch's date range from the configured source service, and saves
 * them as migration bills and files. The batch is saved twice: once when it is marked running, and
 * once at the end with the sync status and a log text. That text holds the counts on success and
 * the exception message on failure. A batch that is not found ends the run without changes.
 */
package kd.imc.bds.common.migration.service;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 影像迁移批次的数据同步：按批次的数据源与起止日期，从数据源（bds_config 的 migration_source_url）取数据，
 * 按数据源的参数映射（参数级别 "1" 单据、"2" 文件）写入迁移单据（bds_migration_bill）与迁移文件
 * （bds_migration_file），同步结果写入批次。
 */
public class AsynMigrationData implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(AsynMigrationData.class);
    private final String batchNo;

    public AsynMigrationData(String batchNo) {
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        DynamicObject batch = BusinessDataServiceHelper.loadSingle("bds_migration_batch",
                "data_source,syn_start,syn_end,syn_status,running_status,syn_log_tag", new QFilter[]{new QFilter("billno", "=", batchNo)});
        if (batch == null) {
            return;
        }
        // Saved at once so that the running status is stored while the sync is still in progress.
        batch.set("running_status", NewMigrationConstant.RUNNING_STATUS_RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{batch});
        try {
            int[] counts = synchronize(batch);
            batch.set("syn_status", NewMigrationConstant.SYN_STATUS_SUCCESS);
            batch.set("syn_log_tag", ResManager.loadKDString("同步单据%1$s张，文件%2$s个", "AsynMigrationData_1", "imc-bds-formplugin", counts[0], counts[1]));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("【影像迁移】批次{}同步失败：{}", batchNo, e);
            batch.set("syn_status", NewMigrationConstant.SYN_STATUS_FAIL);
            batch.set("syn_log_tag", e.getMessage());
        }
        // The end status is set after both the success path and the failure path, so a caught
        // failure does not leave the batch marked running.
        batch.set("running_status", NewMigrationConstant.RUNNING_STATUS_END);
        SaveServiceHelper.save(new DynamicObject[]{batch});
    }

    /**
     * The counts of the new bills and files.
     */
    private int[] synchronize(DynamicObject batch) throws IOException {
        // The full source is loaded so that its number and its mapping_entity rows are available.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(batch.getDynamicObject("data_source").getPkValue(), "bds_migration_source");
        JSONObject request = new JSONObject();
        request.put("source", source.getString("number"));
        request.put("startDate", DateUtils.format(batch.getDate("syn_start")));
        request.put("endDate", DateUtils.format(batch.getDate("syn_end")));
        // The request carries the source number and the start and end dates as formatted by
        // DateUtils.format. Any code other than "0000" throws the answer's message.
        JSONObject result = JSON.parseObject(HttpUtil.doPostJson(ImcConfigUtil.getBdsConfigValue("migration_source_url") + "/query", request.toJSONString()));
        if (!"0000".equals(result.getString("code"))) {
            throw new KDBizException(result.getString("message"));
        }
        JSONArray rows = result.getJSONArray("data");
        int[] counts = new int[2];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_migration_bill");
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_migration_file");
            // Each mapping copies one key of the row: migration_param_name names the key read and
            // image_param_name names the field set. Level "1" writes to the bill and any other
            // level writes to the file. For example, level "2" from "url" to "file_url" with row
            // {"url": "x"} sets the file's file_url to "x".
            for (DynamicObject mapping : source.getDynamicObjectCollection("mapping_entity")) {
                DynamicObject target = "1".equals(mapping.getString("param_level")) ? bill : file;
                target.set(mapping.getString("image_param_name"), rows.getJSONObject(i).get(mapping.getString("migration_param_name")));
            }
            // The image number is whatever a mapping wrote to billno, and it links the file to its
            // bill.
            String imageNo = bill.getString("billno");
            QFilter ofBatch = new QFilter("image_no", "=", imageNo).and(new QFilter("migration_batch_no", "=", batchNo));
            // A bill this batch already holds under the same image number is skipped. Several rows
            // of the same bill therefore save and count it only once.
            if (!QueryServiceHelper.exists("bds_migration_bill", new QFilter[]{ofBatch})) {
                bill.set("image_no", imageNo);
                bill.set("migration_batch_no", batchNo);
                SaveServiceHelper.save(new DynamicObject[]{bill});
                counts[0]++;
            }
            // A file is skipped when this batch already holds one with the same image number and
            // file URL. This check does not depend on whether the bill was new, and new files
            // start with down_status "0".
            if (!QueryServiceHelper.exists("bds_migration_file", new QFilter[]{ofBatch, new QFilter("file_url", "=", file.getString("file_url"))})) {
                file.set("image_no", imageNo);
                file.set("migration_batch_no", batchNo);
                file.set("down_status", "0");
                SaveServiceHelper.save(new DynamicObject[]{file});
                counts[1]++;
            }
        }
        return counts;
    }
}
