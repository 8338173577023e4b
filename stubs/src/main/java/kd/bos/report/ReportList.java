/*
 * Stand-in for the host platform's report list control ("reportlistap"): its columns (given to the
 * launcher's report kind by --columns), the rows of the last query and the link-click listeners.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<AbstractReportColumn> columns = new ArrayList<>();

    private final List<DynamicObject> rows = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public ReportList(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The list's columns: the same objects on every call. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rows the list shows (the launcher fills them from the query). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int rowIndex) {
                return rows.get(rowIndex);
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }
        };
    }

    private boolean defaultSelectRow;

    /** Whether the list selects a row by default (its first) after a query. */
    public boolean isDefaultSelectRow() {
        return defaultSelectRow;
    }

    public void setDefaultSelectRow(boolean defaultSelectRow) {
        this.defaultSelectRow = defaultSelectRow;
    }

    private final ReportListState entryState = new ReportListState();

    /** The list's client state: selected rows and the clicked cell's field (the same object on every call). */
    public ReportListState getEntryState() {
        return entryState;
    }
}
