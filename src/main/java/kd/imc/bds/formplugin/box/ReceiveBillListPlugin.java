/*
 * Backs the receive bill list. After a yes/no confirmation it unbinds the selected bills from
 * their receive boxes, and on display it replaces each row's image_status with the value from the
 * bds_bill that shares its image_no. Unbinding reads each selected bill's receive_box_no and
 * applies UnbindBoxOperateService.unbindBox to that box. It then deletes the bills in one call and
 * saves the changed boxes. The list is refreshed only after the user answers Yes.
 */
package kd.imc.bds.formplugin.box;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.formplugin.sdj.service.UnbindBoxOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 收单列表插件
 */
public class ReceiveBillListPlugin extends LicenseListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swapping in MyListDataProvider makes every page of list data pass through its
        // image_status lookup.
        args.setListDataProvider(new MyListDataProvider());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A button keyed unbind, if the form has one, gets this plugin as its click listener.
        Button button = this.getControl("unbind");
        if (button != null) {
            button.addClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("unbind".equals(evt.getItemKey())) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认解绑？", "ReceiveBillListPlugin_1", "imc-bds-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unbindCallBack"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The check compares result values, so only an explicit Yes runs the unbind; any other
        // answer does nothing.
        if ("unbindCallBack".equals(callBackId) && MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()) {
            this.unbindBox();
            // The refresh runs even when unbindBox stopped early or only showed a tip.
            this.getView().invokeOperation("refresh");
        }

    }

    private void unbindBox() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            Map<Object, DynamicObject> newBoxInfo  = new LinkedHashMap<>(rows.size());
            List<Object> needDelBillIds = new ArrayList<>(rows.size());
            for (ListSelectedRow selectedRow : rows) {
                if (selectedRow == null) {
                    continue;
                }
                Object pkValue = selectedRow.getPrimaryKeyValue();
                // 根据单据主键id拿到影像系统中的收单信息
                QFilter idFilter = new QFilter("id", "=", pkValue);
                DynamicObject billInfo = QueryServiceHelper.queryOne("bds_receive_bill", "receive_box_no", idFilter.toArray());
                // A selected id no longer found among receive bills is skipped rather than
                // stopping the run.
                if (billInfo == null) {
                    continue;
                }
                //拿到单据的文件盒号
                String boxNo = billInfo.getString("receive_box_no");
                QFilter boxNoFilter = new QFilter("receive_box_no", "=", boxNo);

                // 根据box_no找到收单盒信息
                DynamicObject boxInfo =  BusinessDataServiceHelper.loadSingle("bds_receive_box", "bind_bill_num, modifier, modifydate, resource", boxNoFilter.toArray());

                if (boxInfo == null) {
                    // 找不到盒号信息
                    this.getView().showTipNotification(ResManager.loadKDString("找不到盒号为%1$s的收单盒", "ReceiveBillListPlugin_3", "imc-bds-formplugin", new Object[]{boxNo}));
                    // Returning here drops every change gathered so far: no bill is deleted and no
                    // box is saved, even for rows handled before this one.
                    return;
                }
                // Only bills whose box was found are queued for deletion, so the deleted bills and
                // the saved boxes come from the same rows.
                needDelBillIds.add(pkValue);
                // Changes to the box stay in memory until the save after the loop; a box met again
                // goes on from its changed copy.
                boxInfo = newBoxInfo.getOrDefault(boxInfo.getPkValue(), boxInfo);
                UnbindBoxOperateService.unbindBox(boxInfo);
                newBoxInfo.put(boxInfo.getPkValue(), boxInfo);
            }
            // 删除已解绑的收单并保存收单盒
            if(!needDelBillIds.isEmpty()){
                // All queued bills go into one in filter; the boxes are saved after the delete,
                // once per distinct box.
                QFilter idFilter = new QFilter("id", "in", needDelBillIds);
                DeleteServiceHelper.delete("bds_receive_bill", idFilter.toArray());
                SaveServiceHelper.save(newBoxInfo.values().toArray(new DynamicObject[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("解绑失败，可解绑的文件盒为空", "ReceiveBillListPlugin_4", "imc-bds-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "ReceiveBillListPlugin_2", "imc-bds-formplugin", new Object[0]));
        }

    }
    /**
     * Page loader for the list; getData returns the same collection it got from the base provider,
     * changed in place.
     */
    static class MyListDataProvider extends ListDataProvider {
        public MyListDataProvider() {
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows == null || rows.isEmpty()) {
                return rows;
            }
            // 判断是否存在image_status字段
            if (!((DynamicObject)rows.get(0)).getDataEntityType().getProperties().containsKey("image_status")) {
                return rows;
            }
            for (DynamicObject row : rows) {
                String imageNo = row.getString("image_no");
                if (StringUtils.isEmpty(imageNo)) {
                    continue;
                }
                QFilter imageNoFilter = new QFilter("image_no", "=", imageNo);
                // One query runs per row that has an image_no; a row with no image_no or no
                // matching bds_bill keeps the image_status it was loaded with.
                DynamicObject billInfo =  QueryServiceHelper.queryOne("bds_bill", "image_status",  imageNoFilter.toArray());
                if (billInfo == null) {
                    continue;
                }
                row.set("image_status", billInfo.getString("image_status"));
            }
            return rows;
        }
    }
}
