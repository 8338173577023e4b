/*
 * Keeps a bill row's available quantity in step with the inventory balance: clearAvbQty blanks a
 * row's figure when the org or a stock dimension is edited, and setAvbQtyInfo refills every row by
 * summing the matching balance rows. Both do nothing when the form lacks avbqty.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 可用库存: the available quantity (avbqty) of a bill row: the quantity of the inventory balance
 * (im_inv_realbalance) of its org, material, warehouse, location and lot.
 */
public class InvAvbQtyQueryHelper {

    private static final String AVB_QTY = "avbqty";

    /**
     * Edited properties that void a row's figure; an org edit does too.
     */
    private static final String[] DIMENSIONS = {"material", "warehouse", "location", "lotnumber"};

    /** Clears the row's available quantity when one of its dimensions changed. */
    public static void clearAvbQty(String prop, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // A negative index means no row is in play.
        if (rowIndex < 0 || model.getProperty(AVB_QTY) == null) {
            return;
        }
        for (String dimension : DIMENSIONS) {
            if (dimension.equals(prop) || "org".equals(prop)) {
                DataChangeHelper.setValue(model, AVB_QTY, null, rowIndex, false);
                return;
            }
        }
    }

    /** Sets each row's available quantity from the balance. */
    public static void setAvbQtyInfo(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty(AVB_QTY) == null) {
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            DynamicObject material = (DynamicObject) model.getValue("material", row);
            // Without a header org no row is set; a row without material keeps its old figure.
            if (org == null || material == null) {
                continue;
            }
            QFilter filter = new QFilter("org", "=", org.getPkValue()).and("material", "=", material.getPkValue());
            for (String dimension : new String[] {"warehouse", "location", "lotnumber"}) {
                // A dimension the form lacks, or a blank value, adds no condition.
                Object value = model.getProperty(dimension) == null ? null : model.getValue(dimension, row);
                if (value != null && !"".equals(value)) {
                    // Base data is matched by primary key, and plain values such as lot text as
                    // they are.
                    filter.and(dimension, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            // Matching rows are summed, e.g. 5 and 3 give 8; no match gives zero.
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject balance : QueryServiceHelper.query("im_inv_realbalance", "qty", filter.toArray())) {
                qty = qty.add(balance.getBigDecimal("qty"));
            }
            DataChangeHelper.setValue(model, AVB_QTY, qty, row, false);
        }
        // One grid refresh after all rows are set.
        view.updateView("billentry");
    }
}
