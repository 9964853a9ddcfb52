/*
 * Fills default values into imported receive box rows before the standard batch save: resource 2
 * and receive_box_status 3 when the row lacks those keys.
 */
package kd.imc.bds.formplugin.box;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class BoxImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData data: rowdatas){
            JSONObject boxInfoGroup = data.getData();
           //资源类型
            if(!boxInfoGroup.containsKey("resource")){
                boxInfoGroup.put("resource", "2");
            }

            //默认收单盒状态
            if(!boxInfoGroup.containsKey("receive_box_status")){
                boxInfoGroup.put("receive_box_status", "3");
            }
        }
        return super.save(rowdatas, logger);
    }
}
