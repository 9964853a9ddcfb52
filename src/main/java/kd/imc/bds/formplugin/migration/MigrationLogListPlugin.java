/*
 * Handles four toolbar buttons on the migration log list. "bar_down" opens a modal filter form;
 * when it closes, its JSON date range becomes one uuid per day, and the logs with those uuids are
 * downloaded. "bar_redown" downloads the selected logs. Both paths use executeDown, which marks
 * each log type "1", stamps the execute date and saves. It then runs the download, the success
 * refresh and the Excel refresh on a background thread. "bar_removecache" clears cached data for
 * each selected uuid and resets type "1" to "0". "bar_repair" resets the entry rows that point at
 * "DKWS" files with an empty file URL.
 */
package kd.imc.bds.formplugin.migration;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.MigrationImageLogBean;
import kd.imc.bds.common.migration.service.ExcelMigrationImageDKWSService;
import kd.imc.bds.common.migration.service.MigrationImageDKWSService;
import kd.imc.bds.common.migration.service.QueryScanNoService;
import kd.imc.bds.common.utils.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class MigrationLogListPlugin extends LicenseListPlugin {

    /**
     * Serves as both the filter form id and the close-callback action id, so closedCallBack can
     * tell when that form has returned.
     */
    private static final String FILTER_CUSTOM_ACTION_KEY = "bds_migration_down_filter";

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if ("bar_removecache".equals(itemKey)) {
            removeCache();
        } else if ("bar_redown".equals(itemKey)) {
            reDownload();
        } else if ("bar_down".equals(itemKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FILTER_CUSTOM_ACTION_KEY);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, FILTER_CUSTOM_ACTION_KEY));
            this.getView().showForm(fsp);
        } else if ("bar_repair".equals(itemKey)) {
            repairData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, FILTER_CUSTOM_ACTION_KEY)) {
            String returnData = (String) evt.getReturnData();
            // Blank return data from the filter form starts no download.
            if (StringUtils.isNotBlank(returnData)) {
                JSONObject filter = JSONObject.parseObject(returnData);
                String startDate = filter.getString("startDate");
                String endDate = filter.getString("endDate");
                download(startDate, endDate);
            }
        }
    }

    private void removeCache() {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows().size() < 1) {
            this.getView().showTipNotification("请选择至少一批数据。");
            return;
        }
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        // Only uuid and type are loaded, because the loop reads only those and changes only type.
        DynamicObject[] load = BusinessDataServiceHelper.load(billList.getBillFormId(), "uuid,type", new QFilter[]{new QFilter("id", "in", pkValues)});
        for (int i = 0; i < load.length; i++) {
            MigrationImageUtils.remove(load[i].getString("uuid"));
            MigrationImageUtils.cleaDealNumCache(load[i].getString("uuid"));
            // Only logs in type "1" are reset to "0"; logs of other types are saved unchanged.
            if (StringUtils.equals(load[i].getString("type"), "1")) {
                load[i].set("type", "0");
            }
        }
        SaveServiceHelper.save(load);
        this.getView().invokeOperation("refresh");
    }

    private void download(String startDate, String endDate) {
        // The raw date strings go to the scan-number service before they are parsed here.
        QueryScanNoService.getInstance().refreshFilterDate(startDate, endDate);
        Date start = DateUtils.parseDate("yyyy-MM-dd", startDate);
        Date end = DateUtils.parseDate("yyyy-MM-dd", endDate);
        List<String> uuids = new ArrayList<>(1);
        // Both ends are included: a three-day range gives three "yyyy-MM-dd" strings, and a start
        // after the end gives an empty list. The strings are matched against the log uuid field.
        while (start.compareTo(end) <= 0) {
            uuids.add(DateUtils.formatDate("yyyy-MM-dd", start));
            start = DateUtils.getNextDayStart(start);
        }
        QFilter qf = new QFilter("uuid", "in", uuids);
        DynamicObject[] load = BusinessDataServiceHelper.load("bds_file_migration_log", "id", new QFilter[]{qf});
        // Only days that have a matching log contribute a primary key.
        executeDown(Arrays.stream(load).map(v -> v.getPkValue()).toArray());
        this.getView().invokeOperation("refresh");
    }

    private void reDownload() {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows().size() < 1) {
            this.getView().showTipNotification("请选择至少一批数据。");
            return;
        }
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        executeDown(pkValues);
    }

    private void executeDown(Object[] pkValues) {
        // The logs are reloaded with the full bds_file_migration_log type, so the beans built
        // below see every field and not just the selected columns.
        DynamicObject[] downloadBatch = BusinessDataServiceHelper.load(pkValues, BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log").getDynamicObjectType());
        List<MigrationImageLogBean> logList = Lists.newArrayListWithExpectedSize(downloadBatch.length);
        for (DynamicObject noSuccessBatch : downloadBatch) {
            // The type and date are saved before the worker is queued, so the list shows these
            // logs as type "1" while the download runs.
            noSuccessBatch.set("type", "1");
            noSuccessBatch.set("executedate", new Date());
            logList.add(MigrationImageLogBean.get(noSuccessBatch));
        }
        SaveServiceHelper.save(downloadBatch);
        ThreadPools.executeOnceIncludeRequestContext("InvoiceImageNotifyService", () -> {
            MigrationImageDKWSService.getInstance().executeDown(logList);
            QueryScanNoService.getInstance().refreshAllSuccess();
            ExcelMigrationImageDKWSService.getInstance().refreshExcelFile();
        });
    }

    private void repairData() {
        QFilter filter1 = new QFilter("resource", "=", "DKWS");
        // Together with the first filter, this selects "DKWS" file records that have an empty
        // file_url.
        QFilter filter2 = new QFilter("file_url", "=", "");
        DynamicObjectCollection collection = QueryServiceHelper.query("bds_file", "billno", new QFilter[] {filter1, filter2});
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // The file bill numbers are compared with the scan_bill_no of the log entry rows.
        List<String> imageNoList = (List<String>) collection.stream().map(v -> v.getString("billno")).collect(Collectors.toList());
        QFilter executeTypeQf = new QFilter("bds_file_mig_log_item.scan_bill_no", "in", imageNoList);
        // The first load fetches only ids to find the matching logs. The second load uses the full
        // type, so the entry collections can be edited and saved.
        DynamicObject[] allNoSuccess = BusinessDataServiceHelper.load("bds_file_migration_log", "id", new QFilter[] {executeTypeQf});
        if (allNoSuccess.length == 0) {
            return;
        }
        allNoSuccess = BusinessDataServiceHelper.load(Arrays.stream(allNoSuccess).map(v -> v.get("id")).toArray(), BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log").getDynamicObjectType());
        int count = 0;
        for (DynamicObject noSuccessBatch : allNoSuccess) {
            DynamicObjectCollection logItemColl = noSuccessBatch.getDynamicObjectCollection("bds_file_mig_log_item");
            for (DynamicObject item : logItemColl) {
                // Only entry rows whose number is in the list are reset; other rows in the same
                // log are saved untouched.
                if (imageNoList.contains(item.getString("scan_bill_no"))) {
                    item.set("scan_bill_type", "0");
                    item.set("down_amount", 0);
                    count++;
                }
            }
        }
        SaveServiceHelper.save(allNoSuccess);
        // The count is the number of entry rows reset, not logs. The message stays for 10000 ms,
        // and the earlier early returns show no message.
        this.getView().showSuccessNotification(count + "条数据处理完成", 10000);
    }
}
