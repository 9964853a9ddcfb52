/*
 * Before the operation's transaction, sets the enable field on each of its entities: the operation
 * key enable writes "1", and any other key, such as disable, writes "0".
 */
package kd.imc.bds.formplugin.config.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description 启用、禁用操作插件：启用时置为"1"，其他操作置为"0"
 */
public class BillSysConfigEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds enable to the loaded fields, so the entities carry the property that
        // beforeExecuteOperationTransaction writes.
        e.getFieldKeys().add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        String opKey = e.getOperationKey();
        String type = StringUtils.equals(opKey, "enable") ? "1" : "0";
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("enable", type);
        }
    }
}
