package kd.imc.bds.common.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;

/**
 * 影像平台状态回传：单据处理完成后把单据当前的影像状态回传给ERP影像平台
 */
public class NotifyService {
    /**
     * After an added-scan request was handled: passes each bill's current image status back to the
     * image platform.
     */
    public static void notifyWhenAddComplete(List<Long> billIds) {
        if (billIds.isEmpty()) {
            return;
        }
        for (DynamicObject bill : QueryServiceHelper.query("bds_bill", "id,image_no", new QFilter[]{new QFilter("id", "in", billIds)})) {
            ImagePlatformHelper.postBillStatus("/pushStatus", bill.getString("image_no"), null);
        }
    }

    /**
     * After the open API submitted the bills' images: passes each bill's current image status back, as
     * notifyWhenAddComplete does.
     */
    public static void notifyWhenOpenSubmitErp(List<Long> billIds) {
        notifyWhenAddComplete(billIds);
    }
}
