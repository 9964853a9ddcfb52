/*
 * Backfills the apply_rule field of every bds_bill record from its sign_flag and all_e_flag values
 * when update_bill_button is clicked. It then saves all loaded bills in one update and reports
 * success.
 */
package kd.imc.bds.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.MetadataUtil;

public class BillUpdatePlugin extends LicenseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"update_bill_button"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (key.equals("update_bill_button")) {
            updateImageMode();
        }
    }

    public void updateImageMode() {
        String fields = MetadataUtil.getFields("bds_bill");
        // An empty filter array loads all bills, with every field that MetadataUtil lists for the
        // entity.
        DynamicObject[] bills = BusinessDataServiceHelper.load("bds_bill", fields, new QFilter[]{});

        for (DynamicObject bill : bills) {
            String signFlag = bill.getString("sign_flag");
            String allEFlag = bill.getString("all_e_flag");

            // A missing flag defaults to basis; sign_flag 1 gives match whatever all_e_flag holds.
            if (StringUtils.isEmpty(signFlag) || StringUtils.isEmpty(allEFlag)) {
                bill.set("apply_rule", "basis");
            } else if (signFlag.equals("1")) {
                bill.set("apply_rule", "match");
            } else if (signFlag.equals("0") && (allEFlag.equals("1") || allEFlag.equals("3"))) {
                bill.set("apply_rule", "sync");
            } else if (signFlag.equals("0") && allEFlag.equals("0")) {
                bill.set("apply_rule", "basis");
            }
        }

        SaveServiceHelper.update(bills);
        getView().showTipNotification("历史数据修复成功");
    }
}
