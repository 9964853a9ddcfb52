/*
 * Removes the link between a scanned bill and a receive box. doBusiness requires scanBillNo and
 * boxNo and deletes the bds_receive_bill rows matching both. It then splits boxNo into single box
 * numbers and decrements the bind count of each box that exists. unbindBox is public and static.
 */
package kd.imc.bds.formplugin.sdj.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

/**
 * 解绑发票盒子
 */
public class UnbindBoxOperateService extends AbstractOperateService {

    @Override
    public ApiResult doBusiness(JSONObject params) {
        String imageNo = params.getString("scanBillNo");
        if (StringUtils.isEmpty(imageNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
        }
        String boxNo = params.getString("boxNo");
        if (StringUtils.isEmpty(boxNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "boxNo");
        }
        // Matches boxNo exactly as given, before any splitting, so a combined value must equal the
        // stored one.
        QFilter imageNoFilter = new QFilter("image_no", "=", imageNo).and("receive_box_no", "=", boxNo);
        boolean existedBindData = QueryServiceHelper.exists("bds_receive_bill", imageNoFilter.toArray());
        if (!existedBindData) {
            return OpenServiceConstant.failResult(ErrorType.IMAGE_NO_EMPTY.getCode(), "没有需要解绑的数据，无需解绑");
        }
        // Rows are deleted before the counts change; box numbers with no box record still lose
        // their rows.
        DeleteServiceHelper.delete("bds_receive_bill", imageNoFilter.toArray());

        //可能多个盒子，需要梳理一下
        List<String> boxNos = splitBoxNos(boxNo);

        // Each distinct box loses exactly one, however many rows were deleted. For example, "B1;
        // B2；B1" gives B1 and B2, and each is decremented once.
        for (String singleBoxNo : boxNos) {
            QFilter boxNoFilter = new QFilter("receive_box_no", "=", singleBoxNo);
            DynamicObject receiveBoxObj = BusinessDataServiceHelper.loadSingle("bds_receive_box", "bind_bill_num,modifier,modifydate", boxNoFilter.toArray());
            if (receiveBoxObj != null) {
                unbindBox(receiveBoxObj);
                SaveServiceHelper.save(new DynamicObject[]{receiveBoxObj});
            }
        }
        return OpenServiceConstant.successResult();
    }

    @Override
    public String getOperateType() {
        return "unbindBillBox";
    }

    private List<String> splitBoxNos(String boxNo) {
        // Splits on ASCII or full-width semicolons, trims each part, drops empty ones, and keeps
        // the first of any duplicates in order.
        return Arrays.stream(boxNo.split("[;；]")).map(String::trim).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
    }

    /**
     * Subtracts one with no lower bound, so a count of 0 becomes -1, and records the current user
     * and time as the modifier and modify date.
     */
    public static void unbindBox(DynamicObject boxObj) {
        boxObj.set( "bind_bill_num", boxObj.getInt("bind_bill_num") - 1);
        boxObj.set("modifier", RequestContext.get().getCurrUserId());
        boxObj.set("modifydate",new Date());
    }
}
