/*
 * Dispatches external image operations by operateType. The raw parameter map is copied into JSON
 * and checked for operateType and a data object; the request is logged through APIOperateLogUtils
 * and handed to the AbstractOperateService that newInstance returns for that type. The service's
 * result is returned after its timing and body are recorded, and any exception gives the generic
 * FAIL result.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

public class OperateOpenService implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(OperateOpenService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if ( params == null || params.isEmpty() ) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
        }
        JSONObject paramsJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
        String operateType = paramsJson.getString("operateType");
        if(StringUtils.isEmpty(operateType)){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(),"operateType为空");
        }
        LOGGER.info("【影像外部接口】operateType: {}，param：{}", operateType, paramsJson.toJSONString());

        // 业务参数
        JSONObject data = paramsJson.getJSONObject("data");
        if (data == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(),"data为空");
        }
        try {
            // 记录operate日志
            APIOperateLogUtils.recordOperateLog(paramsJson, "", operateType, "");

            AbstractOperateService service = AbstractOperateService.newInstance(operateType);
            if (service == null) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(),"operateType参数错误");
            }
            // The begin and end times wrap only doBusiness and are stored with the serialized
            // result.
            long beginTime = System.currentTimeMillis();
            ApiResult result = service.doBusiness(data);
            long endTime = System.currentTimeMillis();
            // 更新operate执行结果
            APIOperateLogUtils.recordOperateLogResult(paramsJson, new Date(beginTime), new Date(endTime), JSONObject.toJSONString(result));
            LOGGER.info("【影像外部接口】operateType: {}，result：{}", operateType, JSONObject.toJSONString(result));
            return result;
        } catch (Exception e) {
            // Exceptions, including ones from the logging calls, end here, and the method then
            // returns the generic FAIL result below.
            LOGGER.info("【影像外部接口】，执行报错{}", e);
        }

        return OpenServiceConstant.failResult(ErrorType.FAIL);
    }
}
