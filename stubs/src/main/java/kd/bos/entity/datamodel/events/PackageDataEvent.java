/*
 * Stand-in for the host platform's package-data event of a report list: one cell of a row about to
 * be shown (the source is its column); a plug-in may take the link off that cell.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;

    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    /** The keys of the row's cells shown without a link. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
