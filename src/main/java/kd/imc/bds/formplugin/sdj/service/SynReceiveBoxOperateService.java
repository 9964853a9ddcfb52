/*
 * Creates or updates a bds_receive_box record from a box sync request. doBusiness requires boxNo,
 * boxStatus and tokenDetail.machineCode, then loads the box by its number. If none exists, it
 * creates one with a bind count of 0. It then overwrites status, location, modifier and modify
 * date, sets the start and end times only when they are given, and saves.
 */
package kd.imc.bds.formplugin.sdj.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

/**
 * 接盒同步数据
 */
public class SynReceiveBoxOperateService extends AbstractOperateService {

    private static Log LOGGER = LogFactory.getLog(SynReceiveBoxOperateService.class);

    /**
     * Columns loaded for an existing box. They cover every column this method sets on a found
     * record.
     */
    private static final  String UPDATE_FILED = "receive_box_status, box_location, start_time, end_time, machine_serial_no, modifier, modifydate";

    @Override
    public ApiResult doBusiness(JSONObject params) {
        String boxNo = params.getString("boxNo");
        if (StringUtils.isEmpty(boxNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "boxNo");
        }
        String boxStatus = params.getString("boxStatus");
        if (StringUtils.isEmpty(boxStatus)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "boxStatus为空");
        }
        JSONObject tokenDetail = params.getJSONObject("tokenDetail");
        if (tokenDetail == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "token信息为空");
        }
        // An empty machine code is rejected here, so the later isNotEmpty check always passes and
        // the serial number is always written.
        String machineNo = tokenDetail.getString("machineCode");
        if (StringUtils.isEmpty(machineNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "机器码为空");
        }

        String boxLocation = params.getString("boxLocation");
        Date startReceiveTime = params.getDate("startReceiveTime");
        Date endReceiveTime = params.getDate("endReceiveTime");

        QFilter filter = new QFilter("receive_box_no", "=", boxNo);

        DynamicObject boxInfo = BusinessDataServiceHelper.loadSingle("bds_receive_box", UPDATE_FILED, filter.toArray());

        //不存在新增
        if (boxInfo == null) {
            // Only a new box gets creator, create date and a zero bind_bill_num; an existing box
            // keeps its count.
            boxInfo = BusinessDataServiceHelper.newDynamicObject("bds_receive_box");

            boxInfo.set("receive_box_no", boxNo);
            boxInfo.set("creater", RequestContext.get().getUserId());
            boxInfo.set("createdate", new Date());
            boxInfo.set("bind_bill_num", 0);
        }
        boxInfo.set("modifier", RequestContext.get().getUserId());
        boxInfo.set("modifydate", new Date());

        //地址同步并更新
        boxInfo.set("box_location", boxLocation);
        // Location is set even when the request omits it, so a missing boxLocation clears the
        // stored one.
        boxInfo.set("receive_box_status", boxStatus);

        // The times change only when supplied, otherwise earlier values stay.
        if (startReceiveTime != null) {
            boxInfo.set("start_time", startReceiveTime);
        }

        if (endReceiveTime != null) {
            boxInfo.set("end_time", endReceiveTime);
        }

        if (StringUtils.isNotEmpty(machineNo)) {
            boxInfo.set("machine_serial_no", machineNo);
        }
        // save inserts a new box or updates the loaded one.
        SaveServiceHelper.save(new DynamicObject[]{boxInfo});

        return OpenServiceConstant.successResult();
    }

    @Override
    public String getOperateType() {
        return "synReceiveBox";
    }
}
