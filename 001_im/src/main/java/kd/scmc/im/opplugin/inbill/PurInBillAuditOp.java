/*
 * Audit operation plugin for purchase inbound bills. onPreparePropertys loads the keys listed in
 * the static block plus isinitbill, so the transaction hooks can read and write them. At the
 * transaction start, setRwFields resets each entry's returned, priced, verified and, for VMI
 * business types, settled quantities to zero and sets the matching remaining quantities to the
 * full qty and baseqty. Before that, it fills the outbound warehouse and location when the
 * inventory scheme updates both in and out. At the transaction end the bills go to
 * InvCheckRecInBillMatBaseQtyHelper with the operation key.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;

/**
 * @Description 采购入库单审核服务端插件
 */
public class PurInBillAuditOp extends AbstractOperationServicePlugIn {

    protected static final Log logger = LogFactory.getLog(PurInBillAuditOp.class);

    // 需要校验的字段
    private static List<String> verifyFields = new ArrayList<>(32);

    // 所有需要校验的字段
    private static List<String> allVerifyFields;

    static {
        // The static block runs once per class load; verifyFields holds header and billentry keys,
        // and allVerifyFields holds the quantity, type and scheme keys followed by every
        // verifyFields key.
        verifyFields.add("id");
        verifyFields.add("billno");
        verifyFields.add("biztime");
        verifyFields.add("supplier");
        verifyFields.add("settlecurrency");
        verifyFields.add("currency");
        verifyFields.add("exchangerate");
        verifyFields.add("billentry.id");
        verifyFields.add("billentry.material");
        verifyFields.add("billentry.unit");
        verifyFields.add("billentry.baseunit");
        verifyFields.add("billentry.qty");
        verifyFields.add("billentry.actualprice");
        verifyFields.add("billentry.actualtaxprice");
        verifyFields.add("billentry.amount");
        verifyFields.add("billentry.ispresent");
        verifyFields.add("billentry.mainbillnumber");
        verifyFields.add("billentry.mainbillentryseq");
        verifyFields.add("billentry.entrysettleorg");
        verifyFields.add("billentry.unverifyqty");
        verifyFields.add("billentry.srcbillentryid");
        verifyFields.add("billentry.baseqty");
        verifyFields.add("billentry.warehouse");
        verifyFields.add("billentry.location");
        verifyFields.add("billentry.outwarehouse");
        verifyFields.add("billentry.outlocation");
        allVerifyFields = new ArrayList<>(64);
        allVerifyFields.add("remainreturnqty");
        allVerifyFields.add("remainreturnbaseqty");
        allVerifyFields.add("remainjoinpriceqty");
        allVerifyFields.add("remainjoinpricebaseqty");
        allVerifyFields.add("returnqty");
        allVerifyFields.add("returnbaseqty");
        allVerifyFields.add("joinpriceqty");
        allVerifyFields.add("joinpricebaseqty");
        allVerifyFields.add("verifyqty");
        allVerifyFields.add("verifybaseqty");
        allVerifyFields.add("unverifyqty");
        allVerifyFields.add("unverifybaseqty");
        allVerifyFields.add("vmisettleqty");
        allVerifyFields.add("vmisettlebaseqty");
        allVerifyFields.add("vmiremainsettleqty");
        allVerifyFields.add("vmiremainsettlebaseqty");
        allVerifyFields.add("biztype");
        allVerifyFields.add("invscheme");
        allVerifyFields.add("ischargeoff");
        allVerifyFields.addAll(verifyFields);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加字段
        e.getFieldKeys().addAll(allVerifyFields);
        // isinitbill is added only here, outside allVerifyFields.
        e.getFieldKeys().add("isinitbill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("PurInBillAuditOp", "beginOperationTransaction")) {
            // The quantities are reset at the start of the audit transaction, before the end hook
            // passes the same bills to the base quantity helper.
            super.beginOperationTransaction(e);
            // 拿到所有需要审核的采购入库单
            DynamicObject[] bills = e.getDataEntities();
            // 初始化数量字段
            this.setRwFields(bills);
        }
    }

