/*
 * Lets a user rerun selected task log records from a list by clicking the "run" item. Each
 * selected record is reloaded and locked by its expense_id. Its tag then sends it to one of two
 * paths. The save path rebuilds the bill and its files through ImagePushService and pushes the
 * status onward. The delete path resets image_status on the matching bds_bill. Both paths record
 * the outcome on the task log itself: deal_status 3 with an empty fail_message on success, 2 with
 * the exception message on failure, and deal_num raised by one either way.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.expense.bean.SaveBillBean;

public class TaskLogListPlugin extends AbstractListPlugin {

    private static Log LOGGER = LogFactory.getLog(TaskLogListPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.addItemClickListeners("run");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // 执行操作
        if (StringUtils.equals("run", key)) {
            BillList billList = this.getControl("billlistap");
            // If nothing is selected, nothing is loaded or locked; the user gets a tip and the
            // list is not refreshed.
            if (billList.getSelectedRows().isEmpty()) {
                getView().showTipNotification("请选择要执行的数据。");
                return;
            }
            Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
            // Rows are loaded as full objects of the list's own entity type, so the deal methods
            // can change them and save them back.
            DynamicObject[] excuteDatas = BusinessDataServiceHelper.load(pkValue, billList.getEntityType());

            for (DynamicObject taskLog : excuteDatas) {
                String tag = taskLog.getString("tag");
                String dealStatus = taskLog.getString("deal_status");
                String paramStr = taskLog.getString("param_tag");
                Long expenseId = taskLog.getLong("expense_id");
                String cacheKey = "dealTaskLog_1" + expenseId;
                // 按报销单加分布式锁，未获取到锁时跳过该任务
                try (DLock lock = DLock.create("lock_" + cacheKey, "影像接收任务处理锁")) {
                    // A record whose tag is neither save nor delete is left untouched even when
                    // the lock is taken.
                    if (lock.tryLock()) {
                        if ("save".equals(tag)) {
                            dealSave(paramStr, taskLog);
                        } else if ("delete".equals(tag)) {
                            delDelete(paramStr, taskLog);
                        }
                    }
                }
            }
            getPageCache().remove("skipTip");
            billList.refreshData();
            // The success notice is shown even when some tasks were skipped or failed; per-task
            // results live only in deal_status and fail_message.
            getView().showSuccessNotification("执行成功");
        }
    }

    /**
     * 处理删除发票
     */
    private void delDelete(String paramStr, DynamicObject taskLog) {
        JSONObject paramObject = JSONObject.parseObject(paramStr);
        String expenseId = paramObject.getString("expenseId");
        // When the parameters carry no expenseId the task log is not updated at all, so deal_num
        // and deal_status stay as they were.
        if (StringUtils.isNotEmpty(expenseId)) {
            try {
                // 如果存在，处理删除发票状态
                DynamicObject bdsBillObject = BusinessDataServiceHelper.loadSingle("bds_bill", new QFilter[]{new QFilter("expense_id", "=", expenseId)});
                // A task with no matching bds_bill is still recorded as done below.
                if (bdsBillObject != null) {
                    bdsBillObject.set("image_status", "0");
                    SaveServiceHelper.save(new DynamicObject[]{bdsBillObject});
                }

                taskLog.set("fail_message", "");
                taskLog.set("deal_status", "3");
                taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
                SaveServiceHelper.save(new DynamicObject[]{taskLog});
            } catch (Exception e) {
                taskLog.set("deal_status", "2");
                taskLog.set("fail_message", e.getMessage());
                taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
                SaveServiceHelper.save(new DynamicObject[]{taskLog});
            }
        }
    }


    /**
     * 处理保存发票
     */
    private void dealSave(String paramStr, DynamicObject taskLog) {
        try {
            ImagePushService ips = new ImagePushService();
            JSONObject paramObject = JSONObject.parseObject(paramStr);
            SaveBillBean billObj = ips.saveBill(paramObject);
            // A null result from saveBill skips the file save and the ERP push but is still
            // recorded as a success.
            if (billObj != null) {
                ips.saveBillFile(billObj.getBillObj(), paramObject, billObj.isNewBill());
                // 推送状态到ERP
                ImagePushService.autoPushStatusToErp(billObj.getBillObj().getLong("id"));
            }
            taskLog.set("fail_message", "");
            taskLog.set("deal_status", "3");
            taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
            SaveServiceHelper.save(new DynamicObject[]{taskLog});
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions leave the task marked failed;
            // unlike the delete path, last_time is also stamped here.
            LOGGER.info("重新同步失败{}", paramStr);
            LOGGER.error(t);
            taskLog.set("deal_status", "2");
            taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
            taskLog.set("fail_message", t.getMessage());
            taskLog.set("last_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{taskLog});
        }
    }
}
