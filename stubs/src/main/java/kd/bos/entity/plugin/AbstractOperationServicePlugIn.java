package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Stand-in for the platform's operation service plug-in: the events of an operation on its data
 * entities, in the order the host's operation runner (kd.bos.host.HostOperation) fires them.
 */
public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
