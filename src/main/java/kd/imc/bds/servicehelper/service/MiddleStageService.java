/*
 * Wraps calls to the ssc task module's ImageService, passing image data as an XML ImageList string
 * built by hand. getImageInfo sends only image numbers. imageReady sends five attributes per image
 * and converts the reply into a success or failure result. Each attribute value goes through
 * escape.
 */
package kd.imc.bds.servicehelper.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MiddleStageService
{
    public JSONObject getImageInfo(List<String> imageNos) {
        // A null or empty list returns a PARAM_NULL result without calling the remote service.
        if (imageNos == null || imageNos.size() == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        StringBuilder inputXMLStr = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        inputXMLStr.append("<ImageList>");
        for (String imageNo : imageNos) {
            // Blank numbers are skipped. If every entry is blank, an empty ImageList is still
            // sent. billNo is always sent empty here.
            if (StringUtils.isEmpty(imageNo)) {
                continue;
            }
            inputXMLStr.append("<Image imageNo=\"").append(escape(imageNo)).append("\" billNo=\"\"/>");
        }
        inputXMLStr.append("</ImageList>");

        // The remote reply is returned as received, so it may be null.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("ssc", "task", "ImageService", "getImageInfo", new Object[]{inputXMLStr.toString()});
        return result;
    }

    public JSONObject imageReady(List<Map<String, Object>> imageInfoMaps) {
        if (CollectionUtils.isEmpty(imageInfoMaps)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        StringBuilder inputXMLStr = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        inputXMLStr.append("<ImageList>");
        for(Map<String, Object> imageInfo : imageInfoMaps) {
            // Missing map keys are not checked. escape turns them into the text "null" in the
            // attribute.
            inputXMLStr.append("<Image imageNo=\"").append(escape(imageInfo.get("imageNo"))).append("\" billNo=\"").append(escape(imageInfo.get("billNo"))).append(
                "\" scanClientIP=\"").append(escape(imageInfo.get("scanClientIP"))).append("\" scanTime=\"").append(escape(imageInfo.get("scanTime"))).append(
                "\" scanUserID=\"").append(escape(imageInfo.get("scanUserID"))).append("\"/>");
        }
        inputXMLStr.append("</ImageList>");

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("ssc", "task", "ImageService", "imageReady", new Object[]{inputXMLStr.toString()});
        if(result != null) {
            String data = result.getString("data");
            // Any data other than "0" counts as success, including null data. Only a null reply or
            // data "0" yields FAIL.
            if(!"0".equals(data)) {
                return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), data);
            }
        }
        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ErrorType.FAIL.getName());
    }

    // 转义XML属性值，null按"null"输出
    private static String escape(Object value) {
        // For example, a&b becomes a&amp;b. This keeps quotes and ampersands from breaking the
        // hand-built attribute.
        return StringEscapeUtils.escapeXml(String.valueOf(value));
    }
}
