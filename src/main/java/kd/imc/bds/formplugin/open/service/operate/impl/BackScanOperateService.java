/*
 * Handles the open-API back-scan request for an image bill, in one of two modes chosen by
 * backType. With backType "needAdd" it asks the ImageReceiveService needAddImage operation to
 * request more images. Otherwise it checks that the bill exists and, if configured, that images
 * were collected, then dispatches the rescan operation. Both paths serialize the service result to
 * JSON, write an operate log timed around the dispatched call only, and map the result to success
 * or to its errorCode and message. doBusiness validates required parameters first, while
 * doSDJBusiness goes straight to doBusiness0.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

public class BackScanOperateService extends AbstractOperateService {

    @Override
    public ApiResult doSDJBusiness(JSONObject params) {
        return doBusiness0(params);
    }

    @Override
    public ApiResult doBusiness(JSONObject params) {
        // 公共（参数）校验
        ApiResult checkApiResult = checkMust(params);
        if (checkApiResult != null) {
            return checkApiResult;
        }

        return doBusiness0(params);
    }

    public ApiResult doBusiness0(JSONObject params) {
        try {
            // Both timestamps start out equal so the log always has values; each branch resets
            // them around its own dispatched call only.
            long beginTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis();
            Object result = null;
            if ("needAdd".equals(params.getString("backType"))) {
                String scanBillNo = params.getString("scanBillNo");
                String needFlag = params.getString("needFlag");
                Map<String, Object> paramJson = new HashMap<>();
                paramJson.put("scanBillNo", scanBillNo);
                // Any needFlag other than exactly "1", including a missing one, is sent as "0".
                if (!"1".equals(needFlag)) {
                    needFlag = "0";
                }
                paramJson.put("needFlag", needFlag);
                beginTime = System.currentTimeMillis();
                result = DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService", "needAddImage", new Object[] { paramJson });
                endTime = System.currentTimeMillis();
            } else {
                DynamicObject[] bdsBill = BusinessDataServiceHelper.load("bds_bill", "id,image_status,image_mode", new QFilter[] { new QFilter("image_no", "=", params.getString("scanBillNo")) });

                if (bdsBill == null || bdsBill.length < 1) {
                    return OpenServiceConstant.failResult(ErrorType.IMAGE_NO_EMPTY);
                }

                // When the backscan_check_sync_mode setting is "1", only the first matching bill's
                // id is checked, and the reject fails if no bds_file row points to it.
                if ("1".equals(ImcConfigUtil.getValue("bds_config", "backscan_check_sync_mode"))) {
                    long billId = bdsBill[0].getLong("id");
                    DynamicObject[] files = BusinessDataServiceHelper.load("bds_file", "id", new QFilter[] { new QFilter("billid", "=", billId) });
                    if (files == null || files.length < 1) {
                        return OpenServiceConstant.failResult(ErrorType.NONE_IMAGE_FILE.getCode(), "没有从影像系统采集影像，不可驳回影像");
                    }
                }
                // The caller's params object is changed in place; that same object then goes to
                // rescan and to the operate log.
                params.put("rejectReason", params.get("operateRemark"));
                beginTime = System.currentTimeMillis();
                result = DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService", "rescan", new Object[] { params });
                endTime = System.currentTimeMillis();
            }

            // The result is serialized and reparsed so that isSuccess and the errorCode and
            // message fields can be read from a JSONObject.
            JSONObject resultJson = JSONObject.parseObject(SerializationUtils.toJsonString(result));

            // 记录接口操作日志
            APIOperateLogUtils.recordOperateLog(params, "", getOperateType(), params.getString("scanBillNo"));
            APIOperateLogUtils.recordOperateLogResult(params, new Date(beginTime), new Date(endTime), SerializationUtils.toJsonString(result));

            if (ResultContant.isSuccess(resultJson)) {
                return OpenServiceConstant.successResult();
            } else {
                return OpenServiceConstant.failResult(resultJson.getString("errorCode"), resultJson.getString("message"));
            }
        } catch (Exception e) {
            return OpenServiceConstant.failResult("9999", e.getMessage());
        }
    }

    @Override
    public String getOperateType() {
        return "backScan";
    }
}
