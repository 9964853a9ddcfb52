package kd.imc.bds.common.expense;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.expense.bean.SaveBillBean;

/**
 * 报销单影像归档入库
 */
public class ImageSaveService {
    /**
     * Saves the expense's bill and attachments into the image system.
     */
    public void saveThread(ExpenseBean expense) {
        JSONObject param = new JSONObject();
        param.put("expenseId", expense.getBillId());
        param.put("expenseNum", expense.getBillNo());
        param.put("imageNo", expense.getImageNo());
        param.put("attachList", expense.getAttachList());
        ImagePushService pushService = new ImagePushService();
        SaveBillBean saved = pushService.saveBill(param);
        if (saved != null) {
            pushService.saveBillFile(saved.getBillObj(), param, saved.isNewBill());
        }
    }

    /**
     * Keeps the save request in the save log (bds_expense_file), from which it can be saved again.
     */
    public void saveLog(JSONObject param) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bds_expense_file");
        log.set("billid", param.getString("billId"));
        log.set("billno", param.getString("billNo"));
        log.set("imageno", param.getString("imageNo"));
        log.set("json_tag", param.toJSONString());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Saves the expense bill of param's billId again from its newest save log; a failure result when it
     * was never saved.
     */
    public JSONObject reSaveImage(JSONObject param) {
        DynamicObjectCollection logs = QueryServiceHelper.query("bds_expense_file", "json_tag,createtime",
                new QFilter[]{new QFilter("billid", "=", param.getString("billId"))}, "createtime desc", 1);
        if (logs.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "单据" + param.getString("billId") + "没有保存过影像");
        }
        saveThread(ExpenseBean.getInstance(JSONObject.parseObject(logs.get(0).getString("json_tag"))));
        return ResultContant.createSuccessJSONObject();
    }
}
