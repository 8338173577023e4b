package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 单据视图: selected rows of an entry grid and refreshing fields of a row.
 */
public class BillViewHelper {

    /** The selected rows of the entry's grid (none when the screen has no such grid). */
    public static int[] getCurrentRowIndexs(IFormView view, String entry) {
        Object grid = view.getControl(entry);
        // A missing control or one that is not an entry grid gives an empty array, never null, so
        // callers can loop without a check.
        return grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
    }

    /** Refreshes the field of the row. */
    public static void updateViewField(IFormView view, int rowIndex, String field) {
        view.updateView(field, rowIndex);
    }

    /** Refreshes the field and the other fields of the row. */
    public static void updateViewField(IFormView view, int rowIndex, String field, String[] others) {
        view.updateView(field, rowIndex);
        for (String other : others) {
            view.updateView(other, rowIndex);
        }
    }

    /** Refreshes the row of the entry. */
    public static void updateViewRow(IFormView view, int rowIndex, String entry) {
        view.updateView(entry, rowIndex);
    }

    /**
     * Locks price and amount of a row by the bill's input-amount switch: a gift row (ispresent)
     * locks both; otherwise amount is editable with the switch on and price with it off.
     */
    public static void initPriceEnable(RowDataEntity row, IFormView view) {
        boolean present = row.getDataEntity().getBoolean("ispresent");
        // Boolean.TRUE.equals reads a null switch value as off, which leaves price editable and
        // amount locked.
        boolean inputAmount = Boolean.TRUE.equals(view.getModel().getValue("inputamount"));
        // Price and amount are never both enabled; a gift row has both disabled whatever the
        // switch.
        view.setEnable(!present && !inputAmount, row.getRowIndex(), "price");
        view.setEnable(!present && inputAmount, row.getRowIndex(), "amount");
    }
}
