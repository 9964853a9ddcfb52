package kd.imc.bds.common.open.utils;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.utils.CommonUtils;

/**
 * 开放接口操作日志（bds_api_operate_log）：收到请求时记一条，执行完在同一条上记结果
 */
public class APIOperateLogUtils {
    private static final String ENTITY = "bds_api_operate_log";
    private static final String LOG_ID = "apiOperateLogId";

    /**
     * Records the request (its text, the bill id, the operation and the image number) and notes the log's
     * id in the request, where recordOperateLogResult finds it.
     */
    public static void recordOperateLog(JSONObject request, String billId, String operateType, String imageNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("request", request.toJSONString());
        log.set("billid", CommonUtils.isNumeric(billId) ? Long.parseLong(billId) : 0L);
        log.set("operate_type", operateType);
        log.set("image_no", imageNo);
        log.set("creater", RequestContext.get().getCurrUserId());
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        request.put(LOG_ID, log.getLong("id"));
    }

    /**
     * Writes the run's begin and end time and its result on the log recorded for the same request; nothing
     * when none was recorded.
     */
    public static void recordOperateLogResult(JSONObject request, Date beginTime, Date endTime, String result) {
        Object logId = request.remove(LOG_ID);
        DynamicObject log = logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        if (log == null) {
            return;
        }
        log.set("begin_time", beginTime);
        log.set("end_time", endTime);
        log.set("result", result);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
