/*
 * Form plug-in that cancels opening the page, and refuses checkPrem actions, when LicenseService
 * finds no valid platform licence and no valid imported licence file.
 */
package kd.imc.bds.common.license;

import java.util.EventObject;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 许可校验表单插件：无有效许可时不打开页面，checkPrem 拒绝操作
 */
public class LicenseFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseService.refuseOpenWithoutLicense(e);
    }

    public boolean checkPrem(EventObject evt) {
        return LicenseService.checkPrem(getView());
    }
}
