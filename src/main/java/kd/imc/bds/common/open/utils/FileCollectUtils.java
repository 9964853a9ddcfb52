package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 开放接口采集工具
 */
public class FileCollectUtils {
    /**
     * The page id (batch) of the files an outside collector sends for one image number: the resource and
     * the image number (scanBillNo) of the request, joined by "_".
     */
    public static String getPageId(JSONObject params) {
        return params.getString("resource") + "_" + params.getString("scanBillNo");
    }
}
