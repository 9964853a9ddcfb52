/*
 * Imports receive bills in batches and checks each row's receive_box_no against bds_receive_box.
 * Rows whose box is missing are dropped. Each matched box's bind_bill_num rises once per imported
 * row, and rows with no machine_serial_no take the box's serial number.
 */
package kd.imc.bds.formplugin.box;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 接收单据数据导入
 */
public class BillImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(BillImportPlugin.class);


    /**
     * Each row must name an existing receive box. Rows without one are logged as failed and
     * removed before the batch save, so only matched rows reach super.save. The boxes' bound
     * counts are saved once that save has succeeded.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> needRemoveBill = new ArrayList<>(8);
        // Boxes are cached by box number, so several rows for one box update the same object;
        // three rows for a box with bind_bill_num 5 save it as 8.
        Map<String, DynamicObject> boxes = new HashMap<>(8);
        for (ImportBillData data: rowdatas){
            JSONObject billInfo = data.getData();
            // 根据导入的盒号找到收单盒信息
            String boxNo = billInfo.getString("receive_box_no");
            QFilter boxFilter = new QFilter("receive_box_no", "=", boxNo);
            // computeIfAbsent stores nothing when loadSingle returns null, so an unknown box
            // number is queried again for every row that uses it.
            DynamicObject boxInfo = boxes.computeIfAbsent(boxNo, no -> BusinessDataServiceHelper.loadSingle("bds_receive_box",
                    "bind_bill_num, machine_serial_no", boxFilter.toArray()));
            if(boxInfo == null){
                logger.log(data.getDataIndex(),"导入失败，影像系统中找不到盒号" + boxNo);
                logger.fail();
                needRemoveBill.add(data);
                continue;
            }
            //更新盒子信息
            boxInfo.set("bind_bill_num", boxInfo.getInt("bind_bill_num") + 1);

            // A serial number given in the row is kept; only an empty one is filled from the box.
            if(StringUtils.isEmpty(billInfo.getString("machine_serial_no"))){
                billInfo.put("machine_serial_no", boxInfo.getString("machine_serial_no"));
            }

        }
        if(!needRemoveBill.isEmpty()){
            rowdatas.removeAll(needRemoveBill);
        }
        ApiResult result = super.save(rowdatas, logger);
        // If the batch save fails, the incremented counts are never saved, so box totals only rise
        // when the bills were saved.
        if (result.getSuccess()) {
            SaveServiceHelper.save(boxes.values().toArray(new DynamicObject[0]));
        }
        return result;
    }

}
