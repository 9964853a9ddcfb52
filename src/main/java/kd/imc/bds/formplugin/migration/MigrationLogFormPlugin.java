/*
 * Downloads the selected rows of a migration log entry grid when the "bar_down" toolbar item is
 * clicked. More than ten selected rows are turned into beans with scan bill type "0" and passed to
 * a background thread. That thread runs the download service, then refreshes success state and the
 * Excel file. Ten or fewer rows run one task per row on the request thread, and each row's results
 * are written back into the grid. The form then marks the header, saves and refreshes.
 */
package kd.imc.bds.formplugin.migration;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;
import kd.imc.bds.common.migration.service.ExcelMigrationImageDKWSService;
import kd.imc.bds.common.migration.service.MigrationImageDKWSService;
import kd.imc.bds.common.migration.service.QueryScanNoService;

public class MigrationLogFormPlugin extends LicenseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Listens on the "adv_items" toolbar so that itemClick receives its button keys.
        addItemClickListeners("adv_items");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if ("bar_down".equals(itemKey)) {
            down();
        }
    }

    private void down() {
        // The grid's selected indexes are used directly as positions in this entry collection, so
        // both must describe the same rows.
        DynamicObjectCollection logItems = (DynamicObjectCollection) this.getModel().getEntryEntity("bds_file_mig_log_item");
        int[] selectRows = ((EntryGrid) this.getView().getControl("bds_file_mig_log_item")).getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification("请选择至少一条数据。");
            return;
        }
        List<MigrationImageLogItemBean> logItemList = Lists.newArrayListWithExpectedSize(selectRows.length);
        ConfigBean config = MigrationImageUtils.getUrlConfig();
        // With 11 rows selected the work goes to the background; with exactly 10 it stays
        // synchronous.
        if (selectRows.length > 10) {
            for (int i = 0; i < selectRows.length; i++) {
                MigrationImageLogItemBean itemBean = MigrationImageLogItemBean.get((DynamicObject) logItems.get(selectRows[i]));
                // Every bean is set to "0" before being handed to the background download.
                itemBean.setScanBillType("0");
                logItemList.add(itemBean);
            }
            // The uuid and id are read into locals here, so the worker lambda captures plain
            // values and does not touch the form model.
            final String uuid = (String) this.getModel().getValue("uuid");
            final long id = this.getModel().getDataEntity().getLong("id");
            ThreadPools.executeOnceIncludeRequestContext("InvoiceImageNotifyService", () -> {
                MigrationImageDKWSService.getInstance().executeDown(logItemList, uuid, id, config);
                QueryScanNoService.getInstance().refreshAllSuccess();
                ExcelMigrationImageDKWSService.getInstance().refreshExcelFile();
            });
            // This path writes nothing back to the grid and does not save, so the user is only
            // told that the work moved to the background.
            this.getView().showTipNotification("选中超过10条，已转为后台执行。。。");
        } else {
            for (int i = 0; i < selectRows.length; i++) {
                MigrationImageLogItemBean itemBean = MigrationImageLogItemBean.get((DynamicObject) logItems.get(selectRows[i]));
                DownFileDKWSTask task = new DownFileDKWSTask(itemBean, config);
                // run() is called directly, so the rows download one after another. The fields
                // written below are whatever the bean holds after the task returns.
                task.run();
                // After the task, any scan bill type other than "1" is stored as "2".
                String type = "1";
                if (!"1".equals(itemBean.getScanBillType())) {
                    type = "2";
                }
                this.getModel().setValue("scan_bill_type", type, selectRows[i]);
                this.getModel().setValue("down_file_count", itemBean.getDownFileCount(), selectRows[i]);
                this.getModel().setValue("bdsbillid", itemBean.getBdsBillId(), selectRows[i]);
                this.getModel().setValue("time_count", itemBean.getTimeCount(), selectRows[i]);
                this.getModel().setValue("down_amount", itemBean.getDownAmount(), selectRows[i]);
                // Error text is cut to at most 255 characters before it is stored.
                this.getModel().setValue("error_msg", StringUtils.substring(itemBean.getErrorMsg(), 0, 255), selectRows[i]);
                this.getModel().setValue("down_date", itemBean.getExecuteDate(), selectRows[i]);
            }
            this.getView().showTipNotification("下载完成。");
            // The header is updated before the save, so the same save persists the new type.
            refresh();
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
        }
    }

    private void refresh() {
        DynamicObjectCollection logItems = (DynamicObjectCollection) this.getModel().getEntryEntity("bds_file_mig_log_item");
        // Rows whose scan_bill_type is not exactly "1", including null, block the header change.
        boolean allYes = logItems.stream().allMatch(v -> "1".equals(v.getString("scan_bill_type")));
        if (allYes) {
            this.getModel().setValue("type", "2");
        }
    }
}
