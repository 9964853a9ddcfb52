/*
 * Adds ImageModeSaveOperateValidator to this operation, so its organisation checks run as part of
 * it.
 */
package kd.imc.bds.formplugin.config.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 影像模式保存操作插件
 */

public class ImageModeSaveOperationPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ImageModeSaveOperateValidator());
    }
}
