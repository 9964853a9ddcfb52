/*
 * Drives the label list. The add_new toolbar item and clicks on the number column both go through
 * showLabel, which opens the label window for the focused tree group, and also for the focused row
 * when viewing. Closing that window with action id show_label refreshes the list. When the custom
 * parameter needCallBack is "1", the list acts as a picker: it shows tblreturn and hides the
 * editing items, and btnok with nothing selected returns an empty selection to the parent.
 * Disabling is refused while any selected label is bound to a file type configuration.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class LabelListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("add_new");
        // btnok is looked up and wired only when the form has it, so forms without that button
        // still load.
        Button button = this.getControl("btnok");
        if (button != null) {
            button.addClickListener(this);
        }
    }

    /**
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("add_new".equals(key)) {
            //这边可以新增标签弹框
            showLabel(true);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String needCallBack = (String)this.getView().getFormShowParameter().getCustomParam("needCallBack");
        // tblreturn starts hidden and is shown again only in picker mode, so a plain list never
        // offers a return button.
        this.getView().setVisible(Boolean.FALSE, new String[]{"tblreturn"});
        if ("1".equals(needCallBack)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblreturn"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"add_new","tbldel","tbldisable","tblnamehistory","baritemap"});
        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if("number".equals(fieldName))
        {
            //这边是查看明细脚界面
            args.setCancel(true);
            showLabel(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only closes with action id show_label reload the list; other callbacks leave it as it
        // is.
        if ("show_label".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        if ("disable".equals(operationKey)) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            if(listSelectedRows == null || listSelectedRows.isEmpty()) return;
            // Rows with no number or no bound file type are skipped. The first bound label found
            // cancels the whole disable and names that label, so in that run none of the selected
            // labels is disabled.
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                if(listSelectedRow == null ) continue;
                String labelNumber = listSelectedRow.getNumber();
                if(StringUtils.isEmpty(labelNumber)) continue;
                Set<String> bindedConfigType = LabelService.getBindedFileTypeConfig(labelNumber);
                if(bindedConfigType == null || bindedConfigType.isEmpty()) continue;
                String labelName = listSelectedRow.getName();
                this.getView().showTipNotification(ResManager.loadKDString("标签【%1$s】已绑定文件类型，请先在影像文件类型中修改标签再禁用", "LabelListPlugin_1", "imc-bds-formplugin", new Object[]{labelName}));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With nothing selected, the click is cancelled and an empty collection, not null, is
            // returned before closing. Otherwise the click goes ahead unchanged.
            if (selectedRows == null || selectedRows.isEmpty())
            {
                evt.setCancel(true);
                selectedRows = new ListSelectedRowCollection();
                this.getView().returnDataToParent(selectedRows);
                this.getView().close();
            }

        }
    }

    private void showLabel(boolean isAdd) {
        ListView listView = (ListView) this.getView();
        //这边先获取之前选中的节点信息
        ITreeListView treeListView = listView.getTreeListView();
        TreeListModel treeListModel = (TreeListModel) treeListView.getTreeModel();
        // The tree's current node id is used as the group only when its string form is numeric,
        // e.g. "1024" becomes 1024L. A null or non-numeric node id leads to a null group.
        Object focusGroupPkValue = treeListModel.getCurrentNodeId();
        //如果选中的是节点，并且按钮是选择新增
        if (focusGroupPkValue != null && CommonUtils.isNumeric(focusGroupPkValue.toString()) && isAdd)
            LabelService.showLabelAdd(this, Long.valueOf(focusGroupPkValue.toString()), null);
        else if (focusGroupPkValue != null && CommonUtils.isNumeric(focusGroupPkValue.toString())) {
            Object pkValue = this.getFocusRowPkId();
            LabelService.showLabelAdd(this, Long.valueOf(focusGroupPkValue.toString()), pkValue);
        } else if (!isAdd) {
            Object pkValue = this.getFocusRowPkId();
            LabelService.showLabelAdd(this, null, pkValue);
        }
        else
            LabelService.showLabelAdd(this, null, null);
    }


}
