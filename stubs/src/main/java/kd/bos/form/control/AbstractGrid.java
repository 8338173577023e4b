/*
 * Stand-in for the host platform's base of the grids of a screen (entry grids and sub-entry
 * grids): the rows selected and the row listeners live in EntryGrid.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public abstract class AbstractGrid extends Control {

    protected AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The rows the user selects (from 0). */
    public abstract void selectRows(int[] rows);

    /** Selects one row (from 0). */
    public abstract void selectRows(int row);
}
