package kd.imc.bds.common.expense;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 同步ERP推送的单据信息到影像单据
 */
public class ImageSyncService {
    /**
     * Applies an ERP push (fscanBillNo, fbillId, billNo, resource) to the image bill of that number: its
     * ERP bill id, bill number and callback resources.
     */
    public void sync(JSONObject content) {
        String imageNo = content.getString("fscanBillNo");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,expense_id,billno,call_back_resource,modifytime",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("影像单据%1$s不存在", "ImageSyncService_1", "imc-bds-formplugin", imageNo));
        }
        bill.set("expense_id", content.getString("fbillId"));
        if (StringUtils.isNotEmpty(content.getString("billNo"))) {
            bill.set("billno", content.getString("billNo"));
        }
        bill.set("call_back_resource", ImagePushService.getCallBackResource(bill.getString("call_back_resource"), content.getString("resource")));
        bill.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Takes an ERP push: keeps it in the push log (bds_erppush_log: image_no, bdsbillid the ERP bill id,
     * content_tag the push, createtime; to be synced again later) and applies it to the image bill (sync).
     */
    public void syncImage4Aws(JSONObject content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bds_erppush_log");
        log.set("image_no", content.getString("fscanBillNo"));
        log.set("bdsbillid", content.getString("fbillId"));
        log.set("content_tag", content.toJSONString());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        sync(content);
    }

    /**
     * syncImage4Aws on a pool thread; a failure is logged.
     */
    public void syncImage4AwsThread(JSONObject content) {
        ThreadPools.executeOnceIncludeRequestContext("ImageSyncService", () -> syncImage4Aws(content));
    }
}
