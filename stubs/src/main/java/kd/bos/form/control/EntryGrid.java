/*
 * Stand-in for the host platform's entry grid: the rows of one entry, the rows selected, and the
 * row-click and bind-data listeners registered on it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    public void selectRows(int row) {
        this.selectRows = new int[] {row};
    }

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    /** Hyperlink clicks on the grid's cells go to the listener. */
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    /** Recomputes the grid's summary row; the stand-in draws no grid, the model keeps the values. */
    public void summary() {
        // nothing is drawn by the stand-in
    }

    /** The grid's state on the client (the focused field). */
    public EntryState getEntryState() {
        return new EntryState(getView());
    }

    private final List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();

    /** Styles cells of the grid (kept, later styles of a cell win). */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<kd.bos.entity.report.CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** Column properties set on the client (header, vi: 0 hidden, 63 shown), by column then property. */
    private final java.util.Map<String, java.util.Map<String, Object>> columnProperties = new java.util.LinkedHashMap<>();

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, c -> new java.util.LinkedHashMap<>()).put(property, value);
    }

    public java.util.Map<String, java.util.Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    /** Redraws a column's format; the stand-in draws no grid. */
    public void updateColFmt(String column) {
        // nothing is drawn by the stand-in
    }
}
