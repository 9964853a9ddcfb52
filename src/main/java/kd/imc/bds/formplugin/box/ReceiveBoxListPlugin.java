/*
 * Turns the bind_bill_num cell of the receive box list into a link that opens the receive bill
 * list as a modal, filtered to the clicked box's receive_box_no.
 */
package kd.imc.bds.formplugin.box;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.license.LicenseListPlugin;

public class ReceiveBoxListPlugin extends LicenseListPlugin {

    /**
     * 单击超链接或触发 OpenStyle 事件时触发。
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String filedName = args.getFieldName();
        if ("bind_bill_num".equals(filedName)) {
            // Cancelling the event stops the platform's own link handling for this field; other
            // fields fall through to it untouched.
            args.setCancel(true);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bds_receive_bill", false);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object rowPk = this.getFocusRowPkId();
            // The box number is read from the database by the focused row's id rather than from
            // the row, so a deleted box gives the not-found tip.
            DynamicObject billBoxInfo = QueryServiceHelper.queryOne("bds_receive_box", "receive_box_no", new QFilter("id", "=", rowPk).toArray());
            if (billBoxInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到盒号", "ReceiveBoxListPlugin_1", "imc-bds-formplugin", new Object[0]));
                return;
            }
            String boxNumber = billBoxInfo.getString("receive_box_no");
            if (StringUtils.isEmpty(boxNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前盒号为空", "ReceiveBoxListPlugin_2", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // The filter set here limits the opened list to bills of this box; for example, box
            // B01 shows only rows whose receive_box_no is B01.
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("receive_box_no", "=", boxNumber);
            listFilterParameter.setFilter(qFilter);
            showParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(showParameter);
        }

    }

}
