/*
 * Dialog that creates one migration batch for each calendar month of a chosen date range and data
 * source. afterCreateNewData fills both dates with today and preselects a data source. Clicking
 * btnok checks the three required fields, then calls generateMigrationBatch, then closes the
 * dialog. generateMigrationBatch saves a bds_migration_batch record for each month that has none,
 * skips months whose batch number already exists, and returns every month's batch number to the
 * parent view.
 */
package kd.imc.bds.formplugin.newmigration;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.DateUtils;

public class NewBatchFormPlugin extends LicenseFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		// Registering btnok is what routes its clicks to click.
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on the click source being a Button, which holds for btnok, the only
        // control registered here.
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if("btnok".equals(key)){
        	// All three fields must be set; otherwise an error is shown and the dialog stays open.
        	if(this.getModel().getValue("startdate") == null ||
        			this.getModel().getValue("enddate") == null ||
        			this.getModel().getValue("data_source") == null) {
        				this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5165\u5fc5\u586b\u9879", "NewBatchFormPlugin_1", "imc-bds-formplugin", new Object[0]));
        				return;
        			}
        	generateMigrationBatch();
        	// Closing comes after generation, so the batch numbers returned to the parent are
        	// already set.
        	this.getView().close();
        }
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
		// Both dates default to now, giving a range of just the current month.
		this.getModel().setValue("startdate", new Date());
		this.getModel().setValue("enddate", new Date());
		// 查询默认的数据源信息回显默认值
		QFilter sourceFilter = new QFilter("id", "is not null", null);
		DynamicObject dataSourceObj = QueryServiceHelper.queryOne("bds_migration_source", "id", sourceFilter.toArray());
		if(dataSourceObj != null) {
			this.getModel().setValue("data_source", dataSourceObj.getLong("id"));
		}
	}
	
	/**
	 * Batch numbers are the month as yyyyMM followed by the source number. For example, with a
	 * start of the 15th of month 03 and an end of the 10th of month 05, months 03, 04 and 05 are
	 * created, and so is month 05 when the end is its 1st.
	 */
	private void generateMigrationBatch() {
		
		Date startDate = (Date) this.getModel().getValue("startdate");
		// Moving the start to the first of its month lets the loop step through month starts and
		// still reach the end month when the end day is earlier than the start day.
		startDate = DateUtils.getFirstDateOfMonth(startDate);
		Date endDate = (Date) this.getModel().getValue("enddate");
		DynamicObject dataSource = (DynamicObject) this.getModel().getValue("data_source");
		String sourceNumber = dataSource.getString("number");
		dataSource.getString("name");
		
		List<String> allBatchNumbers = new ArrayList<>();
		// 按月自动批量生成
		while (startDate.compareTo(endDate) <= 0) {
			String ybFormat = DateUtils.format(startDate, "yyyyMM");
			// 批次号：年月+数据源编码
			String batchNumber = ybFormat.concat(sourceNumber);
		    // The unit-test suffix keeps test batch numbers apart from real ones.
		    if(BdsConfigContant.isUnitTest()) {
		    	batchNumber = batchNumber.concat("-unitTestBatch");
		    }
            // The number is added before the existence check, so existing batches are returned to
            // the parent too.
            allBatchNumbers.add(batchNumber);

			// 校验批次号是否存在
			QFilter batchNumberFilter = new QFilter("billno", "=", batchNumber);
			boolean isExist = QueryServiceHelper.exists("bds_migration_batch", batchNumberFilter.toArray());
			// An existing batch is left untouched; the month must still advance before continue,
			// or the loop would never end.
			if (isExist) {
				// 进入下一个月
				startDate = DateUtils.getNextMonth(startDate);
				continue;
            }
			DynamicObject migrationObj = BusinessDataServiceHelper.newDynamicObject("bds_migration_batch");
			migrationObj.set("billno", batchNumber);
			// 同步状态和运行状态为等待
			migrationObj.set("syn_status", NewMigrationConstant.SYN_STATUS_WAIT);
			migrationObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_WAIT);
			migrationObj.set("data_source", dataSource);
			// Each batch covers its whole month, so an end date on the 10th still gives a batch
			// that runs to the month's last date.
			migrationObj.set("syn_start", startDate);
			migrationObj.set("syn_end", DateUtils.getLastDateOfMonth(startDate));
			migrationObj.set("creator", RequestContext.get().getCurrUserId());
			migrationObj.set("modifier", RequestContext.get().getCurrUserId());
			migrationObj.set("createtime", new Date());
			migrationObj.set("modifytime", new Date());
			// Each month is saved on its own, so months saved earlier stay saved if a later save
			// fails.
			SaveServiceHelper.save(new DynamicObject[] {migrationObj});

			// 进入下一个月
			startDate = DateUtils.getNextMonth(startDate);
		}
        this.getView().returnDataToParent(allBatchNumbers);
	}
}
