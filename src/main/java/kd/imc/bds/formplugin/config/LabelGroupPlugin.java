/*
 * Gives each new label group a number from the entity's code rule, or a UUID batch number when the
 * rule gives an empty one.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 标签分组
 */
public class LabelGroupPlugin extends LicenseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 编号字段的值唯一，手动生成
        String number = CodeRuleServiceHelper.getNumber(this.getView().getEntityId(), this.getModel().getDataEntity(), null);
        // An empty code-rule result, for example when no rule applies, triggers the fallback.
        if (StringUtils.isEmpty(number)) {
            number = UUID.getBatchNumber();
        }
        this.getModel().setValue("number", number);
    }
}
