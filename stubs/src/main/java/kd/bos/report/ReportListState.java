/*
 * Stand-in for the host platform's client state of a report list: the rows the user selected and
 * the state of the last cell action (its "fieldKey": the column of a clicked link).
 */
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

public class ReportListState {

    private int[] selectedRows = new int[0];

    private final Map<String, Object> state = new HashMap<>();

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Map<String, Object> getState() {
        return state;
    }
}
