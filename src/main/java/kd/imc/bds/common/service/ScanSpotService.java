package kd.imc.bds.common.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 扫描点服务：扫描点（bds_scan_spot_config，人员分录 org.bos_user_id）与用户默认扫描点（bds_user_scan_spot）
 */
public class ScanSpotService {
    private static final String SCAN_SPOT = "bds_scan_spot_config";
    private static final String USER_SCAN_SPOT = "bds_user_scan_spot";

    /**
     * Opens the dialog that switches the page's scan spot (the current one given); the chosen spot comes
     * back under bds_switch_scan_spot.
     */
    public static void showScanSpotSwitchView(AbstractFormPlugin plugin, Long currentScanSpot) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bds_switch_scan_spot");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("currentScanSpot", currentScanSpot);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bds_switch_scan_spot"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Ids of the scan spots the user belongs to.
     */
    public static List<Long> getScanSpotByUser(Long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(SCAN_SPOT, "id,org.bos_user_id",
                new QFilter[]{new QFilter("org.bos_user_id", "=", userId)})) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    public static DynamicObject getScanSpotObj(Long scanSpotId) {
        return BusinessDataServiceHelper.loadSingle(scanSpotId, SCAN_SPOT);
    }

    /**
     * The current user's default scan spot record, or null.
     */
    public static DynamicObject getDefaultScanSpot() {
        return BusinessDataServiceHelper.loadSingle(USER_SCAN_SPOT, "id,userfield,scan_spot,createtime,modifytime",
                new QFilter[]{new QFilter("userfield", "=", RequestContext.get().getCurrUserId())});
    }

    /**
     * The id of the current user's default scan spot, or null.
     */
    public static Long getDefaultScanSpotId() {
        DynamicObject userScanSpot = getDefaultScanSpot();
        return userScanSpot == null ? null : userScanSpot.getLong("scan_spot");
    }
}
