package kd.imc.bds.common.expense.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 报销单影像保存请求：报销单 id（billId）、单据编号、影像编号和附件（filePath、fileName）
 */
public class ExpenseBean {
    private String billId;
    private String billNo;
    private String imageNo;
    private JSONArray attachList = new JSONArray();

    public static ExpenseBean getInstance(JSONObject json) {
        return json.toJavaObject(ExpenseBean.class);
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public JSONArray getAttachList() {
        return attachList;
    }

    public void setAttachList(JSONArray attachList) {
        this.attachList = attachList;
    }
}
