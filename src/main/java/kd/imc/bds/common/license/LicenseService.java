package kd.imc.bds.common.license;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

/**
 * 影像系统许可：平台许可（mc许可）或导入的许可文件，均由平台许可服务校验
 */
public class LicenseService {
    /**
     * The platform licence group of the imaging system.
     */
    private static final Long BDS_LICENSE_GROUP = 2286263435035459584L;

    public static boolean hasCosmicBdsLicense() {
        return LicenseServiceHelper.hasLicense(BDS_LICENSE_GROUP);
    }

    public static Date getCosmicLicenseExpire(Long groupId) {
        return LicenseServiceHelper.getLicenseExpire(groupId);
    }

    /**
     * A valid licence is the platform licence, or the imported licence file of the imaging system
     * (resource not "0") within its dates, valid until one day past its end.
     */
    public static boolean hasBdsLicense() {
        if (hasCosmicBdsLicense()) {
            return true;
        }
        JSONObject licenseInfo = MachineLicenseUtil.getLicenseDetail(ImcConfigUtil.getBdsConfigValue("sys_license"), false);
        if (licenseInfo == null) {
            return false;
        }
        String resource = licenseInfo.getString("resource");
        Date start = licenseInfo.getDate("start");
        Date end = licenseInfo.getDate("end");
        return !StringUtils.isEmpty(resource) && !"0".equals(resource) && start != null && end != null
                && !new Date().after(DateUtils.addDay(end, 1));
    }

    /**
     * The gate of the License* plug-ins before a page opens: without a valid licence the page is not opened.
     */
    public static void refuseOpenWithoutLicense(PreOpenFormEventArgs e) {
        if (!hasBdsLicense()) {
            e.setCancel(true);
            e.setCancelMessage(noLicenseMessage());
        }
    }

    /**
     * The gate of the License* plug-ins before an action: without a valid licence it is refused with a message.
     */
    public static boolean checkPrem(IFormView view) {
        if (hasBdsLicense()) {
            return true;
        }
        view.showErrorNotification(noLicenseMessage());
        return false;
    }

    private static String noLicenseMessage() {
        return ResManager.loadKDString("影像系统许可无效或已过期，请联系管理员导入许可", "LicenseService_1", "imc-bds-formplugin");
    }
}
