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

    private Long tableId;

    private Long entryId;

    /** An entry row: the entry's table, the bill's table, the bill and the row. */
    public BFRowId(Long tableId, Long mainTableId, Long billId, Long entryId) {
        this(mainTableId, billId);
        this.tableId = tableId;
        this.entryId = entryId;
    }

    /** The entry row's id (the bill's id for a bill-level link). */
    public Long getEntryId() {
        return entryId == null ? billId : entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    /** The table of the row; the stand-in keeps one table per entity. */
    public Long getTableId() {
        return tableId == null ? mainTableId : tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
