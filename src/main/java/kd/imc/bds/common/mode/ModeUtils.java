package kd.imc.bds.common.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像模式（bds_mode：适用组织分录 org.orgid，或适用全部组织 scope）的参数
 */
public class ModeUtils {
    /**
     * Whether the bill with the image number may be submitted again ("1"): allow_duplicate_submit of
     * its org's mode; "0" without bill or mode.
     */
    public static String getAllowDuplicateSubmit(String imageNo) {
        DynamicObject bill = QueryServiceHelper.queryOne("bds_bill", "id,org", new QFilter[]{new QFilter("image_no", "=", imageNo)});
        DynamicObject mode = bill == null ? null : getMode(bill.getLong("org"));
        return mode != null && mode.getBoolean("allow_duplicate_submit") ? "1" : "0";
    }

    /**
     * Whether a bill of the org may be submitted with its cover alone: only_cover_submit of the org's
     * mode; allowed without a mode.
     */
    public static Boolean getModeForCoverSubmit(long billId, String orgId, String billType) {
        DynamicObject mode = getMode(Long.parseLong(orgId));
        return mode == null || mode.getBoolean("only_cover_submit");
    }

    private static DynamicObject getMode(long orgId) {
        DynamicObject mode = BusinessDataServiceHelper.loadSingle("bds_mode", "id,allow_duplicate_submit,only_cover_submit", new QFilter[]{new QFilter("org.orgid", "=", orgId)});
        return mode != null ? mode : BusinessDataServiceHelper.loadSingle("bds_mode", "id,allow_duplicate_submit,only_cover_submit", new QFilter[]{new QFilter("scope", "=", true)});
    }
}
