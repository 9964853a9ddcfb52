package kd.imc.bds.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像编号工具：未签收影像暂挂在临时编号（TEMP 开头）的单据下
 */
public class BillNoUtils {
    private static final String TEMP_PREFIX = "TEMP";

    /**
     * A new temporary image number: TEMP and the current time.
     */
    public static String getTempBillNo() {
        return TEMP_PREFIX + System.currentTimeMillis();
    }

    public static boolean isTempBillNo(String imageNo) {
        return imageNo != null && imageNo.startsWith(TEMP_PREFIX);
    }

    /**
     * Whether the bill with this id carries a temporary image number.
     */
    public static boolean isTempBillNo(long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne("bds_bill", "id,image_no", new QFilter[]{new QFilter("id", "=", billId)});
        return bill != null && isTempBillNo(bill.getString("image_no"));
    }
}
