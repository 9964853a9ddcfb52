/*
 * Sends an SMS notice for one of three message types. doBusiness checks msgType and recPhone,
 * picks that type's template and reads the base URL from configuration. It then takes one unit
 * from a daily send quota, fills the template from the request and posts the result over HTTP. The
 * templates sit in a static map built on first use under the class lock. The quota is kept in
 * CacheHelper as "yyyyMMdd=remaining", and checkSendOut updates it under the same lock.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 发送信息通知
 **/
public class SendMsgOperateService extends AbstractOperateService {

	private static final Log LOGGER = LogFactory.getLog(SendMsgOperateService.class);

	private static final String MSG_TYPE = "msgType";
	
	/**
	 * Only these three types have templates; doBusiness rejects any other msgType.
	 */
	private static final String MSG_TYPE_1 = "1";
	private static final String MSG_TYPE_2 = "2";
	private static final String MSG_TYPE_3 = "3";
	private static final String REC_NAME = "recName";
	private static final String REC_PHONE = "recPhone";
	
	/**
	 * Shared by all instances and filled once, the first time getMsgTemplate finds it empty.
	 */
	private static final Map<String,MsgTemplate> msgTemplateMap = new HashMap<>();
	
	// 当天剩余发送量
	private static final String SEND_MSG_REMAIN_LIMIT_CACHE_KEY = "send_msg_remain_limit_cache_key";
	
	
	@Override
	public ApiResult doSDJBusiness(JSONObject params) {
		// The token's machineCode is stored as machineNo before the parent flow runs, so that
		// templates 1 and 2 can substitute it.
		JSONObject tokenDetail = params.getJSONObject("tokenDetail");
		params.put("machineNo", tokenDetail.getString("machineCode"));
        return super.doSDJBusiness(params);
	}

	@Override
	public ApiResult doBusiness(JSONObject reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("收单机发送短信接口请求参数："+json);
        JSONObject param = JSONObject.parseObject(json);
        // 检验
        ApiResult ret = null;
        // checkMust returns null when both required fields are present, and a failure result
        // otherwise.
        if ((ret = checkMust(param)) != null) {
            return ret;
        }
        String msgType = param.getString(MSG_TYPE);
        String recPhone = param.getString(REC_PHONE);
        
        MsgTemplate template = getMsgTemplate(msgType);
        if(template == null) {
        	return ApiResult.fail("msgType有误", ErrorType.PARAM_NULL.getCode());
        }
        
        // A missing base URL stops the request before any quota is used.
        String baseUrl = ImcConfigUtil.getValue("bds_config", "send_msg_baseurl");
        if(StringUtils.isEmpty(baseUrl)) {
        	return ApiResult.fail("短信接口服务，参数未配置", ErrorType.PARAM_NULL.getCode());
        }
        
     // 检验是否可以发送
        if(!checkSendOut()) {
        	// The quota is consumed only after the template and URL checks pass. It is still
        	// consumed if the HTTP call below fails.
        	return ApiResult.fail("短信接口服务请求频繁", ErrorType.PARAM_NULL.getCode());
        }
        
        String msg = template.createMsg(param);
        LOGGER.info("发送短信内容 {}",msg);
        
        String url = baseUrl + "?client_id=YOUR_CLIENT_ID";
        url += "&client_secret=YOUR_CLIENT_SECRET";
        
        try {
        	// The phone number and the message text are URL-encoded as UTF-8, while the SMS code
        	// is appended as it is.
        	url += "&phone=" + URLEncoder.encode(recPhone,"utf-8");
        	url += "&smscode=" + template.getSmscode();
        	url += "&content=" + URLEncoder.encode(msg,"utf-8");
			// The call posts with no body, and its response is only logged, so any response that
			// arrives leads to a success result.
			String resp = HttpUtil.doPostJson(url, null, null, "");
			LOGGER.info("信息通知发送成功{}",resp);
		} catch (IOException e) {
			// An IOException from encoding or from the HTTP call becomes a failure result.
			LOGGER.info("短信发送失败",e);
			return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(),"短信发送失败");		
		}
        
