/*
 * On submit of a sales outbound bill, it registers a transit-location check on the in-warehouse
 * pair, then fills and resets entry-level customer and quantity fields inside the operation
 * transaction. setRwFields walks every bill and entry. It copies the out warehouse into an empty
 * in warehouse when the inventory scheme updates both in and out, and fills empty paying, settle
 * and receiving customers from the header customer. It also recomputes the entrust unverified
 * quantities for the two entrust business types. Finally it zeroes the returned, priced, verified
 * and confirmed quantities, so each remaining or unverified quantity equals the entry's quantity.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.validator.general.TransitLocationMustInputValidator;

/**
 * 销售出库单提交op
 * 
 *
 */
public class SaleOutBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * These are the entry customer fields that setEntryCustomer fills from the header customer
     * when they are empty.
     */
    private static final String[] CUSTOMERKEYS = {"payingcustomer", "settlecustomer", "reccustomer"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields that setRwFields reads or writes are listed here so they are loaded with the
        // bill.
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("entrustverifyqty");
        e.getFieldKeys().add("entrustverifybaseqty");
        e.getFieldKeys().add("entrustunverifyqty");
        e.getFieldKeys().add("entrustunverifybaseqty");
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
        e.getFieldKeys().add("payingcustomer");
        e.getFieldKeys().add("settlecustomer");
        e.getFieldKeys().add("reccustomer");
        e.getFieldKeys().add("joincfmqty");
        e.getFieldKeys().add("joincfmbaseqty");
        e.getFieldKeys().add("remaincfmqty");
        e.getFieldKeys().add("remaincfmbaseqty");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("inwarehouse");
        e.getFieldKeys().add("inlocation");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("productline");
        e.getFieldKeys().add("kitproducttype");
        e.getFieldKeys().add("kitparent");
        e.getFieldKeys().add("kitchild");
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("kittransfermodel");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The TraceSpan is closed by try-with-resources, so the span ends even if setRwFields
        // throws.
        try (TraceSpan tracespan = Tracer.create("SaleOutBillSubmitOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            setRwFields(bills);
        }
    }

    private void setRwFields(DynamicObject[] bills) {
        if (Objects.isNull(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // The business type is dereferenced directly, so a bill without a business type fails
            // here.
            Object bizTypeId = bill.getDynamicObject("biztype").getPkValue();
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            Object customer = bill.get("customer");
            // The scheme check runs once per bill because invscheme is a header field shared by
            // all entries.
            boolean updateWarehouse = isUpdateWarehouse(bill);
            for (DynamicObject entry : entryList) {
                // 是否需要更新仓库： 如果库存信息的出入库都更新，则提交时更新入库仓库与出库仓库一致
                if (updateWarehouse) {
                    // 出库更新的仓库
                    updateWarehouse(entry);
                }
                // 客户填充
                setEntryCustomer(entry, (customer == null) ? null : (DynamicObject)customer, CUSTOMERKEYS);
                // 数量填充
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                BigDecimal qty = entry.getBigDecimal("qty");
                // Entrust unverified equals qty minus entrust verified. For example, qty 10 with 4
                // already entrust-verified gives 6, and the base-unit pair is computed the same
                // way.
                if (BizTypeConsts.BIZTYPE_SALOUT_ENTRUST.equals(bizTypeId)
                    || BizTypeConsts.BIZTYPE_SALOUTRETURN_ENTRUST.equals(bizTypeId)) {
                    BigDecimal entrustVerifyQty = entry.getBigDecimal("entrustverifyqty");
                    entry.set("entrustunverifyqty", qty.subtract(entrustVerifyQty));
                    BigDecimal entrustVerifyBaseQty = entry.getBigDecimal("entrustverifybaseqty");
                    entry.set("entrustunverifybaseqty", baseQty.subtract(entrustVerifyBaseQty));
                }
                // 初始化被退货数字段
                entry.set("returnbaseqty", BigDecimal.ZERO);
                entry.set("returnqty", BigDecimal.ZERO);
                // 生成剩余退货数字段
                BigDecimal returnQty = entry.getBigDecimal("returnqty");
                entry.set("remainreturnqty", qty.subtract(returnQty));
                BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
                entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));
                // 初始化已入账物料往来数字段
                entry.set("joinpriceqty", BigDecimal.ZERO);
                // 生成剩余入账物料往来数字段
                BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
                // The same zero-then-subtract pattern repeats for the priced and verified
                // quantities, so after submit each of those remaining or unverified fields equals
                // qty or base qty.
                entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));
                // 初始化已入账物料往来数（基本）字段
                entry.set("joinpricebaseqty", BigDecimal.ZERO);
                // 生成剩余入账物料往来数（基本）字段
                BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
                entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));
                // 初始化已核销数字段
                entry.set("verifyqty", BigDecimal.ZERO);
                // 生成未核销数字段
                BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
                entry.set("unverifyqty", qty.subtract(verifyQty));
                // 初始化已核销数（基本单位）字段
                entry.set("verifybaseqty", BigDecimal.ZERO);
                // 生成未核销数（基本单位）字段
                BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));
                // 初始化物料往来确认基本单位已确认数量字段
                entry.set("joincfmqty", BigDecimal.ZERO);
                entry.set("joincfmbaseqty", BigDecimal.ZERO);
                // Confirmed quantities are zeroed, and the remaining-to-confirm pair is assigned
                // qty and base qty directly, with no subtraction.
                entry.set("remaincfmqty", qty);
                entry.set("remaincfmbaseqty", baseQty);
            }
        }
    }

    /**
     * 出库仓库与调入仓库相同
     * 
     */
    private void updateWarehouse(DynamicObject entry) {
        // Without an out warehouse nothing is copied, and the in pair stays as entered.
        DynamicObject wareHouse = entry.getDynamicObject("warehouse");
        if (wareHouse == null) {
            return;
        }
        DynamicObject location = entry.getDynamicObject("location");
        DynamicObject outWareHouse = entry.getDynamicObject("inwarehouse");
        // An in warehouse that is already set is kept, and the in location is then left unchanged
        // too. Otherwise both are taken from the out pair, even when the location is null.
        if (outWareHouse == null) {
            entry.set("inwarehouse", wareHouse);
            entry.set("inlocation", location);
        }
    }

    /**
     * 是否需要更新仓库： 如果库存信息的出入库都更新，则提交时更新入库仓库与出库仓库一致
     * 
     */
    private boolean isUpdateWarehouse(DynamicObject bill) {
        // Returns true only when the scheme exists and has both the in-update and out-update flags
        // set. A missing scheme means no warehouse copying.
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if (invScheme == null) {
            return false;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        return isInUpdate && isOutUpdate;
    }

    /**
     * Fills only the customer fields that are still null, leaving any customer already on the
     * entry. A null header customer leaves all fields as they are.
     */
    private void setEntryCustomer(DynamicObject entry, DynamicObject customer, String[] fieldKeys) {
        if (customer == null) {
            return;
        }
        for (String fieldKey : fieldKeys) {
            Object value = entry.get(fieldKey);
            if (value == null) {
                entry.set(fieldKey, customer);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds to the validator list directly rather than through addValidator. The check covers
        // the in warehouse and in location pair.
        e.getValidators().add(new TransitLocationMustInputValidator("inwarehouse", "inlocation"));
    }
}
