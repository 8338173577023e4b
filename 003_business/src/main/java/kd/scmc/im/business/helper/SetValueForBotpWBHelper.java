package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 反写字段: the quantities later bills write back on a purchase-in or sales-out row start from
 * the row's own quantity: nothing joined (joinpriceqty, joinpricebaseqty 0), everything remaining
 * (remainjoinpriceqty, remainjoinpricebaseqty = qty, baseqty). Fields a bill lacks are skipped.
 */
public class SetValueForBotpWBHelper {

    /** A purchase-in row's quantity or unit changed. */
    public static void purInSetValueByQtyChange(IDataModel model, int rowIndex) {
        // Called after the change is applied, so the remaining quantities copy the row's new qty
        // and baseqty.
        reset(model, rowIndex);
    }

    /** A purchase-in bill was copied: no row has been joined yet. */
    public static void purInAfterCopyData(IDataModel model) {
        resetAll(model);
    }

    /** A purchase-in bill came through the web API. */
    public static void purInSetValueByWabApi(IDataModel model) {
        resetAll(model);
    }

    /** A sales-out bill was copied: no row has been joined yet. */
    public static void salOutAfterCopyData(IDataModel model) {
        resetAll(model);
    }

    /** A sales-out row's quantity, unit or unit cost changed. */
    public static void salOutSetValueByPropChange(IDataModel model, int rowIndex) {
        reset(model, rowIndex);
    }

    private static void resetAll(IDataModel model) {
        // The row count is read on every pass, so every row of billentry is reset.
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            reset(model, row);
        }
    }

    private static void reset(IDataModel model, int rowIndex) {
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        set(model, row, "joinpriceqty", null, rowIndex);
        set(model, row, "joinpricebaseqty", null, rowIndex);
        set(model, row, "remainjoinpriceqty", "qty", rowIndex);
        set(model, row, "remainjoinpricebaseqty", "baseqty", rowIndex);
    }

    private static void set(IDataModel model, DynamicObject row, String field, String from, int rowIndex) {
        // A field missing from the bill's entity gives no property and is skipped. This lets one
        // helper serve both purchase-in and sales-out bills.
        if (model.getProperty(field) != null) {
            // A null source field means joined, which restarts at zero. Otherwise the row's own
            // quantity is copied: qty 5 gives remainjoinpriceqty 5 and joinpriceqty 0.
            Object value = from == null ? java.math.BigDecimal.ZERO : row.getBigDecimal(from);
            DataChangeHelper.setValue(model, field, value, rowIndex, false);
        }
    }
}
