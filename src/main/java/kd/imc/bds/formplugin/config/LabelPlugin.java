/*
 * Fills a new label record. Its number comes from the entity's code rule, falling back to
 * UUID.getBatchNumber when that yields nothing, and the groupId custom parameter, when given,
 * presets the group field.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class LabelPlugin extends LicenseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        //生成单号
        String number = CodeRuleServiceHelper.getNumber(this.getView().getEntityId(), this.getModel().getDataEntity(), null);
        if(StringUtils.isEmpty(number)) number = UUID.getBatchNumber();
        Object groupId = this.getView().getFormShowParameter().getCustomParam("groupId");
        if(groupId != null)
        {
            this.getModel().setValue("group",groupId);
        }
        this.getModel().setValue("number",number);
    }
}
