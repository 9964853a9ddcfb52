package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed lock: one lock per key in this process; closing releases a
 * lock this instance holds.
 */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public synchronized boolean tryLock() {
        if (!held) {
            held = HELD.add(key);
        }
        return held;
    }

    /**
     * Waits up to the time given for the lock.
     */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!tryLock() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return held;
    }

    public synchronized void unlock() {
        if (held) {
            HELD.remove(key);
            held = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
