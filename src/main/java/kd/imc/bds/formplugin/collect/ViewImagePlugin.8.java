/*
 * Backs the image-viewing page: it reacts when child forms close and after toolbar operations
 * finish, then updates stored file and bill records and refreshes what the page shows. Closing a
 * label selection replaces the selected file's labels. It then patches the cached view data and
 * the label controls of the image selected in the page cache. Closing the view settings form
 * changes which panels are visible and redraws the current tab. Operations set or clear the rescan
 * flag on a collected file, open the supplement page or the match list for the resolved bill, or
 * open the label picker. Most steps rely on page-cache entries and the "tabap" tab that the rest
 * of the plugin keeps filled.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.constant.SaveImageConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.ViewUtil;

/**
 * Both entry points dispatch on a string key: closedCallBack on the action id of the closed form,
 * afterDoOperation on the operation key.
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener,
        RowClickEventListener, SearchEnterListener {

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("bds_label".equals(actionId)) {
            // A null collection ends the callback with nothing changed, while an empty collection
            // goes on and clears every label of the file.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows == null) {
                return;
            }
            Long fileId = this.getSelectedFileId();
            // Both null and 0 count as no selection here, so an unsaved id never reaches
            // loadSingle.
            if (fileId == null || fileId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "ViewImagePlugin_SetLabel_02", "imc-bds-formplugin", new Object[0]));
                return;
            }
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "bds_file");
            if (fileObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "ViewImagePlugin_SetLabel_02", "imc-bds-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection labelsCollection = fileObj.getDynamicObjectCollection("label");
            // Labels are replaced wholesale rather than merged: choosing two labels leaves exactly
            // two entries, whatever the file had before, each holding the row's primary key in
            // fbasedataid.
            labelsCollection.clear();
            if (selectedRows.size() != 0) {
                Iterator<ListSelectedRow> it = selectedRows.iterator();
                while (it.hasNext()) {
                    ListSelectedRow selectedRow = it.next();
                    labelsCollection.addNew().set("fbasedataid", selectedRow.getPrimaryKeyValue());
                }
            }
            // The file is saved before the display is rebuilt, and the label names shown below are
            // read back by file id afterwards.
            SaveServiceHelper.save(new DynamicObject[] { fileObj });
            this.getView().showSuccessNotification(ResManager.loadKDString("标签修改成功", "ViewImagePlugin_SetLabel_03", "imc-bds-formplugin", new Object[0]));
            // The selected-image entry is a comma-separated string of prefix, index and serial
            // number; "a,1,SN" gives perfix "a", idx "1", serialNo "SN". With fewer than three
            // parts the labels are still saved but nothing on screen is refreshed.
            String selectImage = (String) this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
            if (StringUtils.isNotEmpty(selectImage)) {
                String[] selectParts = selectImage.split(",");
                if (selectParts.length >= 3) {
                    String perfix = selectParts[0];
                    String idx = selectParts[1];
                    String serialNo = selectParts[2];
                    Map<String, List<String>> labelMap = LabelService.getFileLabels(fileId);
                    List<String> labelNames = labelMap.get("names");
                    // Names are joined with a full-width comma; an empty or missing list yields ""
                    // and hides the label panel below.
                    String fileLabels = !CollectionUtils.isEmpty(labelNames) ? String.join("，", labelNames) : "";
                    String pageId = this.getView().getPageId();
                    // The cached view data is a JSON object keyed by serial number; only that
                    // entry's fileLabels changes, and the whole object is written back so later
                    // reads of the cache see the new labels. If the serial number has no entry,
                    // the cache is left as it was.
                    String cache = (String) this.getView().getPageCache().get("viewdata" + pageId);
                    if (StringUtils.isNotEmpty(cache)) {
                        JSONObject invoiceMap = JSONObject.parseObject(cache);
                        JSONObject invoice = invoiceMap.getJSONObject(serialNo);
                        if (invoice != null) {
                            invoice.put("fileLabels", fileLabels);
                            this.getView().getPageCache().put("viewdata" + pageId, SerializationUtils.toJsonString(invoiceMap));
                        }
                    }
                    // The control suffix joins "2_", the index and the serial number with no
                    // separator; idx "1" and serialNo "SN" give "2_1SN", used for both the label
                    // text and its flex panel.
                    String typeid = "2_" + idx + serialNo;
                    Label fileLabelCtrl = (Label) this.getControl("typelabel_filelabel_" + typeid);
                    // If the label control is not on the page, the text is not updated, but the
                    // invoice info below is still redrawn.
                    if (fileLabelCtrl != null) {
                        if (StringUtils.isNotEmpty(fileLabels)) {
                            fileLabelCtrl.setText("标签：" + fileLabels);
                            this.getView().setVisible(true, new String[] { "typeflexpanel_label_" + typeid });
                        } else {
                            fileLabelCtrl.setText("");
                            this.getView().setVisible(false, new String[] { "typeflexpanel_label_" + typeid });
                        }
                    }
                    this.showInvoiceInfo(serialNo, perfix);
                }
            }
        } else if ("view_config".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            // Only reached for non-empty return data; the returned map first sets panel
            // visibility, then the image on the current tab is restyled and its info shown again.
            Map<String, Object> config = (Map) returnData;
            this.showViewFlex(config);
            Tab tab = (Tab) this.getControl("tabap");
            Map<String, String> serialNoInfo = getSerialNoInfo(tab.getCurrentTab());
            // A null or empty result for the current tab skips the redraw, leaving only the
            // visibility change.
            if (serialNoInfo != null && !CollectionUtils.isEmpty(serialNoInfo)) {
                String serialNo = (String) serialNoInfo.get("serialNo");
                String perfix = (String) serialNoInfo.get("perfix");
                this.setImageStyle(serialNo, perfix, (String) serialNoInfo.get("index"));
                this.showInvoiceInfo(serialNo, perfix);
            }
        }
    }

    /**
     * Per-user values override the global settings. A panel is hidden only when the chosen value
     * is exactly "0", and a missing or blank user value falls back to the global one. Example:
     * image_info "" with global show_file_info "0" hides invoice_flex; image_info "1" shows it
     * whatever the global says.
     */
    private void showViewFlex(Map<String, Object> config) {
        String ShowImageInfoGlobal = ImcConfigUtil.getValue("bds_config", "show_file_info");
        Boolean isShowImageInfoGlobal = "0".equals(ShowImageInfoGlobal) ? false : true;
        String showSummaryInfoGlobal = ImcConfigUtil.getValue("bds_config", "show_bill_statistics_info");
        Boolean isShowSummaryInfoGlobal = "0".equals(showSummaryInfoGlobal) ? false : true;
        // With no user config at all, both panels follow the global settings.
        if (!CollectionUtils.isEmpty(config)) {
            if (config.get("image_info") != null && !"".equals(config.get("image_info"))) {
                Boolean isShowImageInfo = "0".equals(config.get("image_info")) ? false : true;
                this.getView().setVisible(isShowImageInfo, new String[] { "invoice_flex" });
            } else {
                this.getView().setVisible(isShowImageInfoGlobal, new String[] { "invoice_flex" });
            }
            if (config.get("summary_info") != null && !"".equals(config.get("summary_info"))) {
                Boolean isShowSummaryInfo = "0".equals(config.get("summary_info")) ? false : true;
                this.getView().setVisible(isShowSummaryInfo, new String[] { "summary_flex" });
            } else {
                this.getView().setVisible(isShowSummaryInfoGlobal, new String[] { "summary_flex" });
            }
        } else {
            this.getView().setVisible(isShowImageInfoGlobal, new String[] { "invoice_flex" });
            this.getView().setVisible(isShowSummaryInfoGlobal, new String[] { "summary_flex" });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // merge_image_export runs whatever the operation result; every other key needs a
        // successful result before it acts.
        String operateKey = evt.getOperateKey();
        if (StringUtils.equals(operateKey, "merge_image_export")) {
            this.mergeImageExport();
        } else if (StringUtils.equals(operateKey, "add_image") && evt.getOperationResult().isSuccess()) {
            addImage(operateKey);
        } else if (StringUtils.equals(operateKey, "view_sign_result") && evt.getOperationResult().isSuccess()) {
            showSignResult();
        } else if (StringUtils.equals(operateKey, "mark_rescan") && evt.getOperationResult().isSuccess()) {
            operaMarkRescan();
        } else if (StringUtils.equals(operateKey, "cancel_mark_rescan") && evt.getOperationResult().isSuccess()) {
            operaCancelMarkRescan();
        } else if (StringUtils.equals(operateKey, "set_label") && evt.getOperationResult().isSuccess()) {
            Long fileId = this.getSelectedFileId();
            // Only null is rejected here; the bds_label callback also rejects 0 after the picker
            // closes.
            if (fileId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择影像文件", "ViewImagePlugin_SetLabel_01", "imc-bds-formplugin", new Object[0]));
                return;
            } else if (!"bds_file".equals(this.getSelectedEntityName())) {
                this.getView().showTipNotification("非系统采集的文件不支持设置标签");
                return;
            }
            // The picker's result comes back through closedCallBack, whose bds_label branch saves
            // the chosen labels.
            LabelService.showFileLabelF7(this, fileId);
        }

    }

    private void operaMarkRescan() {
        // Only the first image whose view_file_index appears in viewFileIndexList is handled, and
        // the method returns right after it. The match is a plain substring test on the index
        // string.
        JSONObject selectImage = this.getSelectImage();
        if (selectImage != null) {
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");

            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    String rescanStatus = imageJson.getString("rescanStatus");
                    // A status of "1" means the image is already marked for rescan, so marking it
                    // again is refused.
                    if ("1".equals(rescanStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前状态为需退扫，请勿重复指定退扫", "ViewImagePlugin_28", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    JSONObject dbJson = imageJson.getJSONObject("dbJson");
                    // Only images backed by a bds_file record can be marked; any other type falls
                    // through to the tip that the image was generated by sync.
                    if (dbJson != null && "bds_file".equals(dbJson.getString("type"))) {
                        String resource = imageJson.getString("resource");
                        // The collection source must be one of the scan sources from
                        // FileCollectService; for any other source the tip names the source
                        // description.
                        if (!Arrays.asList(FileCollectService.getScanResourceArr()).contains(resource)) {
                            this.getView().showTipNotification(ResManager.loadKDString("该影像的采集方式为%1$s，不支持退扫。", "ViewImagePlugin_35", "imc-bds-formplugin", new Object[]{SaveImageConstant.getResourceDes(resource)}));
                            return;
                        }
                        long id = dbJson.getLongValue("id");
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                        DynamicObject[] load = BusinessDataServiceHelper.load((Object[]) (new Object[] { id }), mainEntityType);
                        if (load != null && load.length > 0) {
                            // The flag is written straight to the stored file, and the refresh
                            // operation then reloads the page so the cached rescanStatus shows the
                            // change. If no record loads, the success tip and refresh still
                            // happen.
                            load[0].set("rescan_status", "1");
                            SaveServiceHelper.save(load);
                        }

                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ViewImagePlugin_29", "imc-bds-formplugin", new Object[0]));
                        this.getView().invokeOperation("refresh");
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("同步生成的影像，如需修改请驳回单据", "ViewImagePlugin_30", "imc-bds-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // Reached when nothing is selected or no image in the array matched the selected indexes.
        this.getView().showTipNotification(ResManager.loadKDString("请选择需要指定退扫的影像。", "ViewImagePlugin_31", "imc-bds-formplugin", new Object[0]));
    }

    private void operaCancelMarkRescan() {
        JSONObject selectImage = this.getSelectImage();
        if (selectImage != null) {
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");

            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    String rescanStatus = imageJson.getString("rescanStatus");
                    String fileIndex = imageJson.getString("view_file_index");
                    // Mirrors marking: only an image whose rescanStatus is "1" can be cleared, so
                    // cancelling twice is refused.
                    if (!"1".equals(rescanStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前影像无需退扫，请勿重复取消退扫", "ViewImagePlugin_32", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    JSONObject dbJson = imageJson.getJSONObject("dbJson");
                    if (dbJson == null || !"bds_file".equals(dbJson.getString("type"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前影像，无需取消指定退扫", "ViewImagePlugin_33", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    long id = dbJson.getLongValue("id");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    DynamicObject[] load = BusinessDataServiceHelper.load((Object[]) (new Object[] { id }), mainEntityType);
                    if (load != null && load.length > 0) {
                        // Clearing stores an empty string rather than null as the "no rescan"
                        // value.
                        load[0].set("rescan_status", "");
                        SaveServiceHelper.save(load);
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ViewImagePlugin_29", "imc-bds-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                    return;
                }
            }
        }

        // Reached when nothing is selected or no image matched.
        this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消指定退扫的影像。", "ViewImagePlugin_34", "imc-bds-formplugin", new Object[0]));
    }

    /**
     * The bill id is taken from the first source that yields one: the cached invoice's billId,
     * then the first entry of the billIds custom parameter, then the bill whose image_no equals
     * scanBillNo.
     */
    private void addImage(String operateKey) {
        Tab tab = (Tab) this.getControl("tabap");
        Map<String, String> serialNoInfo = getSerialNoInfo(tab.getCurrentTab());
        if (serialNoInfo != null && !CollectionUtils.isEmpty(serialNoInfo)) {
            String serialNo = (String) serialNoInfo.get("serialNo");
            // A serial number holding several comma-separated values uses only its first one, so
            // "A,B" becomes "A"; a lone "," is kept unchanged.
            if (serialNo != null && serialNo.contains(",") && !serialNo.equals(",")) {
                serialNo = serialNo.split(",")[0];
            }
            JSONObject invoice = getExpenseCacheData(serialNo);
            Long billId = invoice.getLong("billId");
            if (billId == null) {
                Object billIds = this.getView().getFormShowParameter().getCustomParam("billIds");
                if (billIds != null) {
                    billId = (Long) ((List) this.getView().getFormShowParameter().getCustomParam("billIds")).get(0);
                }
            }
            if (billId == null) {
                Object scanBillNo = this.getView().getFormShowParameter().getCustomParam("scanBillNo");
                if (scanBillNo != null && StringUtils.isNotEmpty(scanBillNo + "")) {
                    DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", (new QFilter("image_no", "=", scanBillNo + "")).toArray());
                    if (billObj != null) {
                        billId = billObj.getLong("id");
                    }
                }
            }
            // The supplement page opens only when the bill's status allows it; isSupplement shows
            // the tip for every refusal, and operateKey is passed on with the bill id.
            if (isSupplement(billId)) {
                Map<String, Object> customParams = new HashMap(8);
                customParams.put("billId", billId);
                ViewUtil.openMainNewTabPage(this, customParams, "bds_supplement", operateKey);
            }

        }
    }

    private void showSignResult() {
        // The page opens only when a bill id could be resolved; otherwise the operation does
        // nothing visible.
        JSONObject billInfo = this.getBillInfoList();
        if (billInfo.get("billid") != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(1);
            customParam.put("billIds", Collections.singletonList(billInfo.getLong("billid")));
            // The match list opens for exactly one bill, with needUploadBtn set to "0".
            customParam.put("needUploadBtn", "0");
            fsp.setFormId("bds_match_list");
            fsp.setCustomParams(customParam);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Resolves one bill id and wraps it under "billid", so callers check for null instead of
     * handling an empty Optional.
     */
    private JSONObject getBillInfoList() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        String scanBillNo = (String) customParams.get("scanBillNo");
        List<Long> billIds = (List) customParams.get("billIds");
        // The first element of a non-empty billIds list wins; only when that is missing or empty
        // is scanBillNo used.
        Long billId = (Long) Optional.ofNullable(billIds).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((ids) -> {
            return (Long) ids.get(0);
        }).orElseGet(() -> {
            // scanBillNo is split by CommonUtils.getMultiValues, and its first non-empty value is
            // looked up as an image_no in bds_bill. The id of the first bill returned is used, and
            // any empty step along the chain gives null.
            return (Long) Optional.ofNullable(scanBillNo).filter(StringUtils::isNotEmpty).map(CommonUtils::getMultiValues).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((list) -> {
                return (String) list.get(0);
            }).filter(StringUtils::isNotEmpty).map((imageNo) -> {
                QFilter filter = new QFilter("image_no", "=", imageNo);
                return QueryServiceHelper.query("bds_bill", "id", new QFilter[] { filter });
            }).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((t) -> {
                return ((DynamicObject) t.get(0)).getLong("id");
            }).orElse(null);
        });
        JSONObject billInfo = new JSONObject();
        billInfo.put("billid", billId);
        return billInfo;
    }

    /**
     * Reads only image_status and image_mode. The status string is mapped to BdsBillStatusEnum,
     * and supplement is allowed only for statuses in that enum's supplement list.
     */
    private boolean isSupplement(Long billId) {
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "image_status, image_mode");
        String imageStatus = billInfo.getString("image_status");
        String image_mode = billInfo.getString("image_mode");
        BdsBillStatusEnum statusEnum = BdsBillStatusEnum.getStatus(imageStatus);
        // A status with no matching enum constant is treated as bad data and refused with its own
        // tip.
        if (statusEnum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("影像状态有问题。", "ViewImagePlugin_18", "imc-bds-formplugin", new Object[0]));
            return false;
        } else if (!BdsBillStatusEnum.getStatusOfSupplementList().contains(statusEnum)) {
            // For refusals the tip names the current status, taken from the enum's display name.
            String statusName = statusEnum.getName();
            this.getView().showTipNotification(ResManager.loadKDString("只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为%1$s不能操作补改。",
                    "ViewImagePlugin_19", "imc-bds-formplugin", new Object[]{statusName}));
            return false;
        }
        return true;
    }


    /**
     * Reads the current user's bds_view_config by creator id: original_info "1" gives true, and
     * any other non-blank value gives false.
     */
    private boolean isOriginalView() {
        QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,original_info", filter.toArray());
        if (config != null && !StringUtils.isEmpty(config.getString("original_info"))) {
            return config.getString("original_info").equals("1") ? true : false;
        }
        // With no config record, or a blank original_info, the global setting from
        // BdsConfigContant decides.
        return BdsConfigContant.isOriginalView();
    }

}
