package kd.imc.bds.common.expense;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.bean.SaveBillBean;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;

/**
 * 报销单影像接收：保存影像单据（bds_bill）及其附件（bds_file），并向ERP推送状态
 */
public class ImagePushService {
    /**
     * Saves the bill of the expense (expenseId, expenseNum, imageNo, resource): the bill with that expense
     * id, else a new one waiting for receipt under imageNo (the expense number when none). Null without
     * an expenseId.
     */
    public SaveBillBean saveBill(JSONObject param) {
        String expenseId = param.getString("expenseId");
        if (StringUtils.isEmpty(expenseId)) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,expense_id,billno,call_back_resource,modifytime",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)});
        boolean isNew = bill == null;
        if (isNew) {
            bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            String imageNo = param.getString("imageNo");
            bill.set("image_no", StringUtils.isEmpty(imageNo) ? param.getString("expenseNum") : imageNo);
            bill.set("expense_id", expenseId);
            bill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
            bill.set("createtime", new Date());
        }
        bill.set("billno", param.getString("expenseNum"));
        bill.set("call_back_resource", getCallBackResource(bill.getString("call_back_resource"), param.getString("resource")));
        bill.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return new SaveBillBean(bill, isNew);
    }

    /**
     * Adds the param's attachments (attachList: filePath, fileName) to the bill as files; a bill that was
     * not new keeps the files it has and gets only those not yet among them.
     */
    public void saveBillFile(DynamicObject bill, JSONObject param, boolean isNewBill) {
        JSONArray attachList = param.getJSONArray("attachList");
        if (attachList == null) {
            return;
        }
        Set<String> stored = new HashSet<>();
        if (!isNewBill) {
            for (DynamicObject file : QueryServiceHelper.query("bds_file", "file_url",
                    new QFilter[]{new QFilter("billid", "=", bill.getPkValue())})) {
                stored.add(file.getString("file_url"));
            }
        }
        for (int i = 0; i < attachList.size(); i++) {
            JSONObject attach = attachList.getJSONObject(i);
            if (!stored.add(attach.getString("filePath"))) {
                continue;
            }
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_file");
            file.set("billid", bill.getPkValue());
            file.set("billno", bill.getString("image_no"));
            file.set("file_url", attach.getString("filePath"));
            file.set("file_name", attach.getString("fileName"));
            file.set("file_type", "attach");
            file.set("delete_status", "0");
            file.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
    }

    /**
     * Pushes the status of a bill whose images are all ready to the ERP, saving the new status with a log.
     */
    public static void autoPushStatusToErp(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        String prevStatus = bill == null ? null : bill.getString("image_status");
        if (!BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(prevStatus)) {
            return;
        }
        push(bill, "push_erp_auto");
    }

    /**
     * Submits a manually signed bill to the ERP: its status pushed, saved with a log. Gives {} when the ERP
     * took it, else {errorMsg}: the bill is missing or already submitted, images still wait to be signed,
     * or the ERP refused.
     */
    public static JSONObject pushStatusToErpOfManual(Long billId) {
        JSONObject result = new JSONObject();
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        QFilter ofBill = new QFilter("billid", "=", billId);
        if (bill == null) {
            result.put("errorMsg", ResManager.loadKDString("单据不存在", "ImagePushService_0", "imc-bds-formplugin"));
        } else if (BdsBillStatusEnum.isPushErp(bill.getString("image_status"))) {
            result.put("errorMsg", ResManager.loadKDString("单据已提交erp，请勿重复提交", "ImagePushService_1", "imc-bds-formplugin"));
        } else if (QueryServiceHelper.exists("bds_bill_invoice", new QFilter[]{ofBill, new QFilter("match_status", "not in", Arrays.asList("3", "4"))})
                || QueryServiceHelper.exists("bds_bill_file", new QFilter[]{ofBill, new QFilter("file_type", "=", "attach"),
                new QFilter("sign_status", "=", "1")})) {
            result.put("errorMsg", ResManager.loadKDString("单据存在未签收的影像，不能提交erp", "ImagePushService_2", "imc-bds-formplugin"));
        } else if (!BdsBillStatusEnum.isPushErp(push(bill, "push_erp_manual"))) {
            result.put("errorMsg", ResManager.loadKDString("提交erp失败", "ImagePushService_3", "imc-bds-formplugin"));
        }
        return result;
    }

    private static String push(DynamicObject bill, String operateType) {
        String prevStatus = bill.getString("image_status");
        Map<String, Object> param = new HashMap<>(1);
        param.put("imageNo", bill.getString("image_no"));
        String status = ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
        bill.set("image_status", status);
        bill.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        new BillLogService().insertOprateLog(bill.getLong("id"), operateType, status, prevStatus);
        return status;
    }

    /**
     * Takes an expense bill pushed by the invoice application (expenseId, expenseNum, imageNo, resource,
     * attachList): saves its image bill and files and pushes its status to the ERP, as a "save" task of the
     * task log (bds_task_log), done or failed with the reason, so that a failed one can be run again.
     */
    public Map<String, Object> saveExpenseInfo(Map<String, Object> param) {
        JSONObject json = new JSONObject(param);
        return runTask("save", json, () -> {
            SaveBillBean saved = saveBill(json);
            saveBillFile(saved.getBillObj(), json, saved.isNewBill());
            autoPushStatusToErp(saved.getBillObj().getLong("id"));
        });
    }

    /**
     * Takes the deletion of an expense bill (expenseId): its image bill is cancelled, as a "delete" task of
     * the task log.
     */
    public Map<String, Object> deleteExpenseInfo(Map<String, Object> param) {
        JSONObject json = new JSONObject(param);
        return runTask("delete", json, () -> {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_status",
                    new QFilter[]{new QFilter("expense_id", "=", json.getString("expenseId"))});
            if (bill != null) {
                String prevStatus = bill.getString("image_status");
                bill.set("image_status", BdsBillStatusEnum.STATUS_CANCEL.getStatus());
                SaveServiceHelper.save(new DynamicObject[]{bill});
                new BillLogService().insertOprateLog(bill, "cancel", prevStatus);
            }
        });
    }

    private static Map<String, Object> runTask(String tag, JSONObject param, Runnable work) {
        if (StringUtils.isEmpty(param.getString("expenseId"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "expenseId为空");
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bds_task_log");
        task.set("tag", tag);
        task.set("expense_id", param.getLongValue("expenseId"));
        task.set("param_tag", param.toJSONString());
        task.set("deal_num", 1);
        try {
            work.run();
            task.set("deal_status", "3");
            return ResultContant.createSuccessJSONObject();
        } catch (RuntimeException e) {
            task.set("deal_status", "2");
            task.set("fail_message", e.getMessage());
            task.set("last_time", new Date());
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
        } finally {
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }

    /**
     * The comma-separated resources of a bill with the resource added once, e.g. "er" and "ssc" give
     * "er,ssc".
     */
    public static String getCallBackResource(String callBackResource, String resource) {
        if (StringUtils.isEmpty(resource)) {
            return callBackResource;
        }
        if (StringUtils.isEmpty(callBackResource)) {
            return resource;
        }
        return Arrays.asList(callBackResource.split(",")).contains(resource) ? callBackResource : callBackResource + "," + resource;
    }
}
