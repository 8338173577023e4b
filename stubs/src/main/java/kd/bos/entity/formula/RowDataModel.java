/*
 * Stand-in for the host platform's row model of formulas: reads and writes the fields of one row
 * (an entry row, or the bill itself for its header) through the screen's data model.
 */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final String entryName;

    private final IDataModel model;

    private DynamicObject rowContext;

    public RowDataModel(String entryName, IDataModel model) {
        this.entryName = entryName;
        this.model = model;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** Sets the field on the row: on the header when the row is the bill, else on the entry row at its index. */
    public void setValue(String field, Object value) {
        int rowIndex = model.getEntryEntity(entryName).indexOf(rowContext);
        if (model.getDataEntityType().getName().equals(entryName) || rowIndex < 0) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, rowIndex);
        }
    }
}
