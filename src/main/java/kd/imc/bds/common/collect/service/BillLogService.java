package kd.imc.bds.common.collect.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.BillLog;

/**
 * 影像单据状态日志服务（bds_bill_log）
 */
public class BillLogService {
    /**
     * Writes the logs in one save, by the current user.
     */
    public void insertLongBatch(List<BillLog> logs) {
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (BillLog log : logs) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bds_bill_log");
            row.set("billid", log.getBillId());
            row.set("prev_status", log.getPrevStatus());
            row.set("current_status", log.getCurrentStatus());
            row.set("operate_type", log.getOperateType());
            row.set("creater", RequestContext.get().getCurrUserId());
            row.set("createtime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Logs the operation on the bill, from the previous status to the bill's current one.
     */
    public void insertOprateLog(DynamicObject bill, String operateType, String prevStatus) {
        insertOprateLog(bill.getLong("id"), operateType, bill.getString("image_status"), prevStatus);
    }

    /**
     * Logs the operation on the bill, from the previous status to the current one.
     */
    public void insertOprateLog(long billId, String operateType, String currentStatus, String prevStatus) {
        BillLog log = new BillLog();
        log.setBillId(billId);
        log.setOperateType(operateType);
        log.setCurrentStatus(currentStatus);
        log.setPrevStatus(prevStatus);
        insertLongBatch(Collections.singletonList(log));
    }
}
