/*
 * Holds one status-log entry: BillLogService.insertOprateLog fills it, and insertLongBatch copies
 * its four values into a bds_bill_log row, adding the creator and the time itself.
 */
package kd.imc.bds.common.collect.model;

/**
 * 影像单据状态日志（bds_bill_log）：单据、变更前后的影像状态与操作类型
 */
public class BillLog {
    /**
     * A primitive, so an entry whose id was never set is saved with bill id 0.
     */
    private long billId;
    private String currentStatus;
    private String prevStatus;
    private String operateType;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getPrevStatus() {
        return prevStatus;
    }

    public void setPrevStatus(String prevStatus) {
        this.prevStatus = prevStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
