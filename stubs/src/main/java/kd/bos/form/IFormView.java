package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;

/**
 * Stand-in for the platform's form view: the members that plug-ins call. The host's implementation is
 * kd.bos.host.HostView.
 */
public interface IFormView {
    String getPageId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    PageCache getPageCache();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    String getEntityId();

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    /**
     * Changes properties of a control's metadata (colours, icon, ...).
     */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    /**
     * Sends a control's changed state to the page.
     */
    void updateView(String key);

    /**
     * Sends the whole page's changed data to the page.
     */
    void updateView();

    /**
     * Shows a file in the attachment previewer (previewUrl, downloadUrl, fileName, fileExt, ...).
     */
    void previewAttachment(Map<String, Object> attachment);

    /**
     * Opens the URL in a new browser window.
     */
    void openUrl(String url);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                             ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, types, listener, btnNames, null);
    }

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    /**
     * A message box with only an OK button and no answer to wait for.
     */
    void showConfirm(String msg, MessageBoxOptions options);

    default void showSuccessNotification(String msg, int delay) {
        showSuccessNotification(msg);
    }

    /**
     * Shows an error message with its detail.
     */
    void showErrMessage(String msg, String detail);

    /**
     * The data this page returns to its parent, null before returnDataToParent.
     */
    Object getReturnData();

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    /**
     * Sends the other page's pending changes to the client along with this page's answer: nothing to
     * send on this host, whose views are read directly.
     */
    default void sendFormAction(IFormView view) {
    }

    void close();
}
