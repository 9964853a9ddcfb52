package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the platform's event before an operation runs: a plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate operate) {
        super(operate);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
