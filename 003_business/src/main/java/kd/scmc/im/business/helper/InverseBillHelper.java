package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 红字单据: a bill whose inventory scheme runs in the return direction (bizdirection "1") carries
 * its quantities and amounts as negative numbers, shown in red.
 */
public class InverseBillHelper {

    /** Page-cache key listing the columns the screen shows in red. */
    public static final String RED_COLUMNS = "redcolumns";

    /**
     * Quantity and amount columns. Any the form lacks are dropped by existing() before use.
     */
    private static final String[] COLUMNS = {"qty", "baseqty", "qtyunit2nd", "amount", "taxamount", "amountandtax",
        "curamount", "curtaxamount", "curamountandtax", "discountamount", "materialcost"};

    /** The entry columns that are negative on a red bill of the entity. */
    public static String[] getNeedInverseColumns(String entity) {
        // Returns a copy each call, so callers cannot change the shared array.
        return COLUMNS.clone();
    }

    /** Whether the bill's inventory scheme runs in the return direction. */
    public static boolean isNegativeBill(IDataModel model) {
        if (model.getProperty("invscheme") == null) {
            return false;
        }
        DynamicObject scheme = (DynamicObject) model.getValue("invscheme");
        // Compared as a string, so a scheme with a null direction counts as blue.
        return scheme != null && "1".equals(scheme.getString("bizdirection"));
    }

    /** Turns every positive value of the columns on every row negative. */
    public static void setInverseValues(IDataModel model, String[] columns) {
        int rows = model.getEntryRowCount("billentry");
        // Only columns the form has, so getValue is never asked for a missing property.
        for (String column : existing(model, columns)) {
            for (int row = 0; row < rows; row++) {
                Object value = model.getValue(column, row);
                // Zero and negative values are left alone, so a second run does not turn a red
                // value back to positive.
                if (value instanceof BigDecimal && ((BigDecimal) value).signum() > 0) {
                    DataChangeHelper.setValue(model, column, ((BigDecimal) value).negate(), row, false);
                }
            }
        }
    }

    /** Marks the columns red on a red bill and clears the mark on a blue one. */
    public static void setNegativeColumnColor(IFormView view, String[] columns) {
        if (isNegativeBill(view.getModel())) {
            setRedColumn(view, columns);
        } else {
            // Removing the key clears marks left by an earlier return-direction scheme.
            view.getPageCache().remove(RED_COLUMNS);
        }
    }

    /** Marks the columns the entity has red. */
    public static void setRedColumn(IFormView view, String[] columns) {
        // Stored as comma-joined names; if none of the columns exist the value is an empty string.
        view.getPageCache().put(RED_COLUMNS, String.join(",", existing(view.getModel(), columns)));
    }

    private static List<String> existing(IDataModel model, String[] columns) {
        List<String> found = new ArrayList<>();
        for (String column : columns) {
            if (model.getProperty(column) != null) {
                found.add(column);
            }
        }
        return found;
    }
}
