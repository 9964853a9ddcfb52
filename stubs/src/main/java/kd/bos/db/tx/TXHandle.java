package kd.bos.db.tx;

import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's transaction handle over the in-memory store: what was stored when it began
 * is put back on close once markRollback was called.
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
