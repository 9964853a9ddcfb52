/*
 * Handles the custom classification config list. It reads the custom parameter isSelect from the
 * form show parameter. When isSelect is "1", the list is in selection mode: maintenance buttons
 * are hidden and the number hyperlink is switched off. When the list is not in selection mode,
 * only the return button is hidden. After a disable or enable operation succeeds, each selected
 * bds_cus_classify_config row is reloaded and saved with data_status "2" or "1". A tblnew
 * operation is rejected when the model's name is longer than 14 characters.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义分类配置-列表插件
 */
public class CusClassifyConfigListPlugin extends LicenseListPlugin {

    /**
     * 启用使用
     */
    private static final String ENABLE_USING = "1";

    /**
     * 禁止使用
     */
    private static final String FORBIDDEN = "2";

    /**
     * Entity key that changeDataStatus passes to loadSingle when it reloads each selected row.
     */
    private static final String BDS_CUS_CLASSIFY_CONFIG = "bds_cus_classify_config";

    /**
     * The body is empty and super is not called, so the superclass code for this event does not
     * run; the next two overrides behave the same way.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    /**
     * 是否显示单位纳税人信息列表
     */
    private void setOrgNapVisible(Boolean flag) {
        this.getView().setVisible(flag, "org_advconap");
    }


    /**
     * 打开列表时,隐藏工具项
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing parameter gives null, and StringUtils.equals(null, "1") is false, so a list
        // opened without isSelect takes the else branch.
        String isSelect = (String) this.getView().getFormShowParameter().getCustomParam("isSelect");
        // 如果是业务单据的参数isSelect等于1 隐藏
        if (StringUtils.equals(isSelect, "1")) {
            // In selection mode the new, delete, disable, name-history, ap and close items are all
            // hidden.
            this.getView().setVisible(Boolean.FALSE,
                    "tblnew", "tbldel", "tbldisable", "tblnamehistory", "baritemap", "tblclose");
        } else {
            // Any value other than "1", including a missing one, hides only the return item.
            this.getView().setVisible(Boolean.FALSE, "tblreturn");
        }
    }

    /**
     * 列表超链接点击事件-配置信息页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        String isSelect = (String) this.getView().getFormShowParameter().getCustomParam("isSelect");
        if (StringUtils.equals(key, "number") && StringUtils.equals(isSelect, "1")) {
            // Only a click on the number column is cancelled, and only in selection mode; clicks
            // on other columns, or in normal mode, keep the platform's default action.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // Both parts must hold: the key is disable or enable, and the operation result is non-null
        // and successful. A failed or absent result leaves data_status as it is.
        if ((StringUtils.equals("disable", key) || StringUtils.equals("enable", key))
                && evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
            // Runs after the platform operation, so when it succeeded data_status is then written
            // again for each selected row.
            changeDataStatus(key);
        }
    }

    /**
     * 状态改变
     */
    private void changeDataStatus(String key) {
        // Reads the primary keys from the billlistap control and does one load and one save per
        // row; with no selected rows the loop does nothing.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object primaryKeyValue : primaryKeyValues) {
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(primaryKeyValue, BDS_CUS_CLASSIFY_CONFIG);
            // 禁用操作
            if (StringUtils.equals(key, "disable")) {
                // Disable writes FORBIDDEN ("2") and enable writes ENABLE_USING ("1");
                // changeDataStatus is only called with one of these two keys.
                dynamicObject.set("data_status", FORBIDDEN);
            } else if (StringUtils.equals(key, "enable")) { // 启用操作
                dynamicObject.set("data_status", ENABLE_USING);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }


    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operation = (FormOperate) args.getSource();
        String opKey = operation.getOperateKey();
        if ("tblnew".equals(opKey)) {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // String.length counts UTF-16 units, so each Chinese character counts as one. A
            // 14-character name passes; a 15-character name throws, and the exception stops the
            // operation.
            if (null != name && name.getLocaleValue().length() > 14) {
                throw new KDBizException("自定义分类配置名称限制在14个字数以内~ 请重新填写~");
            }
        }
    }
}
