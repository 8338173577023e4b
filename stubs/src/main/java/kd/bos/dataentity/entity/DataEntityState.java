/*
 * Stand-in for the host platform's state of a data entity: here whether it came from the database
 * (the store holds it), that is, whether it was saved before.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
