/*
 * Checks the keyword rule entry before the bar_save toolbar click. The click is cancelled if the
 * entry has no rows or if any row has an empty textvalues. The error names the first bad row.
 */
package kd.imc.bds.formplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.imc.bds.common.license.LicenseListPlugin;

/**
 * 关键字规则配置插件
 */
public class KeyWordRuleFormPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(KeyWordRuleFormPlugin.class);


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals("bar_save")) {
            saveCheck(evt);
        }
    }

    /**
     * 检查明细是否为空
     */
    public void saveCheck(BeforeItemClickEvent evt) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        // An empty entry cancels the save before any row is checked.
        if (dynamicObjectCollection.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("关键字规则不能为空!", "KeyWordRuleFormPlugin_1", "imc-bds-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 明细行号，从1开始
        int rowNumber = 0;
        for (DynamicObject dObject : dynamicObjectCollection) {
            // The counter goes up before the check, so the first row is reported as 1. For
            // example, an empty third row gives a message with 3.
            rowNumber++;
            if (StringUtils.isEmpty(dObject.get("textvalues"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("关键字规则的明细第%1$s行的值不能为空!", "KeyWordRuleFormPlugin_2", "imc-bds-formplugin", rowNumber));
                evt.setCancel(true);
                return;
            }
        }
    }
}
