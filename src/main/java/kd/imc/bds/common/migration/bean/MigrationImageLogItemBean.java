/*
 * Carries one migration log item between its row and a download. get reads only the key fields
 * (primary key, scan bill number, org number and state), and the download task fills the result
 * fields through setters. writeTo then copies the state and results back into a row. writeTo
 * writes neither the id nor the scan bill and org numbers, so the row keeps its own values for
 * those.
 */
package kd.imc.bds.common.migration.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 迁移日志明细（bds_file_mig_log_item）：一张待下载的扫描单据及其下载结果。
 * scanBillType: "0" 待下载，"1" 下载成功，"2" 下载失败。
 */
public class MigrationImageLogItemBean {
    private Object id;
    private String scanBillNo;
    private String orgNo;
    private String scanBillType;
    /**
     * The result fields start at zero or null, and writeTo copies them as they stand, so an item
     * that was never run writes zero counts and a null down date.
     */
    private int downFileCount;
    /**
     * Stays 0 when a download fails before the image bill is saved, because run only sets it after
     * all files are handled.
     */
    private long bdsBillId;
    /**
     * Elapsed milliseconds of the last run as measured by DownFileDKWSTask.run, failed runs
     * included.
     */
    private long timeCount;
    private int downAmount;
    private String errorMsg;
    private Date executeDate;

    public static MigrationImageLogItemBean get(DynamicObject row) {
        MigrationImageLogItemBean bean = new MigrationImageLogItemBean();
        bean.id = row.getPkValue();
        bean.scanBillNo = row.getString("scan_bill_no");
        bean.orgNo = row.getString("org_no");
        bean.scanBillType = row.getString("scan_bill_type");
        return bean;
    }

    /**
     * Writes the download result into the log item row.
     */
    public void writeTo(DynamicObject row) {
        row.set("scan_bill_type", scanBillType);
        row.set("down_file_count", downFileCount);
        row.set("bdsbillid", bdsBillId);
        row.set("time_count", timeCount);
        row.set("down_amount", downAmount);
        // Cuts a longer message to its first 255 characters: a 300-character exception message
        // keeps characters 0 to 254, while null and shorter messages pass unchanged.
        row.set("error_msg", errorMsg == null || errorMsg.length() <= 255 ? errorMsg : errorMsg.substring(0, 255));
        row.set("down_date", executeDate);
    }

    public Object getId() {
        return id;
    }

    public String getScanBillNo() {
        return scanBillNo;
    }

    public void setScanBillNo(String scanBillNo) {
        this.scanBillNo = scanBillNo;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public String getScanBillType() {
        return scanBillType;
    }

    public void setScanBillType(String scanBillType) {
        this.scanBillType = scanBillType;
    }

    public int getDownFileCount() {
        return downFileCount;
    }

    public void setDownFileCount(int downFileCount) {
        this.downFileCount = downFileCount;
    }

    public long getBdsBillId() {
        return bdsBillId;
    }

    public void setBdsBillId(long bdsBillId) {
        this.bdsBillId = bdsBillId;
    }

    public long getTimeCount() {
        return timeCount;
    }

    public void setTimeCount(long timeCount) {
        this.timeCount = timeCount;
    }

    public int getDownAmount() {
        return downAmount;
    }

    public void setDownAmount(int downAmount) {
        this.downAmount = downAmount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }
}
