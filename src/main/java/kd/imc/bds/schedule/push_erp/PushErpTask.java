/*
 * Pushes the status of bills that failed to reach ERP back to the image platform again, as a
 * scheduled task. execute takes a distributed lock, builds a filter from configuration and loads
 * up to 10000 bds_bill records. It then hands each record to doTask, which calls
 * ImagePlatformHelper, writes an operation log and saves the new status. Each attempt raises
 * push_num, so a bill is retried only until it reaches the configured limit.
 */
package kd.imc.bds.schedule.push_erp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class PushErpTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PushErpTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("重新提交ERP定时任务执行开始... ");
        // The lock is released by try-with-resources. When tryLock returns false the run does
        // nothing.
        try (DLock lock = DLock.create("BdsPushErpTask", "PushErpTask")){
            if(lock.tryLock()){
                int size = ImcConfigUtil.getSizeFromConfig(5,"bds_config",
                        "push_erp_max_num");
                QFilter statusFilter = new QFilter("image_status", "in",
                        new String[] {BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus(),
                                BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus()});
                // doTask raises push_num by one per attempt. Once a bill reaches the configured
                // size, this filter excludes it from later runs.
                statusFilter.and("push_num","<",size);//提取数超过配置值的不做处理，避免频繁推送
                //配置前几天开始扫描
                String beforeDay = ImcConfigUtil.getValue("bds_config",
                        "push_erp_before_day");
                if(StringUtils.isNotEmpty(beforeDay)){
                    // The cast makes the multiplication run in long. For example, "3" gives
                    // 259,200,000 ms, and the scan then starts at the day start of the date three
                    // days back. A non-numeric value makes parseInt throw, which the catch below
                    // logs, and the run ends.
                    long beforeMillis = (long)Integer.parseInt(beforeDay)*24*60*60*1000;
                    Date start = DateUtils.getDayStart(new Date(System.currentTimeMillis() - beforeMillis));
                    statusFilter.and(new QFilter("modifytime",">=",start));
                }
                //一次提交最大均1W单
                DynamicObject[] bills = BusinessDataServiceHelper.load("bds_bill",
                        "id,image_status,modifytime,push_num,image_no",
                        statusFilter.toArray(), null, 10000);

                if(ObjectUtils.isEmpty(bills)){
                    LOGGER.info("本次没有可重新提交ERP的单据");
                    return;
                }

                // Any exception from one bill, including from its save, leaves the loop, so the
                // remaining bills wait for a later run.
                for(DynamicObject bill : bills){
                    doTask(bill);
                }
            }
        } catch (Exception e) {
            // Failures are only logged and not rethrown.
            LOGGER.error("重新提交ERP定时任务执行失败",e);
        }
    }

    private void doTask(DynamicObject bill){
        Map<String, Object> param = new HashMap<String, Object>(1);
        param.put("imageNo", bill.getString("image_no"));
        String prevImageStatus= bill.getString("image_status");
        LOGGER.info("PushErpTask doTask pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
        String pushResult = ImagePlatformHelper.pushStatusToImagePlatform(param, prevImageStatus);
        BillLogService service = new BillLogService();
        service.insertOprateLog(
                bill.getLong("id"),
                "push_erp_auto",
                pushResult,
                prevImageStatus);
        // The platform's answer replaces the status whatever it is. If it is still one of the two
        // failure statuses, the bill is selected again next run while push_num stays below the
        // limit.
        bill.set("image_status",pushResult);
        int pushNum = bill.getInt("push_num");
        pushNum++;
        bill.set("push_num",pushNum);
        // Refreshing modifytime keeps a retried bill inside the before-day scan window.
        bill.set("modifytime",new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
