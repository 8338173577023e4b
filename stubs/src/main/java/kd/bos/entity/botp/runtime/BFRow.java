/*
 * Stand-in for the host platform's bill-link row: a row of a bill (its id) and the row it was
 * made from (its source id).
 */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    /** The source row: its entity's table and the source bill's id. */
    public BFRowId getSId() {
        return sId;
    }
}
