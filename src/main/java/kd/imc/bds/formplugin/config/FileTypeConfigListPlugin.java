/*
 * Handles the file type config list. The edit item, the add_new item and a click on the number
 * hyperlink all open the bds_file_type_config form as a modal. Edit and the hyperlink open it in
 * edit mode on one row; add_new opens it blank. Closing that form returns the action id
 * bds_file_type_config, which refreshes the list. The label_set item opens the label list through
 * LabelService. When that closes with action show_label_list and returned rows, the chosen labels
 * replace the file_label collection of every selected file type, the objects are saved, and the
 * list is refreshed.
 */
package kd.imc.bds.formplugin.config;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.service.LabelService;

/**
 * 文件类型配置列表
 */
public class FileTypeConfigListPlugin extends LicenseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("edit");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("edit".equals(itemKey)) {
            // Edit goes through the no-argument showFormView, which needs exactly one selected
            // row.
            showFormView();
        } else if ("add_new".equals(itemKey)) {
            // A null primary key with ADDNEW opens an empty form for a new record.
            showFormView(null, OperationStatus.ADDNEW);
        } else if ("label_set".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Labels are applied to every selected row, so any number of rows from one upward is
            // accepted.
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据", "FileTypeConfigListPlugin_1", "imc-bds-formplugin"));
                return;
            }
            LabelService.showLabelList(this, true);
        } else if ("test".equals(itemKey)) {
            LabelService.getLabelNameByNumber(Collections.singletonList("21"));
        }
    }

    /**
     * 列表点击
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // The event source is the list control, and its current selected row is the row whose link
        // was clicked.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String fieldName = args.getFieldName();
        // 打开文件类型配置页面
        if ("number".equals(fieldName)) {
            // The default hyperlink action is cancelled so that the modal form with its close
            // callback opens instead.
            args.setCancel(true);
            Object pkValue = currentSelectedRowInfo.getPrimaryKeyValue();
            showFormView(pkValue, OperationStatus.EDIT);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();

        // Return data is null when the label list closes without a choice, and then nothing
        // changes.
        if ("show_label_list".equals(actionId) && returnDataObj != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) returnDataObj;
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // The selection is read again at close time, so rows deselected while the label list
            // was open are not updated.
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据", "FileTypeConfigListPlugin_2", "imc-bds-formplugin"));
                return;
            }
            Object[] labelPkValues = returnData.getPrimaryKeyValues();
            Object[] fileTypePkValues = selectedRows.getPrimaryKeyValues();
            // Loads full objects by primary key so that their file_label collections can be edited
            // and saved.
            DynamicObject[] fileTypeObjs = BusinessDataServiceHelper.load(fileTypePkValues, EntityMetadataCache.getDataEntityType("bds_file_type_config"));
            if (fileTypeObjs == null || fileTypeObjs.length == 0) {
                return;
            }

            for (DynamicObject fileTypeObj : fileTypeObjs) {
                if (fileTypeObj != null) {
                    DynamicObjectCollection fileLables = fileTypeObj.getDynamicObjectCollection("file_label");
                    // The collection is cleared before the chosen labels are added, so labels are
                    // replaced, not merged. For example, a file type with labels A and B, after C
                    // is chosen, keeps only C. An empty returned selection removes all labels.
                    fileLables.clear();
                    for (Object labelPkValue : labelPkValues) {
                        DynamicObject labelItem = fileLables.addNew();
                        // fbasedataid holds the referenced label's primary key in each file_label
                        // row.
                        labelItem.set("fbasedataid", labelPkValue);
                    }
                }
            }
            // All loaded objects are saved in one call, and the list is then refreshed to show the
            // new labels.
            SaveServiceHelper.save(fileTypeObjs);
            this.getView().invokeOperation("refresh");
        } else if ("bds_file_type_config".equals(actionId)) {
            // Every close of the edit form refreshes the list, whether or not the record was
            // saved.
            this.getView().invokeOperation("refresh");
        }
    }

    private void showFormView() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Zero rows, or more than one row, shows the "select one row" tip instead.
        if (selectedRows != null && selectedRows.size() == 1) {
            Object selectedRowPk = selectedRows.get(0).getPrimaryKeyValue();
            showFormView(selectedRowPk, OperationStatus.EDIT);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据", "FileTypeConfigListPlugin_1", "imc-bds-formplugin"));
        }
    }

    private void showFormView(Object selectedRowPk, OperationStatus operationStatus) {
        // The close callback id matches the branch in closedCallBack that refreshes the list. The
        // modal is sized 1200 wide by 700 high.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setPkId(selectedRowPk);
        formShowParameter.setFormId("bds_file_type_config");
        formShowParameter.setStatus(operationStatus);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_file_type_config"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("700");
        styleCss.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(formShowParameter);
    }

}
