/*
 * Stand-in for the host platform's bill list control: the entity listed, the rows a user selected
 * and the focused row.
 */
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.DataStore;

public class BillList extends Control {

    private final String entityId;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private final EntryState entryState = new EntryState();

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return DataStore.type(entityId);
    }

    public String getEntityId() {
        return entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The list's selection state: whether the user selected every row of every page. */
    public static class EntryState {

        private boolean selectAllRows;

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }
}
