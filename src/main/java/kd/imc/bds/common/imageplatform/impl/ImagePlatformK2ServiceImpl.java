/*
 * Talks to the K2 image platform by posting JSON over HTTP to the address configured as
 * k2_image_platform_url. getK2CompanyNameByBillNum gives an empty company name when no address is
 * configured or when an IOException occurs. pushImageReadyToImagePlatform throws KDBizException in
 * both cases. It adds the bill number and image status only when a bds_bill with the image number
 * exists.
 */
package kd.imc.bds.common.imageplatform.impl;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * K2影像平台：通知影像已就绪（地址取 bds_config 的 k2_image_platform_url）
 */
public class ImagePlatformK2ServiceImpl {
    /**
     * The company of the K2 workflow bill with the number: {companyName}, "" when K2 does not know it.
     */
    public JSONObject getK2CompanyNameByBillNum(String billNum) {
        String url = ImcConfigUtil.getBdsConfigValue("k2_image_platform_url");
        JSONObject request = new JSONObject();
        request.put("billNum", billNum);
        JSONObject answer = new JSONObject();
        try {
            // With no address, k2 stays null and the call is skipped; a null reply or a reply
            // without companyName also yields "". Only IOException is caught.
            JSONObject k2 = StringUtils.isEmpty(url) ? null : JSON.parseObject(HttpUtil.doPostJson(url + "/companyName", request.toJSONString()));
            answer.put("companyName", k2 == null || k2.getString("companyName") == null ? "" : k2.getString("companyName"));
        } catch (IOException e) {
            answer.put("companyName", "");
        }
        return answer;
    }

    /**
     * Tells the K2 platform that the images of the bill with params' imageNo are ready; gives its answer.
     */
    public JSONObject pushImageReadyToImagePlatform(Map<String, Object> params) {
        String url = ImcConfigUtil.getBdsConfigValue("k2_image_platform_url");
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("未配置K2影像平台地址", "ImagePlatformK2ServiceImpl_1", "imc-bds-formplugin"));
        }
        // String.valueOf turns a missing imageNo into the text "null", which is then queried and
        // sent as it is.
        String imageNo = String.valueOf(params.get("imageNo"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,billno,image_status",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        JSONObject request = new JSONObject();
        request.put("imageNo", imageNo);
        // The status sent is always ready; imageStatus is the bill's own status, present only when
        // the bill was found.
        request.put("status", "ready");
        if (bill != null) {
            request.put("billNo", bill.getString("billno"));
            request.put("imageStatus", bill.getString("image_status"));
        }
        try {
            // The parsed reply is returned without checking it, so the caller judges success.
            return JSON.parseObject(HttpUtil.doPostJson(url + "/imageReady", request.toJSONString()));
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("推送K2影像平台失败：%1$s", "ImagePlatformK2ServiceImpl_2", "imc-bds-formplugin", e.getMessage()));
        }
    }
}