		return OpenServiceConstant.successResult();
	}
	
	/**
	 * The quota is decremented only when it stays at 0 or above. For example, with a limit of 50
	 * and no cached value, remainNum becomes 49 and "yyyyMMdd=49" is stored. A cached "yyyyMMdd=0"
	 * for today gives -1, returns false and leaves the cache unchanged. A cached value from
	 * another day starts again from the configured limit.
	 */
	public static synchronized boolean checkSendOut() {
		String remainCache = CacheHelper.get(SEND_MSG_REMAIN_LIMIT_CACHE_KEY);
		String currentDayStr = getCurrentDayStr();
		int remainNum;
		if (StringUtils.isEmpty(remainCache)) {
			remainNum = initSendMsgRemainNum();
		} else {
			String[] remainArr = remainCache.split("=");
			remainNum = Integer.parseInt(remainArr[1]);
			// 如果不是当天，还原remainNum
			if(!StringUtils.equals(remainArr[0], currentDayStr)) {
				remainNum = initSendMsgRemainNum();
			}
		}
		--remainNum;
		if (remainNum < 0) {
			return false;
		}
		CacheHelper.put(SEND_MSG_REMAIN_LIMIT_CACHE_KEY, currentDayStr + "=" + remainNum);
		return true;
	}
	
	/**
	 * The limit comes from sendMsgLimit in bds_config and defaults to 50 when empty. A value that
	 * is not numeric throws NumberFormatException.
	 */
	public static int initSendMsgRemainNum() {
		String remainNum = ImcConfigUtil.getValue("bds_config", "sendMsgLimit");
		if(StringUtils.isEmpty(remainNum)) {
			return 50;
		}else {
			return Integer.parseInt(remainNum);
		}
		
	}
	/**
	 *  获取当天的日期串
	 */
	public static String getCurrentDayStr() {
		// A new formatter is made on each call and uses the default time zone, so the quota rolls
		// over at local midnight.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(new Date());
	}

	@Override
	public ApiResult checkMust(JSONObject param) {

		String msgType = param.getString(MSG_TYPE);
		if (StringUtils.isEmpty(msgType)) {
			return ApiResult.fail("msgType为空", ErrorType.PARAM_NULL.getCode());
		}
		String recPhone = param.getString(REC_PHONE);
		if (StringUtils.isEmpty(recPhone)) {
			return ApiResult.fail("recPhone为空", ErrorType.PARAM_NULL.getCode());
		}
		return null;
	}
	
	@Override
	public String getOperateType() {
		return null;
	}

	
	/**
	 * The map is filled and read under the class lock, so concurrent first calls see it complete.
	 */
	private MsgTemplate getMsgTemplate(String msgType) {
		synchronized (SendMsgOperateService.class) {
			if(msgTemplateMap.isEmpty()) {
				initMsgTemplateMap();
			}
			return msgTemplateMap.get(msgType);
		}
	}
	
/**
 *  recName	收件人
 *  machineNo	收单机编号
 *  docBoxCode 箱格编号
 *  waitFetchCount	待取件单据数
 *  imageNo	影像编号
 *  fetchCode	取件码
 *  直接取 param 中的参数
 *	*/
	private void initMsgTemplateMap() {
		// The keys in each body are separated by "|", and each referKey lists those same names in
		// the same order for createMsg to replace.
		synchronized (SendMsgOperateService.class) {
			if(msgTemplateMap.isEmpty()) {
				synchronized (SendMsgOperateService.class) {
					//msgBody 中的占位符与 referKey 一一对应
					msgTemplateMap.put(MSG_TYPE_1, new MsgTemplate(MSG_TYPE_1,REC_NAME+"|"+"machineNo|docBoxCode","recName,machineNo,docBoxCode","22316"));
					msgTemplateMap.put(MSG_TYPE_2, new MsgTemplate(MSG_TYPE_2,REC_NAME+"|"+"machineNo|waitFetchCount","recName,machineNo,waitFetchCount","22319"));
					msgTemplateMap.put(MSG_TYPE_3, new MsgTemplate(MSG_TYPE_3,"imageNo|fetchCode","imageNo,fetchCode","22322"));
				}
				
			}
		}
	}

}
