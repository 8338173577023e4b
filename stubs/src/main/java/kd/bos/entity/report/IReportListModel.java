/*
 * Stand-in for the host platform's model of a report's list: the rows the query returned.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    /** The row at the index (from 0) as an object of the report's columns. */
    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
