/*
 * Recomputes a bill row's price, tax and amount fields in a form's data model after a field
 * change. A row field change recomputes only the rows in the change set, a header field change
 * recomputes every billentry row, and any other field is ignored. Each row is worked out from its
 * quantity, tax rate, leading price and discount, rounded to the currency's precisions, and
 * written only to the fields the model has.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.DataChangeHelper;

/**
 * 价税计算: a bill row's prices, discount, tax and amounts, in the bill's currency and (times the
 * exchange rate) in the local currency.
 * <p>
 * With tax included (header istax) the price with tax (priceandtax) leads: price = priceandtax /
 * (1 + taxrate %); otherwise the price leads: priceandtax = price × (1 + taxrate %). The discount is
 * a rate in % of the leading price (discounttype A) or an amount off each unit (B); the actual
 * prices are the discounted ones. Amounts are qty × actual price; the discount amount is what the
 * discount takes off the line.
 */
public class TaxAlgorithmForForm {

    /** Changes that recompute the changed row. */
    private static final Set<String> ROW_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "priceandtax", "taxrate",
        "taxrateid", "discounttype", "discountrate", "unit", "material"));

    /** Changes that recompute every row. */
    private static final Set<String> BILL_FIELDS = new HashSet<>(Arrays.asList("exchangerate", "istax", "currency",
        "settlecurrency"));

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final IFormView view;

    public TaxAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    /** Recomputes the rows a field change touches. */
    public void calByChange(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        if (BILL_FIELDS.contains(field)) {
            calByChange(field);
            return;
        }
        if (!ROW_FIELDS.contains(field)) {
            return;
        }
        for (ChangeData change : e.getChangeSet()) {
            if (change.getRowIndex() >= 0) {
                calRow(change.getRowIndex());
            }
        }
    }

    /** Recomputes every row after a change of a header field (such as "exchangerate"). */
    public void calByChange(String field) {
        IDataModel model = view.getModel();
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            calRow(row);
        }
    }

    private void calRow(int row) {
        IDataModel model = view.getModel();
        boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
        BigDecimal qty = decimal(model.getValue("qty", row));
        // The percent becomes a fraction at ten decimal places, so 13 gives rate 0.13 and onePlus
        // 1.13.
        BigDecimal rate = decimal(model.getValue("taxrate", row)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal onePlus = BigDecimal.ONE.add(rate);
        // Precisions come from the header currency, falling back to 4 for prices and 2 for amounts
        // when there is no currency or the field is empty.
        int pricePrecision = precision("priceprecision", 4);
        int amountPrecision = precision("amtprecision", 2);
        BigDecimal price = decimal(model.getValue("price", row));
        BigDecimal priceAndTax = decimal(model.getValue("priceandtax", row));
        // With 13% tax, a tax-included priceandtax of 113 gives price 113 / 1.13 = 100.0000, and a
        // tax-excluded price of 100 gives priceandtax 113.0000; the entered value of the other
        // field is overwritten.
        if (isTax) {
            price = priceAndTax.divide(onePlus, pricePrecision, RoundingMode.HALF_UP);
        } else {
            priceAndTax = price.multiply(onePlus).setScale(pricePrecision, RoundingMode.HALF_UP);
        }
        BigDecimal lead = isTax ? priceAndTax : price;
        BigDecimal actualLead = discounted(model, row, lead);
        BigDecimal amount;
        BigDecimal amountAndTax;
        // The amount on the leading side is rounded first and the other amount is derived from it.
        // For example, tax included, qty 3 and actual 113 give amountandtax 339.00 and amount 339
        // / 1.13 = 300.00.
        if (isTax) {
            amountAndTax = qty.multiply(actualLead).setScale(amountPrecision, RoundingMode.HALF_UP);
            amount = amountAndTax.divide(onePlus, amountPrecision, RoundingMode.HALF_UP);
        } else {
            amount = qty.multiply(actualLead).setScale(amountPrecision, RoundingMode.HALF_UP);
            amountAndTax = amount.add(amount.multiply(rate)).setScale(amountPrecision, RoundingMode.HALF_UP);
        }
        // Tax is the difference of the two rounded amounts, so amount plus tax equals amountandtax
        // exactly.
        BigDecimal taxAmount = amountAndTax.subtract(amount);
        // The undiscounted line, qty times the leading price, less the actual line on the same tax
        // side. For example, a 10% rate on 113 with qty 3 gives 339.00 - 305.10 = 33.90.
        BigDecimal discountAmount = qty.multiply(lead).setScale(amountPrecision, RoundingMode.HALF_UP)
                .subtract(isTax ? amountAndTax : amount);
        BigDecimal actualPrice = isTax ? actualLead.divide(onePlus, pricePrecision, RoundingMode.HALF_UP) : actualLead;
        BigDecimal actualTaxPrice = isTax ? actualLead
                : actualLead.multiply(onePlus).setScale(pricePrecision, RoundingMode.HALF_UP);
        set(row, "price", price);
        set(row, "priceandtax", priceAndTax);
        set(row, "actualprice", actualPrice);
        set(row, "actualtaxprice", actualTaxPrice);
        set(row, "amount", amount);
        set(row, "taxamount", taxAmount);
        set(row, "amountandtax", amountAndTax);
        set(row, "discountamount", discountAmount);
        // Local currency values use the header exchange rate, or 1 when the model has no such
        // field; an empty rate reads as zero.
        BigDecimal exRate = model.getProperty("exchangerate") == null ? BigDecimal.ONE
                : decimal(model.getValue("exchangerate"));
        set(row, "curamount", amount.multiply(exRate).setScale(amountPrecision, RoundingMode.HALF_UP));
        set(row, "curtaxamount", taxAmount.multiply(exRate).setScale(amountPrecision, RoundingMode.HALF_UP));
        set(row, "curamountandtax", amountAndTax.multiply(exRate).setScale(amountPrecision, RoundingMode.HALF_UP));
    }

    private BigDecimal discounted(IDataModel model, int row, BigDecimal lead) {
        if (view.getModel().getProperty("discounttype") == null) {
            return lead;
        }
        Object type = model.getValue("discounttype", row);
        BigDecimal discount = decimal(model.getValue("discountrate", row));
        // Type A takes discountrate percent off, so 10 on 113 gives 101.7. Type B takes
        // discountrate off each unit, so 5 on 113 gives 108. Any other type leaves the price as it
        // is.
        if ("A".equals(type)) {
            return lead.subtract(lead.multiply(discount).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        }
        if ("B".equals(type)) {
            return lead.subtract(discount);
        }
        return lead;
    }

    private int precision(String field, int fallback) {
        IDataModel model = view.getModel();
        DynamicObject currency = model.getProperty("currency") == null ? null : (DynamicObject) model.getValue("currency");
        return currency == null || currency.get(field) == null ? fallback : currency.getInt(field);
    }

    private void set(int row, String field, BigDecimal value) {
        IDataModel model = view.getModel();
        if (model.getProperty(field) != null) {
            // Fields the model lacks are skipped, so one routine serves row layouts without some
            // of these columns.
            DataChangeHelper.setValue(model, field, value, row, false);
        }
    }

    private static BigDecimal decimal(Object value) {
        // Null and the empty string read as zero, and other values are parsed from their text, so
        // an Integer 5 becomes 5; text that is not a number throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value
                : value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
