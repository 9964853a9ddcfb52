/*
 * Builds the mobile image-list page URL for an open-API caller. After checking that scanBillNo and
 * resource are present, it derives an event code from a JSON copy of params and passes it with the
 * mobile view path to UrlUtils.getRealUrl. Unless needLogin is exactly "0", that address is
 * further wrapped by UrlUtils.getLoginUrl. The URL is returned as data.url, and no bill is looked
 * up.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.open.utils.UrlUtils;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

/**
 *
 * 获取移动端扫描地址
 *
 */
public class GetMobScanUrlOperateService extends AbstractOperateService {

    /**
     * The path ends with an empty eventCode parameter; the code itself is passed to
     * UrlUtils.getRealUrl separately.
     */
    private static final String mob_view_path = "/mobile.html?form=bds_mobile_image_list&eventCode=";
    private static Log LOGGER = LogFactory.getLog(GetMobScanUrlOperateService.class);


    @Override
    public ApiResult doBusiness(JSONObject params) {
        String scanBillNo = params.getString("scanBillNo");
        if (StringUtils.isEmpty(scanBillNo)) {
            return ApiResult.fail("scanBillNo为空", ErrorType.PARAM_NULL.getCode());
        }

        String resource = (String) params.get("resource");
        if (StringUtils.isEmpty(resource)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "resource为空");
        }

        String loginUrl;
        // params is serialized and reparsed, so EventCodeUtils receives a separate JSONObject
        // instead of the request object.
        String eventCode = EventCodeUtils.getEventCode(JSONObject.parseObject(SerializationUtils.toJsonString(params)));

        String needToken = params.getString("needLogin");
        // A missing or empty needLogin, or any value other than "0", yields the login-wrapped URL.
        if (StringUtils.isNotEmpty(needToken) && needToken.equals("0")) {
            loginUrl = UrlUtils.getRealUrl(eventCode, mob_view_path);
        } else {
            loginUrl = UrlUtils.getLoginUrl(UrlUtils.getRealUrl(eventCode, mob_view_path));
        }
        LOGGER.info("GetMobScanUrl loginUrl={}", loginUrl);

        ApiResult apiResult = OpenServiceConstant.successResult();
        JSONObject data = new JSONObject();
        apiResult.setData(data);
        data.put("url", loginUrl);
        return apiResult;
    }

    @Override
    public String getOperateType() {
        return "getMobScanUrl";
    }

}
