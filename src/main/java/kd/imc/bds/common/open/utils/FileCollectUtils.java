package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    /**
     * The bill type (bds_bill_type) with the number, or null for a blank or unknown one.
     */
    public static DynamicObject getBillType(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bds_bill_type", "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
    }
}