    /**
     * 物料基本单位库存计算.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("PurInBillAuditOp", "endOperationTransaction")) {
            // The helper receives the same entity array that setRwFields changed, together with
            // the operation key.
            super.endOperationTransaction(e);
            // 拿到所有需要审核的采购入库单
            DynamicObject[] bills = e.getDataEntities();
            // 物料基本单位库存计算
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }

    /**
     * 初始化退货、计价、核销及VMI结算数量
     *
     * @param bills
     */
    private void setRwFields(DynamicObject[] bills) {

        // 遍历采购入库单
        for (DynamicObject bill : bills) {
            // Computed once per bill, since it depends only on the bill's inventory scheme.
            boolean isUpdate = this.isUpdateWarehouse(bill);
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            // 遍历物料清单行
            for (DynamicObject entry : entryList) {

                // Runs before the quantity reset and only fills a missing outbound warehouse.
                if (isUpdate) {
                    this.updateWarehouse(entry);
                }

                // baseqty is read here and is loaded through verifyFields.
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                // Both qty and baseqty are used unchanged as the starting remaining amounts.
                BigDecimal qty = entry.getBigDecimal("qty");
                // 退货数量
                entry.set("returnbaseqty", BigDecimal.ZERO);
                entry.set("returnqty", BigDecimal.ZERO);
                // Read back right after being set to zero, so the remaining return qty equals qty;
                // e.g. qty 10 and baseqty 20 give remainreturnqty 10 and remainreturnbaseqty 20.
                BigDecimal returnQty = entry.getBigDecimal("returnqty");
                // 可退货数量
                entry.set("remainreturnqty", qty.subtract(returnQty));
                BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
                // 可退货数量(基本单位)
                entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));
                // 已计价数量
                entry.set("joinpriceqty", BigDecimal.ZERO);
                BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
                // 未计价数量
                entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));
                // 已计价数量(基本单位)
                entry.set("joinpricebaseqty", BigDecimal.ZERO);
                BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
                // 未计价数量(基本单位)
                entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));
                // 已核销数量
                entry.set("verifyqty", BigDecimal.ZERO);
                BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
                // 未核销数量
                entry.set("unverifyqty", qty.subtract(verifyQty));
                // 已核销数量(基本单位)
                entry.set("verifybaseqty", BigDecimal.ZERO);
                BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                // 未核销数量(基本单位)
                entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));
                // The business type is compared by primary key against the two VMI constants; for
                // other types the VMI settlement fields are left as they are.
                DynamicObject bizType = bill.getDynamicObject("biztype");
                if (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizType.getPkValue())
                        || BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizType.getPkValue())) {
                    // VMI结算数量
                    entry.set("vmisettleqty", BigDecimal.ZERO);
                    BigDecimal vmiSettleQty = entry.getBigDecimal("vmisettleqty");
                    // VMI待结算数量
                    entry.set("vmiremainsettleqty", qty.subtract(vmiSettleQty));
                    entry.set("vmisettlebaseqty", BigDecimal.ZERO);
                    // VMI结算数量(基本单位)
                    BigDecimal vmiSettleBaseQty = entry.getBigDecimal("vmisettlebaseqty");
                    // VMI待结算数量(基本单位)
                    entry.set("vmiremainsettlebaseqty", baseQty.subtract(vmiSettleBaseQty));
                }
            }
        }
    }

    /**
     * 修改出库仓库和位置
     *
     * @param entry
     */
    private void updateWarehouse(DynamicObject entry) {
        DynamicObject wareHouse = entry.getDynamicObject("warehouse");
        // Entries with no inbound warehouse are left untouched.
        if (wareHouse == null) {
            return;
        }
        DynamicObject location = entry.getDynamicObject("location");
        DynamicObject outWareHouse = entry.getDynamicObject("outwarehouse");
        // An outbound warehouse that is already set is never overwritten; when it is empty, both
        // warehouse and location are copied, even a null location.
        if (outWareHouse == null) {
            entry.set("outwarehouse", wareHouse);
            entry.set("outlocation", location);
        }
    }

    /**
     * 库存事务同时更新入库和出库时，需要补全出库仓库和货位
     */
    private boolean isUpdateWarehouse(DynamicObject bill) {
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        // A bill without an inventory scheme gets no warehouse filling.
        if (invScheme == null) {
            return false;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        // Both flags must be true; e.g. in-update true and out-update false returns false.
        return isInUpdate && isOutUpdate;
    }

}
