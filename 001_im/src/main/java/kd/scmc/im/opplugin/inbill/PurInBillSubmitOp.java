/*
 * Prepares purchase inbound bills for submission inside the operation transaction. For each bill
 * it can copy each entry's warehouse and location to the out side, fills empty entry supplier
 * fields from the header supplier, and sets each executed quantity to zero so that each remaining
 * quantity equals the full entry quantity. It also marks entries with a 100 discount rate as
 * gifts. It then lets InvoiceBizHelper fill the invoice business type, reloading algorithm
 * parameters when that type was empty before. After the transaction body, a base quantity check
 * runs over the same bills. onPreparePropertys names the header and entry fields these steps read
 * and write.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.validator.general.TransitLocationMustInputValidator;

public class PurInBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Entry-level supplier fields that setEntrySupplier fills from the header supplier, in this
     * order; each one is filled only when it is null.
     */
    private static final String[] SUPPLIERKEYS = new String[]{"invoicesupplier","receivesupplier","providersupplier"};
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("price");
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("remainjoinpriceqty");
        e.getFieldKeys().add("remainjoinpricebaseqty");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        e.getFieldKeys().add("joinpriceqty");
        e.getFieldKeys().add("joinpricebaseqty");
        e.getFieldKeys().add("verifyqty");
        e.getFieldKeys().add("verifybaseqty");
        e.getFieldKeys().add("unverifyqty");
        e.getFieldKeys().add("unverifybaseqty");
        e.getFieldKeys().add("vmisettleqty");
        e.getFieldKeys().add("vmisettlebaseqty");
        e.getFieldKeys().add("vmiremainsettleqty");
        e.getFieldKeys().add("vmiremainsettlebaseqty");
        e.getFieldKeys().add("deductiblerate");
        e.getFieldKeys().add("curdeductibleamt");
        e.getFieldKeys().add("intercostamt");
        e.getFieldKeys().add("taxpayertype");
        e.getFieldKeys().add("invoicesupplier");
        e.getFieldKeys().add("receivesupplier");
        e.getFieldKeys().add("providersupplier");
        e.getFieldKeys().add("settlecurrency");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("taxrate");
        e.getFieldKeys().add("curamount");
        e.getFieldKeys().add("curamountandtax");
        e.getFieldKeys().add("istax");
        e.getFieldKeys().add("invoicebiztype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("outwarehouse");
        e.getFieldKeys().add("outlocation");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("discounttype");
        e.getFieldKeys().add("discountrate");
        e.getFieldKeys().add("discountamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator receives the out-warehouse and out-location keys, the same two fields that
        // updateWarehouse may fill during the transaction.
        e.getValidators().add(new TransitLocationMustInputValidator("outwarehouse","outlocation"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The finally block closes the span on both paths; when the body threw, a failure while
        // closing is attached to the original exception as suppressed rather than replacing it.
        TraceSpan _span = Tracer.create("PurInBillSubmitOp", "beginOperationTransaction");
        Throwable _t = null;

        try {
            super.beginOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // Worked out once per bill from its inventory scheme and then applied to each of
                // its entries.
                boolean isUpdate = isUpdateWarehouse(bill);
                Object supplier = bill.get("supplier");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entrys) {
                    if(isUpdate){
                        // Fills outwarehouse and outlocation only for entries that have a
                        // warehouse and no outwarehouse yet.
                        updateWarehouse(entry);
                    }
                    //单据行供应商为空时赋值单据头供应商。
                    setEntrySupplier(entry,supplier==null?null:(DynamicObject) supplier,SUPPLIERKEYS);
                    BigDecimal baseQty = entry.getBigDecimal("baseqty");
                    BigDecimal qty = entry.getBigDecimal("qty");
                    //剩余退货计量
                    entry.set("returnbaseqty", BigDecimal.ZERO);
                    entry.set("returnqty", BigDecimal.ZERO);
                    BigDecimal returnQty = entry.getBigDecimal("returnqty");
                    entry.set("remainreturnqty", qty.subtract(returnQty));
                    BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
                    entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));

                    //剩余计价计量
                    entry.set("joinpriceqty", BigDecimal.ZERO);
                    BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
                    // Same pattern for pricing: with joinpriceqty at zero, remainjoinpriceqty
                    // equals qty, and the base pair follows the same rule.
                    entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));
                    entry.set("joinpricebaseqty", BigDecimal.ZERO);
                    BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
                    entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));
                    //未核销计量
                    entry.set("verifyqty", BigDecimal.ZERO);
                    BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
                    // Same pattern for verification: unverifyqty becomes qty and unverifybaseqty
                    // becomes baseqty.
                    entry.set("unverifyqty", qty.subtract(verifyQty));
                    entry.set("verifybaseqty", BigDecimal.ZERO);
                    BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                    entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));
                    //vmi寄售结算数量赋值
                    DynamicObject bizType = bill.getDynamicObject("biztype");
                    // VMI settlement fields are set only when the header business type's primary
                    // key matches one of the two VMI business types; for other bills these fields
                    // keep their values.
                    if (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizType.getPkValue())
                            || BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizType.getPkValue())) {
                        entry.set("vmisettleqty", BigDecimal.ZERO);
                        BigDecimal vmiSettleQty = entry.getBigDecimal("vmisettleqty");
                        entry.set("vmiremainsettleqty", qty.subtract(vmiSettleQty));
                        entry.set("vmisettlebaseqty", BigDecimal.ZERO);
                        BigDecimal vmiSettleBaseQty = entry.getBigDecimal("vmisettlebaseqty");
                        entry.set("vmiremainsettlebaseqty", baseQty.subtract(vmiSettleBaseQty));
                    }
                    //判断赠品标识和折扣类型
                    String discountType = entry.getString("discounttype");
                    // Only the discount-rate type is examined here; entries with any other
                    // discount type keep their gift flag and discount fields as they are.
                    if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)){//按折扣率折扣
                        BigDecimal discountRate = entry.getBigDecimal("discountrate");
                        //折扣率为100时默认为赠品；不含税单价为0时清空折扣。
                        if(discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0){
                            entry.set("ispresent",true);
                            BigDecimal price = entry.getBigDecimal("price");
                            if (BigDecimal.ZERO.compareTo(price) == 0) {
                                entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                                entry.set("discountrate", Constants.ZERO);
                                entry.set("discountamount", Constants.ZERO);
                            }
                        }
                    }
                }
                // Read before the helper runs, so the code can tell whether the invoice business
                // type was empty on entry.
                DynamicObject originInvoiceBiz = bill.getDynamicObject("invoicebiztype");
                String appId = billEntityType.getAppId();
                //设置发票业务类型和发票类型
                InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
                //如果原发票业务类型为空，提交时重新获取财务云域算法参数
                DynamicObject newInvoiceBiz = bill.getDynamicObject("invoicebiztype");
                // Algorithm parameters are reloaded only when the helper filled a type that was
                // empty before; a bill that already had a type, or still has none, is skipped.
                if (originInvoiceBiz == null && newInvoiceBiz != null) {
                    InvoiceBizHelper.handleAlgorithmSubmit(bill);
                }
            }
        } catch (Throwable ex) {
            _t = ex;
            // The exception is rethrown unchanged; catching it only records it for the
            // suppressed-close handling in finally.
            throw ex;
        } finally {
            if (_span != null) {
                if (_t != null) {
                    try {
                        _span.close();
                    } catch (Throwable closeEx) {
                        _t.addSuppressed(closeEx);
                    }
                } else {
                    _span.close();
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        TraceSpan _span = Tracer.create("PurInBillSubmitOp", "endOperationTransaction");
        Throwable _t = null;
        try {
            super.endOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            // Checks base quantities of the submitted bills under this operation's key once the
            // transaction body has run.
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills,e.getOperationKey());
        } catch (Throwable ex) {
            _t = ex;
            throw ex;
        } finally {
            if (_span != null) {
                if (_t != null) {
                    try {
                        _span.close();
                    } catch (Throwable closeEx) {
                        _t.addSuppressed(closeEx);
                    }
                } else {
                    _span.close();
                }

            }
        }

    }

    /**
     * An existing outwarehouse is never overwritten, and entries without a warehouse are skipped.
     * outlocation is copied even when the entry's location is null, so the out side mirrors the in
     * side exactly.
     */
    private void updateWarehouse(DynamicObject entry){
        DynamicObject wareHouse = entry.getDynamicObject("warehouse");
        if (wareHouse == null){
            return;
        }
        DynamicObject location = entry.getDynamicObject("location");
        DynamicObject outWareHouse = entry.getDynamicObject("outwarehouse");
        if (outWareHouse == null){
            entry.set("outwarehouse", wareHouse);
            entry.set("outlocation", location);
        }
    }

    /**
     * Returns true only when the bill has an inventory scheme and both its isinupdate and
     * isoutupdate flags are true; a missing scheme returns false.
     */
    private boolean isUpdateWarehouse(DynamicObject bill){
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if(invScheme == null){
            return false;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        return isInUpdate && isOutUpdate;
    }

    //设置行供应商
    private void setEntrySupplier(DynamicObject entry,DynamicObject supplier,String[] fieldKeys){
        if(supplier == null){
            return;
        }
        for(String fieldKey : fieldKeys){
            Object value = entry.get(fieldKey);
            if(value == null){
                entry.set(fieldKey,supplier);
            }
        }
    }
}
