/*
 * Replays selected ERP push log entries on the bar_repush button. It loads each selected
 * bds_erppush_log record and passes the JSON held in its content_tag field to
 * ImageSyncService.sync, one call per log in load order.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.expense.ImageSyncService;
import kd.imc.bds.common.license.LicenseListPlugin;

public class ErpPushListFormPlugin extends LicenseListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_repush".equals(itemKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            // An empty selection shows a notice and stops before anything is loaded.
            if (billList.getSelectedRows().size() < 1) {
                this.getView().showTipNotification("【影像同步】");
                return;
            }
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] loads = BusinessDataServiceHelper.load(pkValues, BusinessDataServiceHelper.newDynamicObject("bds_erppush_log").getDynamicObjectType());
            ImageSyncService imageSyncService = new ImageSyncService();
            // No result is collected, and the view is neither notified nor refreshed afterwards.
            for (DynamicObject log : loads) {
                String content_tag = log.getString("content_tag");
                imageSyncService.sync(JSONObject.parseObject(content_tag));
            }


        }
    }
}
