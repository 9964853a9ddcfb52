/*
 * Handles the commit button on the ERP commit log list. For each selected bds_commit_erp_log that
 * has an image number, it finds the bds_bill with that number and pushes the bill's image status
 * to the image platform. It stores the returned status on the bill and records the status change
 * as a BillLog. Logs are inserted in one batch, and bills are saved only when at least one push
 * succeeded. The list is refreshed in every case once the selection check has passed.
 */
package kd.imc.bds.formplugin.bill;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.BillLog;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 提交erp
 **/
public class CommitErpListFormPlugin extends LicenseListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_commit".equals(itemKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            if (billList.getSelectedRows().size() < 1) {
                this.getView().showTipNotification("请勾选要提交的影像");
                return;
            }
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            // The selected keys are loaded as full commit-log objects; a new empty object is
            // created only to obtain the entity type.
            DynamicObject[] loads = BusinessDataServiceHelper.load(pkValues, BusinessDataServiceHelper.newDynamicObject("bds_commit_erp_log").getDynamicObjectType());
            int pushSuccessCount = 0;
            int pushCount = loads.length;
            // Filled only for logs whose bill was found, in slots 0 to i-1.
            DynamicObject[] array = new DynamicObject[loads.length];
            List<BillLog> logList = Lists.newArrayListWithExpectedSize(loads.length);
            int i = 0;
            for (DynamicObject log : loads) {
                // Logs without an image number, or whose number matches no bill, are skipped but
                // still counted in pushCount.
                if (log != null && !StringUtils.isBlank(log.getString("image_no"))) {
                    String imageNo = log.getString("image_no");
                    QFilter filter = new QFilter("image_no", "=", imageNo);
                    DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id, image_status", new QFilter[]{filter});
                    if (billObj != null) {
                        String imageStatus = billObj.getString("image_status");
                        Long id = billObj.getLong("id");
                        Map<String, Object> param = new HashMap<>(1);
                        param.put("imageNo", imageNo);
                        // The returned code becomes the bill's new status whether or not it is one
                        // of the two ERP-success codes counted below.
                        String pushResult = ImagePlatformHelper.pushStatusToImagePlatform(param, imageStatus);
                        if (BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus().equals(pushResult) || BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus().equals(pushResult)) {
                            pushSuccessCount++;
                        }

                        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "bds_bill");
                        object.set("image_status", pushResult);
                        object.set("modifytime", new Date());
                        array[i++] = object;
                        BillLog billLog = new BillLog();
                        billLog.setBillId(id);
                        billLog.setCurrentStatus(pushResult);
                        billLog.setPrevStatus(imageStatus);
                        billLog.setOperateType("commitErpLog");
                        logList.add(billLog);
                    }
                }
            }
            BillLogService service = new BillLogService();
            // Status-change records are written even when every push failed and no bill is saved.
            service.insertLongBatch(logList);
            if (pushSuccessCount > 0) {
                // Failures are pushCount minus successes, so skipped logs count as failures: with
                // 5 selected, 3 matched and 2 succeeded, the message shows 2 successes and 3
                // failures.
                ViewUtil.showMessage(this, "推送ERP", null, pushSuccessCount, pushCount - pushSuccessCount);
                // Only the filled prefix of the array is saved, and it includes bills whose push
                // failed.
                SaveServiceHelper.save(Arrays.copyOf(array, i));
            } else {
                this.getView().showTipNotification("提交erp失败");
            }
            this.getView().invokeOperation("refresh");
        }

    }
}
