package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.query.ImageQueryService;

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
        showForm(plugin, null, params, formId, actionId, null, ShowType.Modal);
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
        showForm(plugin, pageId, params, formId, actionId, caption, ShowType.MainNewTabPage);
    }

    private static void showForm(AbstractFormPlugin plugin, String pageId, Map<String, ?> params, String formId, String actionId,
                                 String caption, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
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
        showViewImage(view, billIds, Boolean.FALSE);
    }

    /**
     * The same, marked as opened from manual signing (manualSign "1") or not ("0").
     */
    public static void showViewImage(IFormView view, List<Object> billIds, Boolean manualSign) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bds_view_image");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billIds", billIds);
        parameter.setCustomParam("manualSign", Boolean.TRUE.equals(manualSign) ? "1" : "0");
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
     * The parameters of the bill's match detail page (bds_match_detail): billId; billImages, the bill's
     * invoice files as the JSON text [{url: [serial numbers of the bill's invoices on it]}]; matchImages, the
     * same for the files of its collected invoices; isMatched, "3" all matched, "1" a match failed, "2"
     * waiting; isTempBillNo, "1" for a bill under a temporary image number. A file without picture is
     * named "noimage_" and its id. Null for no bill.
     */
    public static Map<String, Object> getMatchDetail(Object billId) {
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        if (bill == null) {
            return null;
        }
        long id = bill.getLong("id");
        JSONObject billImages = new JSONObject(new LinkedHashMap<>());
        for (DynamicObject invoice : QueryServiceHelper.query("bds_bill_invoice", "serial_no,fileid",
                new QFilter[]{new QFilter("billid", "=", id)})) {
            addImage(billImages, "bds_bill_file", invoice.getLong("fileid"), invoice.getString("serial_no"));
        }
        JSONObject matchImages = new JSONObject(new LinkedHashMap<>());
        JSONArray scanned = ImageQueryService.getScanInvoice(id);
        for (int i = 0; i < scanned.size(); i++) {
            addImage(matchImages, "bds_file", scanned.getJSONObject(i).getLongValue("fileid"), scanned.getJSONObject(i).getString("serialNo"));
        }
        String handleStatus = bill.getString("handle_status");
        Map<String, Object> params = new HashMap<>(8);
        params.put("billId", id);
        params.put("billImages", imageArray(billImages));
        params.put("matchImages", imageArray(matchImages));
        params.put("isMatched", "7".equals(handleStatus) ? "3" : "6".equals(handleStatus) ? "1" : "2");
        params.put("isTempBillNo", BillNoUtils.isTempBillNo(bill.getString("image_no")) ? "1" : "0");
        return params;
    }

    private static void addImage(JSONObject images, String fileEntity, long fileId, String serialNo) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(fileId, fileEntity);
        String url = file == null ? "" : StringUtils.isNotEmpty(file.getString("snapshot_url")) ? file.getString("snapshot_url")
                : file.getString("file_url");
        ((JSONArray) images.computeIfAbsent(StringUtils.isEmpty(url) ? "noimage_" + fileId : url, k -> new JSONArray())).add(serialNo);
    }

    private static String imageArray(JSONObject images) {
        JSONArray array = new JSONArray();
        images.forEach((url, serialNos) -> {
            JSONObject image = new JSONObject();
            image.put(url, serialNos);
            array.add(image);
        });
        return array.toJSONString();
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
