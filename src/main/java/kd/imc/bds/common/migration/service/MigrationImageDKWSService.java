/*
 * Downloads the items of migration batches from the older image server, one batch at a time. The
 * list form keeps only the items whose scan bill type is not "1" and passes each batch to the
 * worker form. The worker takes a per-uuid running mark and runs one download task per item
 * synchronously. It then copies each item's result back onto the matching rows of the stored batch
 * and saves the batch with type "0".
 */
package kd.imc.bds.common.migration.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;

/**
 * 旧影像服务器（道可维斯）影像的批次下载
 */
public class MigrationImageDKWSService {
    private static final Log LOGGER = LogFactory.getLog(MigrationImageDKWSService.class);
    private static final MigrationImageDKWSService INSTANCE = new MigrationImageDKWSService();

    public static MigrationImageDKWSService getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the items of each batch that are not downloaded yet.
     */
    public void executeDown(List<MigrationImageLogBean> logs) {
        ConfigBean config = MigrationImageUtils.getUrlConfig();
        for (MigrationImageLogBean log : logs) {
            List<MigrationImageLogItemBean> items = log.getItems().stream().filter(item -> !"1".equals(item.getScanBillType()))
                    .collect(Collectors.toList());
            executeDown(items, log.getUuid(), log.getId(), config);
        }
    }

    /**
     * Downloads the items of the batch one by one, unless the batch is being downloaded already, then
     * writes their results into the batch's items and marks the batch no longer running (type "0").
     */
    public void executeDown(List<MigrationImageLogItemBean> items, String uuid, long id, ConfigBean config) {
        // A false result means another run holds the mark for this uuid, so the batch is skipped
        // rather than downloaded twice.
        if (!MigrationImageUtils.markRunning(uuid)) {
            LOGGER.info("【影像迁移】批次{}正在下载", uuid);
            return;
        }
        try {
            for (MigrationImageLogItemBean item : items) {
                new DownFileDKWSTask(item, config).run();
                LOGGER.info("【影像迁移】批次{}已处理{}条", uuid, MigrationImageUtils.incDealNum(uuid));
            }
        } finally {
            // Releasing the mark in finally frees the uuid even when a task throws; the exception
            // then propagates, and the batch record is not updated.
            MigrationImageUtils.remove(uuid);
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "bds_file_migration_log");
        Map<Object, MigrationImageLogItemBean> byId = new HashMap<>();
        items.forEach(item -> byId.put(item.getId(), item));
        for (DynamicObject row : log.getDynamicObjectCollection("bds_file_mig_log_item")) {
            // Rows with no matching item, such as ones filtered out earlier as already downloaded,
            // are left unchanged.
            if (byId.containsKey(row.getPkValue())) {
                byId.get(row.getPkValue()).writeTo(row);
            }
        }
        log.set("type", "0");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
