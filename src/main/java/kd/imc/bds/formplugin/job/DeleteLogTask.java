/*
 * Runs as a scheduled job that purges old log records according to every bds_log_delete_job
 * configuration row, under a distributed lock. For each enabled row with a positive hold time it
 * builds a filter on that row's creation-time column, set to now minus the hold days. It then adds
 * one extra condition per child entry row, with each value typed by convertString. deleteBatch
 * then removes the matching records in id-ordered batches, re-reading the stop and batch-size
 * switches in bds_config each round. Any exception is caught only at the outermost level, so it
 * ends the rest of that run.
 */
package kd.imc.bds.formplugin.job;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.schedule.push_erp.PushErpTask;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 日志删除定时任务
 **/
public class DeleteLogTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PushErpTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // Only one node may purge at a time: if tryLock fails, the run returns at once without
            // waiting, and try-with-resources releases the lock afterwards.
            try (DLock lock = DLock.create("BdsDeleteLogTask", "DeleteLog")) {
                if (!lock.tryLock()) {
                    return;
                }
                LOGGER.info("日志删除定时任务开始");
                String selectFields = "id,log_hold_time,enable,log_name,create_time_code,log_code,bds_log_delete_job_f";
                DynamicObject[] needDeleteTables = BusinessDataServiceHelper.load("bds_log_delete_job", selectFields, new QFilter[]{});

                //循环删除每一张表的
                for (DynamicObject needDeleteTable : needDeleteTables) {
                    // The enable flag is compared as the string "1"; any other value skips the row
                    // silently.
                    if (needDeleteTable.getString("enable").equals("1")) {
                        String tableCode = needDeleteTable.getString("log_code");
                        LOGGER.info("开始删除日志{}",tableCode);
                        String holdTime = needDeleteTable.getString("log_hold_time");
                        String createTimeCode = needDeleteTable.getString("create_time_code");

                        int holdDays = 0;
                        // holdDays is assigned inside the condition and parsed only when the text
                        // is non-empty. Zero or negative values fall to the else branch, so
                        // nothing is deleted. For example, "30" gives an endTime 30 days before
                        // now, and records created at or before it match.
                        if (!StringUtils.isEmpty(holdTime) && (holdDays = Integer.parseInt(holdTime)) > 0) {
                            Date endTime = DateUtils.addDay(new Date(), -holdDays);
                            QFilter timeFilter = new QFilter(createTimeCode, "<=", endTime);

                            //第一步，根据id加载单据，然后找到子单据
                            Object id = needDeleteTable.get("id");
                            // Reloads the configuration row by id to read its child entry
                            // collection, where each child row may add one more condition to
                            // timeFilter.
                            DynamicObject deleteTable = BusinessDataServiceHelper.loadSingle(id, "bds_log_delete_job");
                            DynamicObjectCollection customsConfigs = deleteTable.getDynamicObjectCollection("bds_log_delete_job_f");

                            //第二步组装查询的过滤条件
                            if (CollUtils.isNotEmpty(customsConfigs)) {
                                //循环添加查询条件
                                for (DynamicObject customsConfig : customsConfigs) {
                                    String fieldCode = customsConfig.getString("field_code");
                                    String compareCode = customsConfig.getString("compare_code");
                                    String fieldType = customsConfig.getString("field_type");
                                    String fieldValue = customsConfig.getString("field_value");
                                    String concatType = customsConfig.getString("concat_type");
                                    Date datetime = customsConfig.getDate("datetime");

                                    // A child row is ignored unless it names both a field and an
                                    // operator and supplies either a text value or a date.
                                    if (StringUtils.isNotEmpty(fieldCode) && StringUtils.isNotEmpty(compareCode)
                                            && (StringUtils.isNotEmpty(fieldValue) || datetime != null)) {
                                        Object[] fieldValues = convertString(fieldValue, fieldType, datetime);
                                        // Only "in" receives the whole converted array; other
                                        // operators use its first element. For example, value
                                        // "1,2,3" with type "1" becomes "in" [1L, 2L, 3L].
                                        if (compareCode.equals("in")) {
                                            //如果是and
                                            if (concatType.equals("1")) {
                                                timeFilter.and(fieldCode, compareCode, fieldValues);
                                            } else {
                                                timeFilter.or(fieldCode, compareCode, fieldValues);
                                            }
                                        } else {
                                            if (concatType.equals("1")) {
                                                timeFilter.and(fieldCode, compareCode, fieldValues[0]);
                                            } else {
                                                timeFilter.or(fieldCode, compareCode, fieldValues[0]);
                                            }
                                        }
                                    }
                                }
                            }

                            int deleteCount = deleteBatch(tableCode, timeFilter);
                            LOGGER.info("删除日志成功：{}，删除{}条数据",tableCode,deleteCount);
                        } else {
                            LOGGER.info("不允许删除，日期有误：{}",tableCode,holdTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logging here covers lock, load, parse and delete failures alike, and the tables not
            // yet processed wait for the next run.
            LOGGER.error(e);
        }
    }

    /**
     * Queries up to batchSize ids ordered by id, deletes them by an id "in" filter and adds
     * DeleteServiceHelper's count to the total. The loop repeats while a full batch came back and
     * returns the total deleted.
     */
    private int deleteBatch(String entityName, QFilter filter) {
        int totalDeleted = 0, batchSize = 200;
        DynamicObjectCollection rows;
        do {
            // The stop switch is read again before every batch, so setting cut_down_delete_task to
            // "1" halts the purge between batches and returns the count deleted so far.
            if ("1".equals(ImcConfigUtil.getValue("bds_config", "cut_down_delete_task"))) {
                LOGGER.info("日志删除任务被手动终止，表：{}，已删除{}条",entityName,totalDeleted);
                return totalDeleted;
            }
            // The batch size is also read each round: it starts at 200, and an empty setting keeps
            // the previous value.
            String size = ImcConfigUtil.getValue("bds_config", "cut_down_delete_size");
            if (StringUtils.isNotEmpty(size)){
                batchSize = Integer.parseInt(size);
            }
            rows = QueryServiceHelper.query(entityName, "id",
                    filter.toArray(), "id", batchSize);
            if (rows == null || rows.isEmpty()) return totalDeleted;

            Object[] ids = rows.stream().map(r -> r.get("id")).toArray();
            QFilter idFilter = new QFilter("id", "in", ids);
            int count = DeleteServiceHelper.delete(entityName, idFilter.toArray());
            totalDeleted += count;
            LOGGER.info("分批删1{}，本批{}条，累计{}条", entityName, count, totalDeleted);
        } while (rows.size() >= batchSize);
        return totalDeleted;
    }

    /**
     * Turns a configured value into filter operands by type code: "3" returns the date alone
     * (input is not read), "0" returns the comma-split strings, "1" parses longs and any other
     * code parses doubles.
     */
    public static Object[] convertString(String input, String toLong, Date datetime) {
        //日期类型
        if (toLong.equals("3")) {
            return new Object[]{datetime};
        }

        // The split does no trimming, so "1, 2" in long mode fails on " 2".
        String[] splitInput = input.split(",");

        //字符串类型
        if (toLong.equals("0")) {
            return splitInput;
        }

        Number[] output = new Number[splitInput.length];

        try {
            for (int i = 0; i < splitInput.length; i++) {
                // 解析为长整型
                if ("1".equals(toLong)) {
                    output[i] = Long.parseLong(splitInput[i]);
                }
                // 解析为浮点型
                else {
                    output[i] = Double.parseDouble(splitInput[i]);
                }
            }
        } catch (NumberFormatException e) {
            // The rethrown exception carries the whole input and propagates to execute's catch,
            // which stops the remaining tables.
            throw new NumberFormatException("无法将 '" + input + "' 转换");
        }

        return output;
    }
}
