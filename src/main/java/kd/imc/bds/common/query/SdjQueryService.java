/*
 * Answers a box query by listing, for each box number given, the received bills stored in it. A
 * single query fetches every row whose receive_box_no contains any of the numbers as a substring.
 * Each box is then checked exactly against the row's split list, so a row that lists several boxes
 * appears under each of them.
 */
package kd.imc.bds.common.query;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.utils.CommonUtils;

/**
 * 收单机（电子档家）查询：文件盒收单信息
 */
public class SdjQueryService {
    /**
     * The bills received into each box (bds_receive_bill, whose receive_box_no may list several boxes):
     * [{boxNo, bills [{imageNo, archiveTime, tempStoreCase}]}], in the order of the box numbers.
     */
    public static JSONArray queryBoxBill(List<String> boxNos) {
        // Stays null for an empty list, which skips the query and yields an empty array.
        QFilter filter = null;
        for (String boxNo : boxNos) {
            QFilter like = new QFilter("receive_box_no", "like", "%" + boxNo + "%");
            filter = filter == null ? like : filter.or(like);
        }
        DynamicObjectCollection rows = filter == null ? new DynamicObjectCollection() : QueryServiceHelper.query("bds_receive_bill",
                "image_no,receive_box_no,archive_time,temp_store_case", new QFilter[]{filter});
        JSONArray result = new JSONArray();
        for (String boxNo : boxNos) {
            JSONArray bills = new JSONArray();
            for (DynamicObject row : rows) {
                // The like filter also catches numbers that merely contain this one, e.g. box 12
                // matches a row listing 123; checking against the row's split list drops those.
                if (CommonUtils.getMultiValues(row.getString("receive_box_no")).contains(boxNo)) {
                    JSONObject bill = new JSONObject();
                    bill.put("imageNo", row.getString("image_no"));
                    bill.put("archiveTime", row.getDate("archive_time"));
                    bill.put("tempStoreCase", row.getString("temp_store_case"));
                    bills.add(bill);
                }
            }
            JSONObject box = new JSONObject();
            box.put("boxNo", boxNo);
            box.put("bills", bills);
            result.add(box);
        }
        return result;
    }
}
