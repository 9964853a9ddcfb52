/*
 * Lists migration files, narrowed to one image number when the opener passes an "imageNo" custom
 * parameter, and starts a background download of the rows the user selects. setFilter adds the
 * image filter when the list loads. itemClick handles the "download" item: it loads the selected
 * bds_migration_file records, collects their image numbers and ids, and looks up the data source
 * of the batch named by the first non-empty batch number. It then hands all of these to
 * DownMigrationFile on a thread pool.
 */
package kd.imc.bds.formplugin.newmigration;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.service.DownMigrationFile;

/**
 * <p>
 * 功能说明：过滤待下载文件列表
 * 待下载文件列表 界面控制插件
 * </p>
 *
 **/
public class MigrationFileListPlugin extends LicenseListPlugin {
    /**
     * Field key of the batch number on bds_migration_batch, matched against the migration_batch_no
     * of the selected files.
     */
    private static final String BILLNO = "billno";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's handling runs first, and the image filter is added to the same event
        // afterwards.
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object imageNo = formShowParameter.getCustomParam("imageNo");
        // Without the parameter no image filter is added, so the list is not limited to one image.
        if (imageNo != null) {
            QFilter qFilter = new QFilter("image_no", "=", imageNo);
            e.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "download" item is handled here; the parent handles any other items.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("download".equals(key)) {
            Object[] selectedIds = getSelectedRows().getPrimaryKeyValues();
            // An empty selection stops here with a tip, before anything is loaded.
            if (selectedIds == null || selectedIds.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u4e0b\u8f7d\u7684\u6587\u4ef6", "MigrationFileListPlugin_1", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // Loads the full records so that migration_batch_no, image_no and id can be read for
            // each selected row.
            DynamicObject[] selectedObjs = BusinessDataServiceHelper.load(selectedIds, EntityMetadataCache.getDataEntityType("bds_migration_file"));
            if (selectedObjs == null || selectedObjs.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("\u9009\u62e9\u7684\u6587\u4ef6\u5185\u5bb9\u4e0d\u5b58\u5728", "MigrationFileListPlugin_2", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // imageNos stays distinct through the contains check, while logFileIds keeps one id
            // per loaded file; files (A,1), (A,2) and (B,3) give imageNos [A, B] and logFileIds
            // [1, 2, 3].
            List<String> imageNos = new ArrayList<>(selectedObjs.length);
            List<Long> logFileIds = new ArrayList<>(selectedObjs.length);

            String imageBatchNo = "";
            for (DynamicObject selectedObj : selectedObjs) {
                if (selectedObj == null) {
                    continue;
                }
                // Only the first non-empty batch number is kept, so files chosen from different
                // batches are all passed with that one batch number and its data source.
                if (StringUtils.isEmpty(imageBatchNo)) {
                    imageBatchNo = selectedObj.getString("migration_batch_no");
                }
                if (!imageNos.contains(selectedObj.getString("image_no"))) {
                    imageNos.add(selectedObj.getString("image_no"));
                }
                logFileIds.add(selectedObj.getLong("id"));
            }
            // 获取数据源信息
            QFilter batchNoFilter = new QFilter(BILLNO, "=", imageBatchNo);
            DynamicObject batchInfo = BusinessDataServiceHelper.loadSingle("bds_migration_batch", "data_source", batchNoFilter.toArray());
            // A missing batch or a batch without a data source aborts with a tip naming the batch
            // number, and no download starts.
            if (batchInfo == null || batchInfo.getDynamicObject("data_source") == null) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6279\u6b21%1$s\u7684\u6570\u636e\u6e90\u4fe1\u606f\u4e3a\u7a7a", "MigrationFileListPlugin_3", "imc-bds-formplugin", imageBatchNo));
                return;
            }
            // 执行影像下载操作
            DownMigrationFile downMigrationFile = new DownMigrationFile();
            // The lambda needs an effectively final copy because imageBatchNo is reassigned in the
            // loop.
            String finalImageBatchNo = imageBatchNo;
            // The download runs asynchronously, so the click returns at once; batchInfo's data
            // source is read inside the task.
            ThreadPools.executeOnceIncludeRequestContext("BdsAsyncDownloadBatchFile", () -> {
                downMigrationFile.downloadFileByBatchNo(finalImageBatchNo, batchInfo.getDynamicObject("data_source"),
                        imageNos, logFileIds);
            });
            // The success tip appears as soon as the task is submitted, not when the download
            // completes.
            getView().showSuccessNotification(ResManager.loadKDString("\u6587\u4ef6\u6b63\u5728\u4e0b\u8f7d\u4e2d", "MigrationFileListPlugin_4", "imc-bds-formplugin", new Object[0]));
        }
    }
}
