/*
 * Stand-in for the host platform's transaction handle: opened by TX, it ends the scope when
 * closed, keeping the writes, or undoing them after markRollback (kd.bos.standin.DataStore).
 */
package kd.bos.db.tx;

import kd.bos.standin.DataStore;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    private boolean closed;

    TXHandle() {
        DataStore.beginTransaction();
    }

    /** Marks the scope so that closing it undoes its writes. */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            DataStore.rollback();
        } else {
            DataStore.commit();
        }
    }
}
