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
        return getPageId(params.getString("scanBillNo"), params.getString("resource"));
    }

    /**
     * The page id of the files of one image number from one resource: the resource and the image number,
     * joined by "_".
     */
    public static String getPageId(String imageNo, String resource) {
        return resource + "_" + imageNo;
    }
}
