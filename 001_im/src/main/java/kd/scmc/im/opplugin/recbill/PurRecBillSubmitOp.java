/*
 * Runs when a bill is submitted and resets each entry's quantity and amount tracking fields. For
 * each entry it fills empty supplier fields from the bill header. It then splits qty and baseqty
 * into a qualified part and a part still awaiting inspection, based on isinspect and emrelease,
 * and sets the remaining and accumulated counters from that split. After the transaction the bills
 * go to the same base-quantity check used by the other operations.
 */
package kd.scmc.im.opplugin.recbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;

/**
 * 采购收料单 - 提交服务事件
 */
public class PurRecBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Entry-level supplier fields that take the header supplier when they are empty. Their order
     * does not matter, because each field is filled independently.
     */
    private static final String[] SUPPLIERKEYS = {"invoicesupplier", "receivesupplier", "providersupplier"};

    /**
     * Lists every quantity, amount, inspection and supplier field read or written in
     * beginOperationTransaction, plus invoicebiztype.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("remaininvbaseqty");
        keys.add("remaininvqty");
        keys.add("curamountandtax");
        keys.add("purchasedqty");
        keys.add("remainpurqty");
        keys.add("purchasedamount");
        keys.add("remainpuramount");
        keys.add("remainjoinpriceqty");
        keys.add("remainjoinpricebaseqty");
        keys.add("joinpriceqty");
        keys.add("joinpricebaseqty");
        keys.add("verifyqty");
        keys.add("verifybaseqty");
        keys.add("unverifyqty");
        keys.add("unverifybaseqty");
        keys.add("totalreturnqty");
        keys.add("totalreturnbaseqty");
        keys.add("remainreturnqty");
        keys.add("remainreturnbaseqty");
        keys.add("isinspect");
        keys.add("emrelease");
        keys.add("totalinspqty");
        keys.add("totalinspbaseqty");
        keys.add("leftinspqty");
        keys.add("leftinspbaseqty");
        keys.add("totalunqualreturnqty");
        keys.add("totalunqualreturnbaseqty");
        keys.add("leftunqualreturnqty");
        keys.add("leftunqualreturnbaseqty");
        keys.add("concessionqty");
        keys.add("concessionbaseqty");
        keys.add("invoicesupplier");
        keys.add("receivesupplier");
        keys.add("providersupplier");
        keys.add("invoicebiztype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A null header supplier is passed through as null, and setEntrySupplier then leaves
            // all three entry fields untouched.
            Object supplier = bill.get("supplier");
            for (DynamicObject entry : entrys) {
                setEntrySupplier(entry, supplier == null ? null : (DynamicObject) supplier, SUPPLIERKEYS);
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal amount = entry.getBigDecimal("curamountandtax");

                // The purchased amount restarts at zero, so the whole tax-inclusive amount counts
                // as remaining.
                entry.set("purchasedamount", BigDecimal.ZERO);
                entry.set("remainpuramount", amount);
                // By default the full quantity waits for inspection and nothing is qualified.
                // Example: qty 10, baseqty 20, isinspect true, emrelease false gives leftinspqty
                // 10, leftinspbaseqty 20, and qualifiedqty, remainreturnqty and remaininvqty all
                // 0.
                BigDecimal qualQyt = BigDecimal.ZERO, qualBaseQyt = BigDecimal.ZERO, leftInspQty = qty, leftInspBaseQty = baseQty;
                Boolean emRelease = entry.getBoolean("emrelease");
                Boolean isInsp = entry.getBoolean("isinspect");
                // An entry that needs no inspection, or has already been released, counts as fully
                // qualified. With qty 10 and baseqty 20 this gives qualifiedqty, remainreturnqty
                // and remaininvqty 10, their base counterparts 20, and leftinsp quantities 0.
                if (!isInsp || emRelease) {
                    qualQyt = qty;
                    qualBaseQyt = baseQty;
                    leftInspQty = BigDecimal.ZERO;
                    leftInspBaseQty = BigDecimal.ZERO;
                }
                // All downstream progress counters restart at zero on submit.
                batchSetValue(entry, BigDecimal.ZERO,
                        "totalinspqty",
                        "totalinspbaseqty",
                        "totalreturnqty",
                        "totalreturnbaseqty",
                        "totalunqualreturnqty",
                        "totalunqualreturnbaseqty",
                        "invqty",
                        "invbaseqty",
                        "joinpriceqty",
                        "joinpricebaseqty",
                        "verifyqty",
                        "verifybaseqty",
                        "unverifyqty",
                        "purchasedqty",
                        "leftunqualreturnqty",
                        "leftunqualreturnbaseqty",
                        "unqualifiedqty",
                        "unqualifiedbaseqty");

                // These writes must come after the zeroing above. unverifyqty appears in both
                // lists, and its final value is qty, not zero.
                batchSetValue(entry, leftInspQty, "leftinspqty");
                batchSetValue(entry, leftInspBaseQty, "leftinspbaseqty");
                batchSetValue(entry, qualQyt, "qualifiedqty",
                        "remainreturnqty",
                        "remaininvqty");
                batchSetValue(entry, qualBaseQyt, "qualifiedbaseqty",
                        "remainreturnbaseqty",
                        "remaininvbaseqty");
                // Join-price, verification and purchase remainders start at the full entry
                // quantity regardless of inspection. Only the base-unit join-price and
                // verification remainders are set from baseqty.
                batchSetValue(entry, qty, "remainjoinpriceqty",
                        "unverifyqty",
                        "remainpurqty");
                batchSetValue(entry, baseQty, "remainjoinpricebaseqty",
                        "unverifybaseqty");
            }
            // Called once per bill, after all of its entries have been reset, with the app id of
            // the bill's entity type.
            String appId = billEntityType.getAppId();
            InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try(TraceSpan span = Tracer.create("PurRecBillSubmitOp", "endOperationTransaction")) {
            super.endOperationTransaction(e);
            final DynamicObject[] bills = e.getDataEntities();
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }

    /**
     * Assigns one value to each listed field in order. When a field appears twice, the later
     * assignment wins.
     */
    private void batchSetValue(DynamicObject entry, Object value, String... fields) {
        for (String field : fields) {
            entry.set(field, value);
        }
    }

    /**
     * Fills only fields whose current value is null, so a supplier already set on an entry is
     * kept. A null header supplier changes nothing.
     */
    private void setEntrySupplier(DynamicObject entry, DynamicObject supplier, String[] fieldKeys) {
        if (supplier == null) {
            return;
        }

        for (String fieldKey : fieldKeys) {
            Object value = entry.get(fieldKey);
            if (value == null) {
                entry.set(fieldKey, supplier);
            }
        }
    }

}
