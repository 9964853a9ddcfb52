package kd.imc.bds.common.utils;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 页面打开工具
 */
public class ViewUtil {
    /**
     * Opens the form as a modal dialog with the parameters; its return data comes back to the plug-in
     * under actionId.
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, ?> params, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
