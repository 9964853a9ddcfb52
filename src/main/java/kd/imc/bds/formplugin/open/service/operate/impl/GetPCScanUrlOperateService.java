/*
 * Builds the PC image-view page URL for one or more image bills. After checking scanBillNo and
 * resource, it splits scanBillNo with CommonUtils.getMultiValues, loads every matching bill and
 * fails if none exist. The URL is built as in the mobile variant: an event code taken from a JSON
 * copy of params, wrapped for login unless needLogin is "0". It returns data.url plus an imageList
 * of image number and status pairs.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.open.utils.UrlUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

/**
 *
 * 获取PC端扫描地址
 *
 */
public class GetPCScanUrlOperateService extends AbstractOperateService {

    private static final String pc_view_path = "/index.html?formId=bds_view_image&eventCode=";
    private static Log LOGGER = LogFactory.getLog(GetPCScanUrlOperateService.class);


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
        // scanBillNo may carry several image numbers; the request succeeds if at least one of them
        // matches a bill.
        List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);
        DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id, image_no, image_status", new QFilter[]{new QFilter("image_no", "in", scanBillNoList)});
        // Numbers with no matching bill are simply absent from imageList.
        if (ids.length < 1) {
            return OpenServiceConstant.failResult(ErrorType.IMAGE_NO_EMPTY.getCode(), ErrorType.IMAGE_NO_EMPTY.getName());
        }

        String loginUrl;
        String eventCode;
        eventCode = EventCodeUtils.getEventCode(JSONObject.parseObject(SerializationUtils.toJsonString(params)));

        String needToken = params.getString("needLogin");
        // Only an explicit "0" skips the login wrapper.
        if (StringUtils.isNotEmpty(needToken) && needToken.equals("0")) {
            loginUrl = UrlUtils.getRealUrl(eventCode, pc_view_path);
        } else {
            loginUrl = UrlUtils.getLoginUrl(UrlUtils.getRealUrl(eventCode, pc_view_path));
        }
        LOGGER.info("GetPCScanUrl loginUrl={}", loginUrl);

        JSONArray imageList = new JSONArray();
        for (DynamicObject dynamicObject : ids) {
            String imageNo = dynamicObject.getString("image_no");
            String imageStatus = dynamicObject.getString("image_status");
            // Rows lacking an image number or status are skipped, so imageList can be shorter than
            // the set of loaded bills.
            if (StringUtils.isNotEmpty(imageNo) && StringUtils.isNotEmpty(imageStatus)) {
                JSONObject json = new JSONObject();
                json.put("imageNo", imageNo);
                json.put("imageStatus", imageStatus);
                imageList.add(json);
            }
        }
        ApiResult apiResult = OpenServiceConstant.successResult();
        JSONObject data = new JSONObject();
        apiResult.setData(data);
        data.put("url", loginUrl);
        // When every row was skipped, imageList is left out of data entirely instead of being sent
        // empty.
        if (CollectionUtils.isNotEmpty(imageList)) {
            data.put("imageList", imageList);
        }

        return apiResult;
    }

    @Override
    public String getOperateType() {
        return "getPCScanUrl";
    }

}
