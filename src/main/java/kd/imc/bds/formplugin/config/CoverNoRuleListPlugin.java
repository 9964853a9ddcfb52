/*
 * Cancels the list's view operation when more than one row is selected and shows a tip instead, so
 * view never runs on several rules at once.
 */
package kd.imc.bds.formplugin.config;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.imc.bds.common.license.LicenseListPlugin;

public class CoverNoRuleListPlugin extends LicenseListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "view")) {
            BillList billList = (BillList) this.getControl("billlistap");
            // Only multiple selections are stopped here; zero selected rows passes through.
            if (billList.getSelectedRows().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据查看", "CoverNoRuleListPlugin_1", "imc-bds-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
