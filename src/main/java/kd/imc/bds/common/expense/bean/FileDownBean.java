/*
 * Carries one bill id whose images wait for download; fastjson deserializes it through the
 * annotated constructor from the billId field.
 */
package kd.imc.bds.common.expense.bean;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 待下载影像的单据
 */
public class FileDownBean {
    private final Long billId;

    @JSONCreator
    public FileDownBean(@JSONField(name = "billId") Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
