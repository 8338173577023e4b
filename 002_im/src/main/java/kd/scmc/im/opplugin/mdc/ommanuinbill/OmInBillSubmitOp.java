/*
 * Prepares this inbound bill for submit. It requests return, pricing, verification and consignment
 * quantity fields. Inside the operation transaction it resets each entry's accumulated quantities
 * to zero and sets each matching remaining quantity to the entry's full quantity. Consignment
 * settlement quantities are reset only on bills of the two VMI business types. It also replaces
 * any LotNumSaveValidator and SerialNumberSaveValidator in the validator list with
 * OMLotNumSaveValidator and OMSerialNumberSaveValidator.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OMLotNumSaveValidator;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OMSerialNumberSaveValidator;
import kd.scmc.im.validator.tpl.LotNumSaveValidator;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;

/**
 * 入库单提交操作插件
 *
 *
 */
public class OmInBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields the base plugin requests are kept, and the quantity fields that
        // beginOperationTransaction writes are added after them.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("ispresent");

        e.getFieldKeys().add("price");

        // 退货及暂估数量
        e.getFieldKeys().add("remainreturnqty");
        // These remaining, returned and priced quantities are all written on every entry in
        // beginOperationTransaction.
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("remainjoinpriceqty");
        e.getFieldKeys().add("remainjoinpricebaseqty");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        e.getFieldKeys().add("joinpriceqty");
        e.getFieldKeys().add("joinpricebaseqty");

        // 已核销数量初始
        e.getFieldKeys().add("verifyqty");
        e.getFieldKeys().add("verifybaseqty");
        e.getFieldKeys().add("unverifyqty");
        e.getFieldKeys().add("unverifybaseqty");

        // 寄售初始化
        e.getFieldKeys().add("vmisettleqty");
        // Consignment settlement fields are requested for every bill, though they are only written
        // for VMI business types.
        e.getFieldKeys().add("vmisettlebaseqty");
        e.getFieldKeys().add("vmiremainsettleqty");
        e.getFieldKeys().add("vmiremainsettlebaseqty");

        //加入分录的生产部门、成本中心字段
        e.getFieldKeys().add("billentry.producedept");
        // Entry production department, cost center and header modeltype are requested for the
        // operation; this class does not read them itself.
        e.getFieldKeys().add("billentry.ecostcenter");

        //模型类型
        e.getFieldKeys().add("modeltype");
    }

    /**
     * 开启事务
     *
     * @param e 开启事务事件参数(BeginOperationTransactionArgs)
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // super runs before any entry is changed, and try-with-resources closes the trace span
        // even if the loop throws.
        try (TraceSpan span = Tracer.create("OmInBillSubmitOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                // qty and baseqty must be non-null on every entry, since each is the receiver of
                // subtract below and a null would throw NullPointerException.
                for (DynamicObject entry : entrys) {
                    // 基本单位数量
                    BigDecimal baseQty = entry.getBigDecimal("baseqty");
                    // 数量
                    BigDecimal qty = entry.getBigDecimal("qty");

                    // 已退货数量初始为0
                    entry.set("returnbaseqty", BigDecimal.ZERO);
                    // Each accumulated quantity is zeroed and then read back, so every remaining
                    // quantity derived from it equals the full quantity: qty 10 with baseqty 20
                    // gives remainreturnqty 10, remainreturnbaseqty 20, remainjoinpriceqty 10,
                    // unverifyqty 10 and unverifybaseqty 20.
                    entry.set("returnqty", BigDecimal.ZERO);
                    // 累计退货数量
                    BigDecimal returnQty = entry.getBigDecimal("returnqty");
                    // 可退货数量=数量-已退货数量
                    entry.set("remainreturnqty", qty.subtract(returnQty));
                    // 基本单位退货数量
                    BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
                    // 可退货基本数量=基本数量-已退货基本数量
                    entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));

                    // 已暂估数量初始为0
                    entry.set("joinpriceqty", BigDecimal.ZERO);
                    // 累计暂估数量
                    BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
                    // 可暂估单位数量=数量-已暂估单位数量
                    entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));

                    // 已暂估基本数量初始为0
                    entry.set("joinpricebaseqty", BigDecimal.ZERO);
                    // 累计暂估基本数量
                    BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
                    // 可暂估基本数量=基本数量-已暂估基本数量
                    entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));

                    // 已核销数量
                    entry.set("verifyqty", BigDecimal.ZERO);
                    // 累计核销数量
                    BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
                    // 未核销数量=数量-已核销数量
                    entry.set("unverifyqty", qty.subtract(verifyQty));

                    // 已核销基本数量
                    entry.set("verifybaseqty", BigDecimal.ZERO);
                    // 累计核销基本数量
                    BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                    // 未核销基本数量=基本数量-已核销基本数量
                    entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));

                    // 寄售结算数量初始为0
                    DynamicObject bizType = bill.getDynamicObject("biztype");
                    // biztype is dereferenced without a null check, so every bill must have it
                    // set; only the two VMI business types get consignment settlement resets, and
                    // other types leave those fields as loaded.
                    if (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizType.getPkValue()) || BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizType.getPkValue())) {
                        // With vmisettleqty zeroed, vmiremainsettleqty ends equal to qty; qty 10
                        // gives 10.
                        entry.set("vmisettleqty", BigDecimal.ZERO);
                        // 累计寄售结算数量
                        BigDecimal vmiSettleQty = entry.getBigDecimal("vmisettleqty");
                        // 可寄售结算单位数量=数量-寄售结算单位数量
                        entry.set("vmiremainsettleqty", qty.subtract(vmiSettleQty));

                        // The base-unit pair follows the same rule, so vmiremainsettlebaseqty ends
                        // equal to baseqty.
                        entry.set("vmisettlebaseqty", BigDecimal.ZERO);
                        // 累计寄售结算基本数量
                        BigDecimal vmiSettleBaseQty = entry.getBigDecimal("vmisettlebaseqty");
                        // 可寄售结算基本数量=基本数量-寄售结算基本数量
                        entry.set("vmiremainsettlebaseqty", baseQty.subtract(vmiSettleBaseQty));
                    }

                }
            }
        }
    }

    /**
     * 新增校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // An explicit Iterator lets matching validators be removed during the loop; removing
        // through the list inside a for-each would throw ConcurrentModificationException.
        Iterator<AbstractValidator> iterator = e.getValidators().iterator();
        while (iterator.hasNext()) {
            AbstractValidator validator = iterator.next();
            // instanceof also matches subclasses, so any validator extending either class is
            // dropped as well.
            if (validator instanceof LotNumSaveValidator) {
                iterator.remove();
            } else if (validator instanceof SerialNumberSaveValidator) {
                iterator.remove();
            }
        }
        // The replacements are added only after the removal loop, so the instanceof checks above
        // never see them.
        e.getValidators().add(new OMLotNumSaveValidator());
        e.getValidators().add(new OMSerialNumberSaveValidator());
    }

}
