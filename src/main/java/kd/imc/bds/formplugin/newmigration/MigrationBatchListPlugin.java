/*
 * Drives the migration batch list. Toolbar buttons download files for up to five selected batches
 * or re-run the migration of one batch. The "new" operation is replaced by a modal form whose
 * close callback returns batch numbers to run. Hyperlinks on a row open its migration bills or its
 * data source. Every run goes through executeByBatchNos, which checks each batch's data source and
 * submits the valid ones to a shared thread pool as AsynMigrationData tasks, so the user is
 * notified while the work continues in the background.
 */
package kd.imc.bds.formplugin.newmigration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.service.AsynMigrationData;
import kd.imc.bds.common.migration.service.DownMigrationFile;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 影像迁移-批次信息
 */
public class MigrationBatchListPlugin extends LicenseListPlugin {
    private static final Log logger = LogFactory.getLog(MigrationBatchListPlugin.class);

    /**
     * A single static pool is shared by all list instances. Its size is read from the
     * "migration_threads" config with "10" given as the fallback; a non-numeric value makes
     * parseInt throw when the class is first initialized.
     */
    private static ExecutorService migrationExecuteService = ThreadPools.newExecutorService("bds_startMigration", // 影像迁移
            Integer.parseInt(ImcConfigUtil.getBdsConfigValueIfEmpty("migration_threads", "10")));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("download_file".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中需要执行的批次",
                        "MigrationBatchListPlugin_1", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // One to five selected batches pass; six or more are rejected before anything is
            // loaded.
            if (selectedRows.size() > 5) {
                this.getView().showErrorNotification(ResManager.loadKDString("单次只允许五个批次以内的数据",
                        "MigrationBatchListPlugin_2", "imc-bds-formplugin", new Object[0]));
                return;
            }
            Object[] batchIds = selectedRows.getPrimaryKeyValues();
            // Batches are loaded by primary key against the batch entity so that each one's billno
            // can be read.
            DynamicObject[] batchObjs = BusinessDataServiceHelper.load(batchIds, EntityMetadataCache.getDataEntityType("bds_migration_batch"));
            if (batchObjs == null || batchObjs.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到选中批次的信息",
                        "MigrationBatchListPlugin_3", "imc-bds-formplugin", new Object[0]));
                return;
            }

            String tips = "";
            // Batches are downloaded one after another; any result other than "success" is treated
            // as error text and appended with a semicolon, so two failures give "errA;errB;".
            for (DynamicObject batchObj : batchObjs) {
                DownMigrationFile downloadFileByBatchNo = new DownMigrationFile();
                String result = downloadFileByBatchNo.downloadFileByBatchNo(batchObj.getString("billno"));
                if (!"success".equals(result)) {
                    tips = tips.concat(result).concat(";");
                }
            }

            // Empty tips means every batch returned "success"; otherwise only the collected
            // failure texts are shown.
            if (StringUtils.isEmpty(tips)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("文件正在下载中...", "MigrationBatchListPlugin_4", "imc-bds-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(tips);
            }

        } else if ("retry".equals(itemKey)) {
            ListSelectedRowCollection selectedRows;
            selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要重新同步的批次号",
                        "MigrationBatchListPlugin_5", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // Retry handles exactly one batch, identified by the bill number taken from the list
            // row.
            if (selectedRows.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据，每次只允许重新同步一次数据",
                        "MigrationBatchListPlugin_6", "imc-bds-formplugin", new Object[0]));
                return;
            }
            String batchNo = selectedRows.get(0).getBillNo();
            List<String> batchNos = new ArrayList<>(1);
            batchNos.add(batchNo);
            executeByBatchNos(batchNos);
        }
    }

    /**
     * 操作之前
     *
     * @param args 数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // The standard new operation is cancelled and the modal batch-creation form opens instead;
        // the action id given to the callback is the one closedCallBack matches.
        if ("new".equals(key)) {
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bds_new_migration_batch");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bds_new_migration_batch"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 关闭回调调用
     *
     * @param closedCallBackEvent 事件源
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("bds_new_migration_batch".equals(actionId)) {
            // The modal form returns a List of batch numbers; a null or empty return runs nothing
            // and skips the refresh.
            List<String> batchNoList = (List<String>) closedCallBackEvent.getReturnData();
            if (batchNoList == null || batchNoList.isEmpty()) {
                return;
            }
            executeByBatchNos(batchNoList);
            // The list is refreshed after submitting so it shows the batches' status; the tasks
            // run asynchronously, so the refresh may happen before they finish.
            this.getView().invokeOperation("refresh");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Clicking the batch number opens the migration bill list in a new tab and passes the
        // number as the "batchno" custom parameter, which the bill list's setFilter uses to limit
        // its rows.
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            // 获取当前点击的数据的Id
            ListSelectedRow currentRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
            ListShowParameter parameter = new ListShowParameter();
            String formId = "bds_migration_bill";
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("batchno", currentRow.getBillNo());
            parameter.setCustomParams(customParams);
            parameter.setBillFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            args.setCancel(true);
        } else if ("data_source_name".equals(fieldName)) {
            args.setCancel(true);
            // 获取当前点击的数据的Id
            ListSelectedRow currentRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
            BillShowParameter parameter = new BillShowParameter();
            String formId = "bds_migration_source";

            // The batch is queried by row id to read its data_source reference, whose id is the
            // source record opened in a new tab.
            QFilter idfilter = new QFilter("id", "=", currentRow.getPrimaryKeyValue());
            DynamicObject data = QueryServiceHelper.queryOne("bds_migration_batch",
                    "data_source", new QFilter[]{idfilter});
            Long dataSourceId = data.getLong("data_source");
            parameter.setPkId(dataSourceId);
            parameter.setFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            args.setCancel(true);
        }
    }

    private void executeByBatchNos(List<String> batchNoList) {
        // index counts every entry, null ones included, so the logged position matches the place
        // in the input list, for example 2/3 for the second of three.
        int index = 0;
        for (String batchNo : batchNoList) {
            index += 1;
            if (batchNo == null) {
                continue;
            }
            logger.info("影像数据迁移-批次号:{}，位置：{}/{}", batchNo, index, batchNoList.size());
            DynamicObject[] batchObjs;

            // Only the listed fields are loaded, which is enough to check the data source and
            // write syn_log_tag; the first batch matching the billno is used.
            batchObjs = BusinessDataServiceHelper.load("bds_migration_batch",
                    "data_source, syn_status, syn_log_tag, syn_log", new QFilter[]{new QFilter("billno", "=", batchNo)});
            if (batchObjs == null || batchObjs.length == 0) {
                logger.info("影像数据迁移-批次号:{}，找不到当前批次的数据", batchNo);
                continue;
            }
            DynamicObject batchObj = batchObjs[0];

            // A batch runs only if its data source exists and its enable value is "1"; otherwise
            // the reason is saved on the batch in syn_log_tag and no task is submitted.
            if (batchObj.getDynamicObject("data_source") == null
                    || !("1".equals(batchObj.getDynamicObject("data_source").getString("enable")))) {
                logger.info("影像数据迁移-批次号:{}，当前批次没有配置数据源，或该数据源已被禁用", batchNo);
                batchObj.set("syn_log_tag", "当前批次没有配置数据源，或该数据源已被禁用");
                SaveServiceHelper.save(new DynamicObject[]{batchObj});
            } else {
                // submit returns at once and its Future is not kept, so this method never waits
                // for the migration, and exceptions thrown inside the task do not reach this view.
                migrationExecuteService.submit(new AsynMigrationData(batchNo));
            }
        }
        // This is shown once after the loop, however many batches were skipped, even when none was
        // submitted.
        this.getView().showSuccessNotification((ResManager.loadKDString("数据正在同步中，请勿重复操作，可在当前列表查看同步进度",
                "MigrationBatchListPlugin_7", "imc-bds-formplugin", new Object[0])));

    }
}
