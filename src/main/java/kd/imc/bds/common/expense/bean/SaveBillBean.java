/*
 * Pairs a saved image bill object with a flag telling whether the save created it; both are fixed
 * at construction.
 */
package kd.imc.bds.common.expense.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保存的影像单据及是否新建
 */
public class SaveBillBean {
    private final DynamicObject billObj;
    private final boolean newBill;

    public SaveBillBean(DynamicObject billObj, boolean newBill) {
        this.billObj = billObj;
        this.newBill = newBill;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public boolean isNewBill() {
        return newBill;
    }
}
