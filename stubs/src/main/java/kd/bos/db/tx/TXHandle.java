package kd.bos.db.tx;

import kd.bos.host.DataStore;

/**
 * Stand-in for a transaction of the platform: it keeps the store as it was when it opened; closed after
 * markRollback, it puts the store back, so the rows saved or deleted inside it are undone.
 */
public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
