package kd.imc.bds.common.service.expense;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.expense.ImageSyncService;

/**
 * 影像单据人工同步：按ERP最近一次推送（bds_erppush_log）同步单据信息
 */
public class ManualSyncService {
    private static final Log LOGGER = LogFactory.getLog(ManualSyncService.class);

    /**
     * Syncs the bill (image_no, expense_id) from the newest ERP push of its image number; 1 when synced,
     * 0 when the ERP pushed nothing for it. With skipSynced a bill that already has its ERP bill id
     * counts as synced.
     */
    public int syncExpense(DynamicObject bill, boolean skipSynced) {
        if (skipSynced && StringUtils.isNotEmpty(bill.getString("expense_id"))) {
            return 1;
        }
        DynamicObjectCollection pushes = QueryServiceHelper.query("bds_erppush_log", "image_no,content_tag,createtime",
                new QFilter[]{new QFilter("image_no", "=", bill.getString("image_no"))}, "createtime desc", 1);
        if (pushes.isEmpty()) {
            return 0;
        }
        new ImageSyncService().sync(JSONObject.parseObject(pushes.get(0).getString("content_tag")));
        return 1;
    }

    /**
     * Syncs a bill not yet synced (the one given, else the one of the image number), ignoring failures.
     */
    public void trySyncExpense(DynamicObject bill, String imageNo) {
        try {
            DynamicObject target = bill != null ? bill : QueryServiceHelper.queryOne("bds_bill", "image_no,expense_id",
                    new QFilter[]{new QFilter("image_no", "=", imageNo)});
            if (target != null) {
                syncExpense(target, true);
            }
        } catch (Exception e) {
            LOGGER.warn("同步影像单据{}失败：{}", imageNo, e.getMessage());
        }
    }
}
