/*
 * Stand-in for the host platform's distributed lock: one lock per key in this process; tryLock
 * takes it when nobody holds it and does not wait.
 */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;

    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The same lock in the host's fast mode (no difference in one process). */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            if (locked || !HELD.add(key)) {
                return locked;
            }
            locked = true;
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
