/*
 * Stand-in for the host platform's grid of a sub-entry: the rows of the sub-entry under the
 * current row of its parent entry (see BillModel).
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SubEntryGrid extends EntryGrid {

    public SubEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
