/*
 * Resubmits selected archive log rows for storage on bar_resave. It loads each selected record of
 * the list's own entity and rebuilds an ExpenseBean from the JSON in its json_tag field. Each bean
 * goes to ImageSaveService.saveThread, and then the plugin reports success and refreshes the list.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.expense.ImageSaveService;
import kd.imc.bds.common.expense.bean.ExpenseBean;

/**
 * 归档入库
 */
public class ExpenseFileListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if (StringUtils.equals("bar_resave", itemKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            if (billList.getSelectedRows().size() < 1) {
                this.getView().showTipNotification("请重新选择之后再进行操作。");
                return;
            }
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            // The entity type comes from the list's bill form id, so the plugin works on whichever
            // log list it is attached to.
            DynamicObject[] logs = BusinessDataServiceHelper.load(pkValues, BusinessDataServiceHelper.newDynamicObject(billList.getBillFormId()).getDynamicObjectType());
            for (DynamicObject log : logs) {
                String json = log.getString("json_tag");
                ImageSaveService iss = new ImageSaveService();
                iss.saveThread(ExpenseBean.getInstance(JSONObject.parseObject(json)));
            }
            // The success notice is shown whatever saveThread does with each bean.
            this.getView().showSuccessNotification("操作成功。");
            this.getView().invokeOperation("refresh");
        }
    }
}
