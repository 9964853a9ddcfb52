package kd.imc.bds.formplugin.config;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LabelPermitPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The same success notification follows every successful operation on this form, whatever its key.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().showSuccessNotification("操作成功");
        }
    }
}
