/*
 * Handles the open-service operation "bindBillBox", which records where a scanned image's paper
 * bill is kept: at a position inside a machine, in one or more receiving boxes, or both.
 * doBusiness checks the scan number, the token's machine code, and that a box number or position
 * is present. It then looks up any bds_receive_bill with that image number. With only a position
 * it updates or creates that record. With box numbers it rejects an image already boxed, adds one
 * to each listed box's bind_bill_num, and saves the boxes and then the bill. getReceiveBillInfo
 * supplies the record and copies image details from the bds_bill with the same image number.
 */
package kd.imc.bds.formplugin.sdj.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

public class BindBoxOperateService extends AbstractOperateService {
    @Override
    public ApiResult doBusiness(JSONObject params) {
        String imageNo = params.getString("scanBillNo");
        if (StringUtils.isEmpty(imageNo)){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
        }
        JSONObject tokenDetail = params.getJSONObject("tokenDetail");
        if (tokenDetail == null){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "token信息为空");
        }
        // The machine code comes from the token details, not from the request's own fields.
        String machineNo = tokenDetail.getString("machineCode");
        if (StringUtils.isEmpty(machineNo)){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "机器码为空");
        }
        String boxNo = params.getString("boxNo");
        String tempStoreCase = params.getString("tempStoreCase");
        // At least one of the two is required, and both may be sent together.
        if (StringUtils.isEmpty(boxNo) && StringUtils.isEmpty(tempStoreCase)){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "请传入绑定的收单盒号或收单机设备内位置");
        }
        QFilter imageNoFilter = new QFilter("image_no", QCP.equals, imageNo);
        // A plain query for id and box number only. It returns null when no receive bill exists
        // for the image.
        DynamicObject bindedBill = QueryServiceHelper.queryOne("bds_receive_bill",
                "id, receive_box_no", imageNoFilter.toArray());
        // The position-only path skips the duplicate-box check. An image already in a box can have
        // its position and machine updated, while its box number stays as it was.
        if (StringUtils.isEmpty(boxNo)){
            DynamicObject receiveBillInfo = getReceiveBillInfo(bindedBill, imageNo);
            receiveBillInfo.set("temp_store_case", tempStoreCase);
            receiveBillInfo.set("machine_serial_no", machineNo);
            SaveServiceHelper.save(new DynamicObject[]{receiveBillInfo});
            return OpenServiceConstant.successResult();
        }
        // Any non-empty box number blocks rebinding. The stored value is the raw request string,
        // such as "B1;B2".
        if (bindedBill != null && StringUtils.isNotEmpty(bindedBill.getString("receive_box_no"))){
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(),
                    "该影像已绑定盒号" + bindedBill.getString("receive_box_no") + ",请勿重复绑定");
        }

        DynamicObject receiveBillInfo = getReceiveBillInfo(bindedBill, imageNo);
        receiveBillInfo.set("image_no", imageNo);
        // The unsplit box string is stored on the bill, even though each box is counted separately
        // below.
        receiveBillInfo.set("receive_box_no", boxNo);
        receiveBillInfo.set("archive_time", params.getDate("archiveTime"));
        receiveBillInfo.set("machine_serial_no", machineNo);
        receiveBillInfo.set("temp_store_case", tempStoreCase);
        List<String> boxNos = splitBoxNos(boxNo);
        List<DynamicObject> boxes = new ArrayList<>(boxNos.size());
        for (String singleBoxNo : boxNos) {
            QFilter boxNoFilter = new QFilter("receive_box_no", QCP.equals, singleBoxNo);
            DynamicObject receiveBoxObj = BusinessDataServiceHelper.loadSingle("bds_receive_box",
                    "bind_bill_num", boxNoFilter.toArray());
            if (receiveBoxObj == null){
                return OpenServiceConstant.failResult(ErrorType.STATUS_ERROR.getCode(),
                        "请先同步盒号为" + singleBoxNo + "的收单盒");
            }
            // Counts one more bill in the box, for example 4 becomes 5. Duplicates were removed by
            // splitBoxNos, so "B1;B1" counts B1 only once.
            receiveBoxObj.set("bind_bill_num", receiveBoxObj.getInt("bind_bill_num") + 1);
            boxes.add(receiveBoxObj);
        }
        // The boxes and the receive bill are saved only after every listed box was found and counted.
        SaveServiceHelper.save(boxes.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{receiveBillInfo});
        return OpenServiceConstant.successResult();
    }

    private DynamicObject getReceiveBillInfo(DynamicObject bindedBill, String imageNo){
        DynamicObject receiveBillInfo;
        // An id of 0 is treated the same as no bill, so a new record is created with its creation
        // stamp and image number.
        if (bindedBill == null || bindedBill.getLong("id") == 0L){
            receiveBillInfo = BusinessDataServiceHelper.newDynamicObject("bds_receive_bill");
            receiveBillInfo.set("createdate", new Date());
            receiveBillInfo.set("creater", RequestContext.get().getUserId());
            receiveBillInfo.set("image_no", imageNo);
        }else {
            // Loads the full entity by id, because the queried row only holds id and
            // receive_box_no and cannot be saved as a bill.
            receiveBillInfo = BusinessDataServiceHelper.loadSingle(
                    bindedBill.getLong("id"),
                    EntityMetadataCache.getDataEntityType("bds_receive_bill")
            );
        }
        receiveBillInfo.set("modifydate", new Date());
        receiveBillInfo.set("modifier", RequestContext.get().getUserId());

        QFilter imageNoFilter = new QFilter("image_no", QCP.equals, imageNo);
        DynamicObject imageBillInfo = QueryServiceHelper.queryOne("bds_bill",
                "image_status,scan_time,org,bill_type", imageNoFilter.toArray());
        // With no matching bds_bill, the status, receive time, org and bill type keep their
        // current values, which stay unset on a new record.
        if (imageBillInfo != null){
            receiveBillInfo.set("image_status", imageBillInfo.getString("image_status"));
            receiveBillInfo.set("receive_time", imageBillInfo.getDate("scan_time"));
            receiveBillInfo.set("org", imageBillInfo.get("org"));
            receiveBillInfo.set("bill_type", imageBillInfo.get("bill_type"));
        }
        return receiveBillInfo;
    }

    @Override
    public String getOperateType() {
        return "bindBillBox";
    }

    // 匹配 "；" 或 ";"，排除空段和重复盒号
    private List<String> splitBoxNos(String boxNo) {
        // The first occurrence order is kept after trimming, so "B1； B2;;B1" gives ["B1", "B2"].
        return Arrays.stream(boxNo.split("[;；]"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());
    }
}
