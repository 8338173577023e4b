/*
 * Allocates each inventory level's safety stock to supply rows and records the reserved amount in
 * the "safeinv" column. The row's supply dimension values form a "$"-terminated key into the
 * scheme's supply inventory-level map. The matched InvLevelInfo's safe quantity is reduced in
 * place, so that state is shared by every row mapped with the same scheme. The order in which rows
 * arrive therefore decides which rows get the reservation.
 */
package kd.scmc.im.business.balanceinv.func;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;

/**
 * @Description 安全库存匹配，遍历供给队列，去策略中的库存水位中匹配符合的安全库存维度，并回写到安全库存分录字段中。
 */
public class SafeInvMatchFunc extends MapFunction {

    RowMeta rowMeta;
    BalanceInventoryScheme balanceInventoryScheme;


    public SafeInvMatchFunc(RowMeta rowMeta, BalanceInventoryScheme balanceInventoryScheme) {
        this.rowMeta = rowMeta;
        this.balanceInventoryScheme = balanceInventoryScheme;
    }

    @Override
    public Object[] map(Row row) {
        Object[] objArr = RowUtil.toArray(row);
        // 安全库存匹配所用的供给维度字段
        List<String> supplyFields = this.balanceInventoryScheme.getInvDimensionInfo().getSupplyFields();

        Map<String, InvLevelInfo> invLevelMap = this.balanceInventoryScheme.getSupplyInvLevelMap();
        if (invLevelMap == null || invLevelMap.isEmpty()) {
            return objArr;
        }

        StringBuilder invDimensionValueBuilder = new StringBuilder();
        for (String supplyField : supplyFields) {
            invDimensionValueBuilder.append(row.get(supplyField)).append("$");
        }
        // 需要使用库存维度的值来取到策略中对应的库存水位信息
        if (invLevelMap.containsKey(invDimensionValueBuilder.toString())) {

            // 根据库存水位信息和可用库存信息，将数据分别扣减集合中的安全库存信息/供给数量

            // 可用数量
            BigDecimal baseQty = row.getBigDecimal("entryentity.usablebaseqty");
            BigDecimal safeQty = invLevelMap.get(invDimensionValueBuilder.toString()).getSafeQty();
            // Once a level's safety stock is used up, or the row has nothing usable, the row is
            // returned without safeinv being set.
            if (safeQty.compareTo(BigDecimal.ZERO) <= 0 || baseQty.compareTo(BigDecimal.ZERO) <= 0) {
                return objArr;
            }
            // 比较扣减安全库存
            // 1.判断可用库存是否超过安全库存
            BigDecimal matchBaseQty = baseQty.compareTo(safeQty) > 0 ? safeQty : baseQty;
            // 2.回写安全库存对象剩余量
            invLevelMap.get(invDimensionValueBuilder.toString()).setSafeQty(safeQty.subtract(matchBaseQty));
            // 3.回写安全库存分录上
            objArr[rowMeta.getFieldIndex("safeinv")] = matchBaseQty;
        }
        return objArr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
