package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSONObject;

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
}
