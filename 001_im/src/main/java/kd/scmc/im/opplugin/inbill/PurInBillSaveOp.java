/*
 * Adjusts purchase inbound bill entries just before the save transaction. For each bill with an
 * inventory scheme, it copies the inbound warehouse and location into empty outbound fields when
 * the scheme updates both in and out. It also marks an entry with a discount-rate type and a rate
 * equal to 100 as a gift, and clears the discount when the price is also zero. onPreparePropertys
 * adds the organisation, tax, warehouse, scheme and discount keys to the loaded fields.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * @Description 采购入库单保存服务端插件
 */
public class PurInBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bizorg"); // 业务组织
        e.getFieldKeys().add("entryreqorg"); // 需求组织
        e.getFieldKeys().add("isinitbill"); // 是否初始化单据
        e.getFieldKeys().add("deductiblerate"); // 可抵扣率
        e.getFieldKeys().add("curdeductibleamt"); // 当前可抵扣金额
        e.getFieldKeys().add("intercostamt"); // 本位币内采成本-含税金额
        e.getFieldKeys().add("warehouse"); // 仓库
        e.getFieldKeys().add("location"); // 货位
        e.getFieldKeys().add("outwarehouse"); // 出库仓库
        e.getFieldKeys().add("outlocation"); // 出库货位
        e.getFieldKeys().add("invscheme"); // 事务处理方案
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("discounttype");
        e.getFieldKeys().add("discountrate");
        e.getFieldKeys().add("discountamount");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds no validators beyond the base ones.
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        // 获取单据
        for (DynamicObject order : datas) {
            // 判断库存事务是否同时更新入库和出库
            DynamicObject invScheme = order.getDynamicObject("invscheme");
            // A bill without an inventory scheme is skipped whole, so its entries get neither the
            // warehouse filling nor the discount handling.
            if (invScheme == null) {
                continue;
            }
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            DynamicObjectCollection entryRow = order.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entryRow) {
                if (isInUpdate && isOutUpdate) {
                    DynamicObject wareHouse = row.getDynamicObject("warehouse");
                    DynamicObject location = row.getDynamicObject("location");
                    DynamicObject outWareHouse = row.getDynamicObject("outwarehouse");
                    // Only an empty outbound warehouse is filled; an existing one is kept.
                    if (wareHouse != null && outWareHouse == null) {
                        row.set("outwarehouse", wareHouse);
                        row.set("outlocation", location);
                    }

                }

                String discountType = row.getString("discounttype");

                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

                    BigDecimal discountRate = row.getBigDecimal("discountrate");
                    // compareTo ignores scale, so a rate of 100 and one of 100.00 both match.
                    if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
                        row.set("ispresent", true);
                        BigDecimal price = row.getBigDecimal("price");

                        // With a zero price the gift entry keeps no discount: e.g. rate 100 and
                        // price 0 give ispresent true, the NULL discount type and zero rate and
                        // amount, while price 5 gives ispresent true with the discount kept.
                        if (BigDecimal.ZERO.compareTo(price) == 0) {
                            row.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            row.set("discountrate", Constants.ZERO);
                            row.set("discountamount", Constants.ZERO);
                        }
                    }
                }
            }
        }
    }

}
