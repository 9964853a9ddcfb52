/*
 * Generates an event serial code for an image bill through the web API. It rejects a missing or
 * empty parameter map, then requires non-empty scanBillNo and resource values. It returns a
 * success result whose data object holds the generated code under "eventCode".
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.EventCodeUtils;

/**
 * description: 事件流水生成服务
 */
public class GetEventCodeOpenService implements IBillWebApiPlugin {


    public ApiResult doCustomService(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
        }
        // 影像编号
        String scanBillNo = (String)params.get("scanBillNo");
        if (StringUtils.isEmpty(scanBillNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
        }
        // 影像来源
        String resource = (String)params.get("resource");
        if (StringUtils.isEmpty(resource)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "resource为空");
        }

        // The whole parameter map is turned into a JSON string and parsed back into a fastjson
        // object, not just the two checked keys, so any extra fields also reach EventCodeUtils.
        String eventCode = EventCodeUtils.getEventCode(JSONObject.parseObject(SerializationUtils.toJsonString(params)));
        ApiResult result = OpenServiceConstant.successResult();
        JSONObject data = new JSONObject();
        result.setData(data);
        data.put("eventCode", eventCode);
        return result;
    }
}
