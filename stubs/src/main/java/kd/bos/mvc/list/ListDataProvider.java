/*
 * Stand-in for the host platform's data provider of a list: reads a page of the listed entity's
 * bills from the store that hold on the list's filters.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class ListDataProvider {

    /** Whether, with every row selected, the list reads only primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** The listed entity and the list's filters, set by the list before it reads a page. */
    private String entityId;

    private List<QFilter> filters = List.of();

    /** The bills of the entity that hold on the filters, rows start to start + limit. */
    public DynamicObjectCollection getData(String entityId, List<QFilter> filters, int start, int limit) {
        this.entityId = entityId;
        this.filters = filters;
        return getData(start, limit);
    }

    /** The list's filters. */
    public List<QFilter> getQFilters() {
        return filters;
    }

    /** The page of the listed entity's bills that hold on the list's filters. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = DataStore.select(entityId, filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(DataStore.type(entityId), null);
        for (int i = start; i < found.size() && i < start + limit; i++) {
            page.add(DataStore.copy(found.get(i)));
        }
        return page;
    }
}
