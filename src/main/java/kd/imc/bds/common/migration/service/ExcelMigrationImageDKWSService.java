/*
 * Turns imported migration spreadsheets into migration batches and tracks them. analysis reads
 * each import's workbook and collects image-number-to-org-code pairs. It adds them to a new batch
 * record and stores the batch id and status "1" on the import, or status "3" when the sheet cannot
 * be read. refreshExcelFile later moves imports in status "1" to "2" once their batch reaches type
 * "2", which QueryScanNoService.refreshAllSuccess sets.
 */
package kd.imc.bds.common.migration.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.utils.DateUtils;

/**
 * 导入的迁移 Excel（bds_migration_import）：解析为迁移批次，批次下载完成后更新导入状态。
 * execute_type: "0" 已上传，"1" 已解析，"2" 已下载完成，"3" 解析失败。
 */
public class ExcelMigrationImageDKWSService {
    /**
     * Order matters: analysis uses index 0 as the image number column and index 1 as the org code
     * column.
     */
    private static final String[] HEADERS = {"影像编码", "组织编码"};
    private static final ExcelMigrationImageDKWSService INSTANCE = new ExcelMigrationImageDKWSService();

    public static ExcelMigrationImageDKWSService getInstance() {
        return INSTANCE;
    }

    /**
     * Reads each imported Excel (columns 影像编码, 组织编码) into a new batch of its upload day, whose id
     * the import keeps.
     */
    public void analysis(List<Object> ids) {
        for (DynamicObject file : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bds_migration_import"))) {
            List<Map<String, String>> rows = new CreateMigLogService().readExcelFirstSheet(file.getString("resource_path"), HEADERS);
            if (rows == null) {
                file.set("execute_type", "3");
            } else {
                Map<String, String> bills = new LinkedHashMap<>();
                // Rows without an image number are skipped. A repeated image number keeps its
                // first position but takes the org code of its last row, and an empty org cell
                // gives a null code.
                rows.stream().filter(row -> row.containsKey(HEADERS[0])).forEach(row -> bills.put(row.get(HEADERS[0]), row.get(HEADERS[1])));
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log");
                log.set("uuid", DateUtils.format(file.getDate("createdate")));
                log.set("type", "0");
                MigrationImageUtils.addLogItems(log, bills);
                // The id stored here is whatever primary key the log holds once addLogItems
                // returns.
                file.set("log_id", log.getPkValue());
                file.set("execute_type", "1");
            }
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
    }

    /**
     * Marks as downloaded each analysed import whose batch is all downloaded.
     */
    public void refreshExcelFile() {
        for (DynamicObject file : BusinessDataServiceHelper.load("bds_migration_import", "execute_type,log_id",
                new QFilter[]{new QFilter("execute_type", "=", "1")})) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(file.get("log_id"), "bds_file_migration_log");
            if (log != null && "2".equals(log.getString("type"))) {
                file.set("execute_type", "2");
                SaveServiceHelper.save(new DynamicObject[]{file});
            }
        }
    }
}
