package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 页面打开工具
 */
public class ViewUtil {
    public static final String LINE_SEPARATOR = "\r\n";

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

    /**
     * Opens the form in a new tab with the parameters; its closing comes back to the plug-in under actionId.
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, Map<String, ?> params, String formId, String actionId) {
        openMainNewTabPage(plugin, null, params, formId, actionId, null);
    }

    /**
     * The same with the tab's page id (a new page when null) and caption (the form's when null).
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, ?> params, String formId,
                                          String actionId, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the list in a new tab showing only the rows with these ids.
     */
    public static void openTrackListPage(AbstractFormPlugin plugin, String listId, List<Object> ids, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(listId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the images of the bills (bds_view_image) in a new tab.
     */
    public static void showViewImage(IFormView view, List<Object> billIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bds_view_image");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billIds", billIds);
        view.showForm(parameter);
    }

    /**
     * Opens the match detail of the bill (bds_match_detail) in a new tab; its closing comes back under
     * bds_match_detail.
     */
    public static void showMatchView(AbstractFormPlugin plugin, Object billId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("billId", billId);
        params.put("onlyBillId", "1");
        openMainNewTabPage(plugin, params, "bds_match_detail", "bds_match_detail");
    }

    /**
     * Shows the outcome of a batch: a success notice when nothing failed, else a message with the
     * failures' detail.
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String detail, int successCount, int failCount) {
        String message = ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条", "ViewUtil_1", "imc-bds-formplugin",
                title, successCount, failCount);
        if (failCount == 0) {
            plugin.getView().showSuccessNotification(message);
        } else {
            plugin.getView().showMessage(message, detail, MessageTypes.Default);
        }
    }
}
