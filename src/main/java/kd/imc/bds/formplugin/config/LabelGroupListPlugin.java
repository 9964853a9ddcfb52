/*
 * Handles the label group list. The add_new item and the number hyperlink open the label group
 * form through LabelService: a null key opens a new group, and the focused row's key opens an
 * existing one. When that form closes with action show_label_group, the list is refreshed. Disable
 * is cancelled if any selected group has labels that LabelService reports as bound to file types.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.service.LabelService;

import org.apache.commons.lang3.StringUtils;

/**
 * 标签分组
 */
public class LabelGroupListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("add_new".equals(key)) {
            // A null primary key opens the form for a new group.
            LabelService.showLabelGroup(this, null);
        }
    }

    /**
     * 列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // 打开标签分组页面
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            // Uses the focused row's key, not the selected rows.
            LabelService.showLabelGroup(this, getFocusRowPkId());
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("show_label_group".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 禁用时判断
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("disable".equals(operateKey)) {

            ListSelectedRowCollection rows = getSelectedRows();
            // With no selected rows, disable goes ahead without checks.
            if (rows == null || rows.isEmpty()) {
                return;
            }

            // Rows that are null, have no number, or have no bound file types are skipped. The
            // first blocking group ends the loop.
            for (ListSelectedRow selectedRow : rows) {
                if (selectedRow == null) {
                    continue;
                }
                String labelGroupNumber = selectedRow.getNumber();
                if (StringUtils.isEmpty(labelGroupNumber)) {
                    continue;
                }
                List<String> bindedConfigType = LabelService.getBindedFileType(labelGroupNumber);
                if (bindedConfigType == null || bindedConfigType.isEmpty()) {
                    continue;
                }
                String labelGroupName = selectedRow.getName();
                this.getView().showTipNotification(
                        ResManager.loadKDString("标签分组【%1$s】中的标签已关联文件类型，请先在影像文件类型中修改标签再禁用",
                        "LabelGroupListPlugin_1", "imc-bds-formplugin", labelGroupName));
                // Cancelling stops the whole operation, so no selected group is disabled.
                args.setCancel(true);
                return;
            }
        }
    }

}
