package kd.imc.bds.common.recognition;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 影像识别服务
 */
public class RecognitionService {
    /**
     * 刷新影像单据的张数：image_count 为其未删除文件的页数之和（页数未知的文件按一张计）
     */
    public static void updateImageCount(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "image_count");
        if (bill == null) {
            return;
        }
        int count = 0;
        for (DynamicObject file : QueryServiceHelper.query("bds_file", "pagenum",
                new QFilter[]{new QFilter("billid", "=", billId), new QFilter("delete_status", "=", "0")})) {
            count += Math.max(1, file.getInt("pagenum"));
        }
        bill.set("image_count", count);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
