package kd.imc.bds.common.expense.bean;

/**
 * 待下载影像的单据
 */
public class FileDownBean {
    private final Long billId;

    public FileDownBean(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
