package kd.bos.db.tx;

/**
 * Stand-in for the platform's transactions: a new transaction over the in-memory store (see TXHandle).
 */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
