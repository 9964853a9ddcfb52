/*
 * Shows the signing summary: when the new data model is created, label labelap gets text built
 * from the billCount, invoiceCount and attachCount custom parameters passed to this form.
 */
package kd.imc.bds.formplugin.scan;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.imc.bds.common.license.LicenseFormPlugin;

public class ScanFinishPlugin extends LicenseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        Label label = this.getControl("labelap");
        label.setText("本次签收" + custom.get("billCount") + "份单据，共计" + custom.get("invoiceCount") + "张发票，" + custom.get("attachCount") + "份附件");
    }
}
