/*
 * Carries an expense image save request between JSON and the save services. getInstance fills it
 * from JSON by property name, as reSaveImage does with the json_tag kept by saveLog, whose billId,
 * billNo and imageNo keys match these properties. saveThread then reads billId, billNo, imageNo
 * and attachList.
 */
package kd.imc.bds.common.expense.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 报销单影像保存请求：报销单 id（billId）、单据编号、影像编号和附件（filePath、fileName）；needAttach、needCover 为 "1"
 * 时要求附件、封面（coverBase64 或 coverPath）
 */
public class ExpenseBean {
    private String billId;
    private String billNo;
    private String imageNo;
    /**
     * Starts as an empty array, so a request built from JSON without attachList still gives
     * saveBillFile a list rather than null.
     */
    private JSONArray attachList = new JSONArray();
    private String needAttach;
    private String needCover;
    private String coverBase64;
    private String coverPath;

    /**
     * Binds by property name through fastjson, and keys without a matching property are dropped.
     */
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

    public String getNeedAttach() {
        return needAttach;
    }

    public void setNeedAttach(String needAttach) {
        this.needAttach = needAttach;
    }

    public String getNeedCover() {
        return needCover;
    }

    public void setNeedCover(String needCover) {
        this.needCover = needCover;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
