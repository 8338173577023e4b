/*
 * Stand-in for the host platform's bill-link row id: a bill, by its entity's table and its id.
 */
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;

    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    /** The table of the row; the stand-in keeps one table per entity. */
    public Long getTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
