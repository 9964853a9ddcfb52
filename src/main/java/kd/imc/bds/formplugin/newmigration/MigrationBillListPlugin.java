/*
 * Lists migration bills, optionally limited to one batch through the "batchno" custom parameter
 * set by the batch list's hyperlink. The download button collects the selected bills' image
 * numbers, looks up the ids of the matching migration files and loads the batch's data source. It
 * then runs DownMigrationFile on a one-off thread that carries the request context and returns to
 * the user at once. A click on a bill's image number opens the file records for that number.
 */
package kd.imc.bds.formplugin.newmigration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.service.DownMigrationFile;

/**
 * 影像迁移-单据信息
 */
public class MigrationBillListPlugin extends LicenseListPlugin {


    private static final String IMAGE_NO = "image_no";

    /**
     * 构建查询条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Without a batchno parameter no extra filter is added, so bills of every batch are
        // listed.
        super.setFilter(e);
        //获取页面传入的批次号
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object batchno = formShowParameter.getCustomParam("batchno");
        if (batchno != null) {
            QFilter qFilter = new QFilter("migration_batch_no", "=", batchno);
            e.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("download".equals(key)) {
            Object[] selectedIds = getSelectedRows().getPrimaryKeyValues();
            if (selectedIds == null || selectedIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要下载的单据",
                        "MigrationBillListPlugin_1", "imc-bds-formplugin", new Object[0]));
                return;
            }
            DynamicObject[] selectedObjs = BusinessDataServiceHelper.load(selectedIds, EntityMetadataCache.getDataEntityType("bds_migration_bill"));
            if (selectedObjs == null || selectedObjs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的文件内容不存在",
                        "MigrationBillListPlugin_2", "imc-bds-formplugin", new Object[0]));
                return;
            }
            List<String> imageNos = new ArrayList<>(selectedObjs.length);
            List<Long> logFileIds = new ArrayList<>(selectedObjs.length);
            String imageBatchNo = "";
            for (DynamicObject selectedObj : selectedObjs) {

                if (selectedObj == null) {
                    continue;
                }
                // The batch number is taken from the first non-null bill and used for the whole
                // download, so bills selected from different batches are all downloaded under that
                // first batch and its data source.
                if (StringUtils.isEmpty(imageBatchNo)) {
                    imageBatchNo = selectedObj.getString("migration_batch_no");
                }
                // Image numbers are collected from every non-null bill, duplicates included, and
                // feed the "in" filter below.
                imageNos.add(selectedObj.getString("image_no"));
            }

            // Only ids are queried; each file row whose image_no is among the selected ones adds
            // its id, and an empty result leaves logFileIds empty.
            QFilter imageNoFilter = new QFilter(IMAGE_NO, "in", imageNos);
            DynamicObjectCollection fileObjs = QueryServiceHelper.query("bds_migration_file", "id",
                    imageNoFilter.toArray());
            if (fileObjs != null && !fileObjs.isEmpty()) {
                for (DynamicObject fileObj : fileObjs) {
                    if (fileObj == null) {
                        continue;
                    }
                    logFileIds.add(fileObj.getLong("id"));
                }
            }

            QFilter batchNoFilter = new QFilter("billno", "=", imageBatchNo);
            DynamicObject batchInfo = BusinessDataServiceHelper.loadSingle("bds_migration_batch",
                    "data_source", batchNoFilter.toArray());

            // The download stops before it starts if the batch is not found or has no data source;
            // the tip names the batch through the %1$s placeholder.
            if (batchInfo == null || batchInfo.getDynamicObject("data_source") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前批次%1$s的数据源信息为空",
                        "MigrationBillListPlugin_3", "imc-bds-formplugin", new Object[]{imageBatchNo}));
                return;
            }

            DownMigrationFile downMigrationFile = new DownMigrationFile();
            // The lambda cannot capture imageBatchNo because the loop reassigns it, so its value
            // is copied into an effectively final variable.
            String finalImageBatchNo = imageBatchNo;
            // 异步执行下载
            ThreadPools.executeOnceIncludeRequestContext(
                    "BdsAsyncDownloadBatchFile",
                    () -> downMigrationFile.downloadFileByBatchNo(
                            finalImageBatchNo,
                            batchInfo.getDynamicObject("data_source"),
                            imageNos,
                            logFileIds)
            );
            // This is shown as soon as the task is queued; the result of downloadFileByBatchNo is
            // never reported back to this view.
            this.getView().showSuccessNotification(ResManager.loadKDString("文件正在下载中",
                    "MigrationBillListPlugin_4", "imc-bds-formplugin", new Object[0]));
        }


    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The list row only gives the bill id, so the bill is loaded to read its image_no, which
        // is passed as the "imageNo" custom parameter to the file list opened in a new tab.
        if (IMAGE_NO.equals(fieldName)) {
            args.setCancel(true);
            // 获取当前点击的数据的Id
            ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            ListShowParameter parameter = new ListShowParameter();
            String formId = "bds_migration_file";
            Map<String, Object> customParams = new HashMap<>();
            // 查询当前行的image_no
            Object pkValue = currentRow.getPrimaryKeyValue();
            DynamicObject imageObj = BusinessDataServiceHelper.loadSingle(pkValue, "bds_migration_bill");
            String imageNo = imageObj.getString("image_no");
            customParams.put("imageNo", imageNo);
            parameter.setCustomParams(customParams);
            parameter.setBillFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            args.setCancel(true);
        }

    }
}
