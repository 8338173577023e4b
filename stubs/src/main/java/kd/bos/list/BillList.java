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

    private String billFormId;

    private final ListFilterParameter filterParameter = new ListFilterParameter();

    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    private final java.util.List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new java.util.ArrayList<>();

    private kd.bos.dataentity.entity.DynamicObjectCollection rows;

    /** The entity whose bills the list shows (else the entity it was made for). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /**
     * Reads the rows again: the filter parameter's filters, extended by the set-filter listeners,
     * through the data provider a listener hands (else the plain one), the first 1000 rows.
     */
    public void refresh() {
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this);
        event.setQFilters(filterParameter.allFilters());
        setFilterListeners.forEach(listener -> listener.setFilter(event));
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        providerListeners.forEach(listener -> listener.createListDataProvider(args));
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider()
                : args.getListDataProvider();
        rows = provider.getData(billFormId == null ? entityId : billFormId, event.getQFilters(), 0, 1000);
    }

    /** The rows the last refresh read (null before one). */
    public kd.bos.dataentity.entity.DynamicObjectCollection getRows() {
        return rows;
    }

    /** The list's selection state: whether the user selected every row of every page. */
    public static class EntryState {

        private boolean selectAllRows;

        /**
         * Nothing in this stub sets the flag, so it always reads false, while the platform's list
         * reports true once the user selects every row.
         */
        public boolean isSelectAllRows() {
            return selectAllRows;
        }
    }
}
