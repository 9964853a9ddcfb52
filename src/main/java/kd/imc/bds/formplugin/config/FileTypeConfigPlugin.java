/*
 * Handles the file type config form. A new record gets a number from the code rule, or a UUID
 * batch number when the rule gives an empty one, and then default flags. Unless bds_config
 * canEditFileTypeConfig is "1", afterBindData locks fields: sys_recog_type when business_type is
 * not "4", the header fields when config_sys_add is "1", and the fields of each entry row whose
 * sys_add is "1". Deleting entry rows is cancelled if any selected row is preset, unless
 * file_type_delete_whitelist is "1".
 */
package kd.imc.bds.formplugin.config;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class FileTypeConfigPlugin extends LicenseFormPlugin {

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 编号字段的值唯一，手动生成
        String number = CodeRuleServiceHelper.getNumber(this.getView().getEntityId(), this.getModel().getDataEntity(), null);
        // An empty number from the code rule, for example when no rule applies, falls back to a
        // generated batch number.
        if (StringUtils.isEmpty(number)) {
            number = UUID.getBatchNumber();
        }
        this.getModel().setValue("number", number);
        // Runs after the number is set. It sets business_type to "4", which keeps sys_recog_type
        // editable when afterBindData runs.
        initNew();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String canEdit = ImcConfigUtil.getValue("bds_config", "canEditFileTypeConfig");
        // "1" skips every lock below, so all fields stay editable.
        if ("1".equals(canEdit)) {
            return;
        }

        String businessType = (String) getModel().getValue("business_type");
        if (!"4".equals(businessType)) {
            this.getView().setEnable(false, "sys_recog_type");
        }

        // 系统预置的配置不允许修改
        List<String> sysHide = Arrays.asList("number", "business_type", "name", "match_level", "config_sys_add", "need_check", "invoice_type", "contain_code_no", "can_generate_pdf");

        Object configSysAdd = getModel().getValue("config_sys_add");
        // String.valueOf turns null into "null", so a missing flag never locks the header.
        if ("1".equals(String.valueOf(configSysAdd))) {
            this.getView().setEnable(false, sysHide.toArray(new String[]{}));
        }

        int rowCount = this.getModel().getEntryRowCount("entryentity");
        List<String> fieldKeys = Arrays.asList("filed_no", "filed_name", "filed_type", "edit_field", "type_enum", "make_match", "scan_show", "view_show", "can_edit", "edit_not_empty", "sys_add");

        // Locking is per row: only rows whose sys_add is "1" have their listed fields disabled,
        // and other rows stay editable.
        for (int i = 0; i < rowCount; i++) {
            Object sysAdd = this.getModel().getValue("sys_add", i);
            if ("1".equals(String.valueOf(sysAdd))) {
                this.getView().setEnable(false, i, fieldKeys.toArray(new String[]{}));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // 删除明细时，做校验
        if ("deleteentry".equals(operate.getOperateKey())) {
            String canEdit = ImcConfigUtil.getValue("bds_config", "file_type_delete_whitelist");
            // Uses its own config key, separate from canEditFileTypeConfig.
            if ("1".equals(canEdit)) {
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The first preset row found cancels the whole delete, so no selected row is removed.
            // An empty selection lets the delete go ahead.
            for (int row : selectRows) {
                Object sysAdd = this.getModel().getValue("sys_add", row);
                if ("1".equals(String.valueOf(sysAdd))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置的分录不允许删除", "FileTypeConfigPlugin_1", "imc-bds-formplugin"));
                    return;
                }
            }
        }

    }

    /**
     * 初始化新增参数
     */
    private void initNew() {
        // New records start with recognition, signing and switch support set to "0", and
        // business_type set to "4".
        this.getModel().setValue("sys_support_recog", "0");
        this.getModel().setValue("sys_support_sign", "0");
        this.getModel().setValue("support_switch", "0");
        this.getModel().setValue("business_type", "4");
        this.getModel().setValue("support_switch", "0");
    }
}
