/*
 * Stand-in for the host platform's before-delete-row event: the entry and its rows about to be deleted; a
 * plug-in may cancel the delete.
 */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {

    private final int[] rowIndexs;

    private boolean cancel;

    private kd.bos.dataentity.metadata.IDataEntityProperty entryProp;

    public BeforeDeleteRowEventArgs(kd.bos.dataentity.metadata.IDataEntityProperty entryProp, int[] rowIndexs) {
        this.rowIndexs = rowIndexs;
        this.entryProp = entryProp;
    }

    /** The entry the rows belong to. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
