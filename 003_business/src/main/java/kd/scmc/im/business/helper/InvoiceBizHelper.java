package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 发票业务类型: the invoice business type of purchase bills, and the deductible tax that follows
 * from it on purchase-in rows.
 */
public class InvoiceBizHelper {

    /** 缺省发票业务类型 (the one the purchase screens default to) */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    /** 形式发票业务类型 */
    private static final Long PROFORMA_INVOICE_BIZ = 1571047306646894592L;

    /**
     * Fills an empty invoice business type: the one the application uses for the supplier's
     * invoice category, else the default one. A filled type is kept.
     */
    public static void handleInvoiceBizNull(DynamicObject bill, String appId) {
        // A type already filled is never overwritten.
        if (bill.getDynamicObject("invoicebiztype") != null) {
            return;
        }
        DynamicObject supplier = bill.getDynamicObject("supplier");
        DynamicObject invoiceType = supplier == null ? null : supplier.getDynamicObject("invoicecategory");
        DynamicObject invoiceBizType = null;
        // Without a supplier invoice category or an app id, the default type is used directly.
        if (invoiceType != null && appId != null) {
            invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                    "CommonHelperService", "getInvoiceBizType", invoiceType.getLong("id"), appId);
        }
        if (invoiceBizType == null) {
            // If the default cannot be loaded, a bare object holding only its id is set, so the
            // bill still refers to the default type.
            invoiceBizType = BusinessDataServiceHelper.loadSingleFromCache(DEFAULT_INVOICE_BIZ, "bd_invoicebiztype");
        }
        if (invoiceBizType == null) {
            invoiceBizType = BusinessDataServiceHelper.newDynamicObject("bd_invoicebiztype");
            invoiceBizType.set("id", DEFAULT_INVOICE_BIZ);
        }
        bill.set("invoicebiztype", invoiceBizType);
    }

    /** 是否采购入库单: the deductible tax of purchase rows applies to purchase-in bills. */
    public static boolean isPurInBillType(DynamicObject bill) {
        return "im_purinbill".equals(bill.getDynamicObjectType().getName());
    }

    /** 发票业务类型F7: the audited, enabled invoice business types. */
    public static void invoiceBizSelect(kd.bos.form.IFormView view, kd.bos.list.ListShowParameter showParameter) {
        // Keeps only audited ("C") and enabled types. The filter is added to the existing ones,
        // not put in their place.
        showParameter.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("status", "=", "C")
                .and("enable", "=", "1"));
    }

    /** 发票业务类型变化: every row's deductible rate follows the new type (see {@link #taxPayerChange}). */
    public static void invoiceBizChange(kd.bos.entity.datamodel.IDataModel model, DynamicObject invoiceBiz) {
        // Every row is recomputed, because the deductible rate depends on the bill-level type.
        int rows = model.getEntryRowCount("billentry");
        for (int row = 0; row < rows; row++) {
            taxPayerChange(model, row);
        }
    }

    /**
     * 纳税人类型变化: the row's deductible rate is its tax rate for a general taxpayer ("1") on the
     * default or proforma invoice business type, else 0.
     */
    public static void taxPayerChange(kd.bos.entity.datamodel.IDataModel model, int row) {
        DynamicObject invoiceBiz = (DynamicObject) model.getValue("invoicebiztype");
        Object invoiceBizId = invoiceBiz == null ? null : invoiceBiz.getPkValue();
        // Compared by primary key. With no type set, neither matches, so the rate is 0.
        boolean deductible = DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId);
        Object taxRate = model.getValue("taxrate", row);
        boolean generalTaxPayer = "1".equals(model.getValue("taxpayertype", row));
        // A null tax rate also gives a deductible rate of 0.
        model.setValue("deductiblerate", deductible && generalTaxPayer && taxRate != null ? taxRate : BigDecimal.ZERO, row);
    }

    /**
     * Recomputes each row's deductible tax for the bill's invoice business type: the deductible
     * rate is the tax rate for a general taxpayer ("1") on the default or proforma type, else 0;
     * the deductible amount is that share of the row's tax (in currency precision) and the cost
     * amount is the tax-inclusive amount less it.
     */
    public static void handleAlgorithmSubmit(DynamicObject bill) {
        DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
        Object invoiceBizId = invoiceBiz == null ? null : invoiceBiz.getPkValue();
        boolean deductible = DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId);
        DynamicObject currency = bill.getDynamicObject("currency");
        // Uses 2 decimals when the bill has no currency.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            // Example: curamountandtax 113, curamount 100, tax rate 13, taxpayer type "1", default
            // type. The deductible rate is 13 and the deductible amount (113-100)*13/13 = 13.00,
            // so the cost amount is 100. A row that does not qualify gets 0, 0 and 113.
            BigDecimal deductibleRate = deductible && "1".equals(entry.getString("taxpayertype")) ? taxRate : BigDecimal.ZERO;
            BigDecimal amountAndTax = entry.getBigDecimal("curamountandtax");
            BigDecimal deductibleAmt = BigDecimal.ZERO;
            // A zero tax rate skips the division. The deductible amount stays 0, and the cost is
            // the whole tax-inclusive amount.
            if (taxRate.signum() != 0) {
                deductibleAmt = amountAndTax.subtract(entry.getBigDecimal("curamount")).multiply(deductibleRate)
                        .divide(taxRate, precision, RoundingMode.HALF_UP);
            }
            entry.set("deductiblerate", deductibleRate);
            entry.set("curdeductibleamt", deductibleAmt);
            entry.set("intercostamt", amountAndTax.subtract(deductibleAmt));
        }
    }
}
