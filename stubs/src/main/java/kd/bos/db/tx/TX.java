package kd.bos.db.tx;

/**
 * Stand-in for the platform's transactions: requiresNew opens a transaction over the in-memory store.
 */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
