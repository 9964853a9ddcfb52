/*
 * Removes a bill's image files by its image number: either all of them with the bill cancelled, or
 * only the attachments. Both paths share deleteFiles, which finds the bill, collects its undeleted
 * file ids and hands them to FileCollectService. delete then saves the cancel status and writes an
 * operation log with the old status.
 */
package kd.imc.bds.common.expense;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.enums.BdsBillStatusEnum;

/**
 * 按影像流水号（billImageNo）删除影像：单据的影像文件标记删除
 */
public class ImageDeleteService {
    /**
     * Deletes the images of the bill (marked deleted, with their invoices) and cancels the bill.
     */
    public void delete(JSONObject param) {
        DynamicObject bill = deleteFiles(param, null);
        // Read before the change so the log records the status the bill had.
        String prevStatus = bill.getString("image_status");
        bill.set("image_status", BdsBillStatusEnum.STATUS_CANCEL.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        new BillLogService().insertOprateLog(bill, "delete", prevStatus);
    }

    /**
     * Deletes only the bill's attachments (marked deleted); the bill stays as it is.
     */
    public void deleteAttachMent(JSONObject param) {
        deleteFiles(param, new QFilter("file_type", "=", "attach"));
    }

    /**
     * Throws when no bill has the image number, before any file is touched. delete passes null as
     * fileFilter, while deleteAttachMent passes a file_type filter. The id list may be empty and
     * is still passed on.
     */
    private static DynamicObject deleteFiles(JSONObject param, QFilter fileFilter) {
        String imageNo = param.getString("billImageNo");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,image_status",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("影像单据%1$s不存在", "ImageDeleteService_1", "imc-bds-formplugin", imageNo));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : QueryServiceHelper.query("bds_file", "id", new QFilter[]{new QFilter("billid", "=", bill.getLong("id")),
                new QFilter("delete_status", "=", "0"), fileFilter})) {
            ids.add(file.getLong("id"));
        }
        new FileCollectService(null).supplementDelete(ids, imageNo);
        return bill;
    }
}
