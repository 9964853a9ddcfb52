package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's batch import plug-in: the host parses the file into rows and hands them
 * to save, which stores each row as a new object of the imported entity.
 */
public class BatchImportPlugin {
    private String entityName;

    /**
     * The host's call: imports the rows into the entity through save.
     */
    public ApiResult importData(String entityName, List<ImportBillData> rows, ImportLogger logger) {
        this.entityName = entityName;
        return save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = new DynamicObject(entityName);
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                obj.set(e.getKey(), e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue());
            }
            objects.add(obj);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        JSONObject data = new JSONObject();
        data.put("successCount", objects.size());
        data.put("failCount", logger.getFailCount());
        return ApiResult.success(data);
    }
}
