/*
 * Serves the scanning-machine web API. A request names an operateType and carries a data object,
 * and every request except a token request also carries a token. beforeDoService either answers
 * the request itself (a failed check, or the accessToken call handled by doSdjToken) or returns
 * null once the token is valid. doCustomService then logs and records the request and passes data
 * to the SDJService chosen by AbstractOperateService.newSDJInstance. Tokens exist only as
 * CacheHelper entries keyed by "sdjTokenDetail_" plus the token; doSdjToken writes them and
 * readSdjToken reads them.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;
import kd.imc.bds.formplugin.open.service.operate.SDJService;

public class SdjOpenService implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(OperateOpenService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (params == null || params.isEmpty()){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
        }
        // Round-tripping the map through a JSON string turns nested maps into JSONObject, so
        // getJSONObject returns data as an object that later steps can add fields to.
        JSONObject paramsJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
        String operateType = paramsJson.getString("operateType");
        JSONObject data = paramsJson.getJSONObject("data");
        String token = paramsJson.getString("token");
        // 统一校验
        ApiResult checkResult = beforeDoService(operateType, data, token);
        // A non-null result ends the request here, before logging or the operate record, so
        // rejected calls and token requests never reach a business service.
        if (checkResult != null) return checkResult;

        // 日志中不输出token
        JSONObject logParams = (JSONObject) paramsJson.clone();
        logParams.remove("token");
        LOGGER.info("【影像外部接口，收单机操作】operateType: {}，param：{}", operateType, logParams.toJSONString());
        try {
            // data is non-null here because beforeDoService rejected a missing one. The record is
            // written before the service lookup, so an unknown operateType is still recorded.
            APIOperateLogUtils.recordOperateLog(paramsJson, "", operateType, data.getString("scanBillNo"));
            // beforeDoService has already rejected an empty operateType, so the string switch in
            // newSDJInstance never receives null.
            SDJService service = AbstractOperateService.newSDJInstance(operateType);
            if (service == null) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "operateType参数错误");
            }
            long beginTime = System.currentTimeMillis();
            ApiResult result =  service.doSDJBusiness(data);
            long endTime = System.currentTimeMillis();
            APIOperateLogUtils.recordOperateLogResult(paramsJson, new Date(beginTime), new Date(endTime), JSONObject.toJSONString(result));
            LOGGER.info("【影像外部接口】operateType: {}，result：{}", operateType, JSONObject.toJSONString(result));
            return result;
        }catch (Exception e) {
            LOGGER.info("【影像外部接口】，执行报错{}", e);
            return OpenServiceConstant.failResult(ErrorType.FAIL);
        }
    }


    /**
     * Returns null when the request may proceed and a finished ApiResult otherwise. The checks run
     * in order: operateType, data, the accessToken shortcut, then token, so a token request needs
     * no token. For the other types, resource is taken from the cached token entry and overwrites
     * any resource the caller sent.
     */
    private ApiResult beforeDoService(String operateType, JSONObject data, String token){
        // 校验param
        if (StringUtils.isEmpty(operateType)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "operateType为空");
        }
        if (data == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "data为空");
        }
        if (AbstractOperateService.ACCESS_TOKEN.equals(operateType)) {
            return doSdjToken(data);
        }
        if (StringUtils.isEmpty(token)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "token为空");
        }
        JSONObject tokenDetail = readSdjToken(token);
        if (MapUtils.isEmpty(tokenDetail)) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "收单机鉴权失败");
        }
        data.put("tokenDetail", tokenDetail);
        data.put("resource", tokenDetail.getString("resource"));
        data.put("sdjApiFlag", "1");
        return null;
    }

    /**
     * Issues a token only when machineCode and resource are both non-empty. The licence detail
     * must exist, and the machine must appear in queryAccessMachine. The licence end date, moved
     * by DateUtils.addDay(end, 1), must not be past, and availNum must be at least the allocated
     * count.
     */
    private ApiResult doSdjToken(JSONObject param) {
        String machineCode = param.getString("machineCode");
        String resource = param.getString("resource");
        //校验 machineCode 和 resource
        if (StringUtils.isEmpty(machineCode)){
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败，machineCode不能为空");
        }
        if (StringUtils.isEmpty(resource)) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败，resource不能为空");
        }
        long currTimestamp = System.currentTimeMillis();
        int timeOutSecond = 3600;
        // A new token each time, so no caller naming the machine gets the token another caller holds
        // or rebinds that token's resource.
        String newToken = MD5.md5Hex(machineCode + "_" + currTimestamp + "_" + UUID.randomUUID());
        //机器码使用详情
        int countAccess = MachineLicenseUtil.countAccessOfAllocate(null);
        JSONObject licenseInfo = MachineLicenseUtil.getLicenseDetail();
        DynamicObjectCollection machineObj = MachineLicenseUtil.queryAccessMachine("1", machineCode, null);
        //判断许可授权，和是否超出有效期
        if (licenseInfo == null) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败，收单机许可授权不存在");
        }
        if (machineObj == null || machineObj.size() == 0) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败，机器编码未分配收单机许可");
        }
        Date end = licenseInfo.getDate("end");
        if (end == null || new Date().after(DateUtils.addDay(end, 1))) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败,收单机许可超过有效期");
        }
        // Example: availNum 5 with 5 allocations passes; availNum 4 with 5 allocations fails.
        if (licenseInfo.getIntValue("availNum") < countAccess) {
            return OpenServiceConstant.failResult(ErrorType.ALl_E_LOGIN_FAIL.getCode(), "获取token失败,许可数量不足");
        }
        JSONObject tokenDetail = new JSONObject();
        tokenDetail.put("machineCode", machineCode);
        tokenDetail.put("currTimestamp", currTimestamp);
        tokenDetail.put("resource", resource);
        CacheHelper.put("sdjTokenDetail_" + newToken, tokenDetail.toJSONString(), timeOutSecond);
        JSONObject tokenRet = new JSONObject();
        tokenRet.put("token", newToken);
        // expires_in is an absolute epoch time in milliseconds, not a duration: a token issued at
        // 1,000 reports 3,601,000, which matches the 3600-second cache lifetime.
        tokenRet.put("expires_in", currTimestamp + 1000L * timeOutSecond);
        return OpenServiceConstant.successResult(tokenRet);
    }


    /**
     * A missing entry, whether never issued or expired from the cache, yields null, and
     * beforeDoService treats that as failed authentication.
     */
    private JSONObject readSdjToken(String token) {
        return Optional.ofNullable(CacheHelper.get("sdjTokenDetail_" + token))
                .map(JSON::parseObject)
                .orElse(null);
    }

}
