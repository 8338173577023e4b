/*
 * Looks up a lead time for each demand row and writes it into the "leadtime" column. The row's
 * values for the demand fields are joined into a "$"-terminated key that must match a key of the
 * scheme's demand inventory-level map. Rows without a match pass through unchanged, and so does
 * every row when that map is null or empty.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.List;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;

/**
 * @Description 提前期计算
 */
public class LeadTimeCalFunc extends MapFunction {

    RowMeta rowMeta;
    BalanceInventoryScheme balanceInventoryScheme;
    List<String> demandFields;

    public LeadTimeCalFunc(RowMeta rowMeta, BalanceInventoryScheme balanceInventoryScheme, List<String> demandFields) {
        this.rowMeta = rowMeta;
        this.balanceInventoryScheme = balanceInventoryScheme;
        this.demandFields = demandFields;
    }

    @Override
    public Object[] map(Row row) {
        Object[] objArr = RowUtil.toArray(row);

        // 计算需求数据行匹配提前期
        Map<String, InvLevelInfo> invLevelMap = balanceInventoryScheme.getDemandInvLevelMap();
        if (invLevelMap == null || invLevelMap.isEmpty()) {
            return objArr;
        }
        StringBuilder invDimensionValueBuilder = new StringBuilder();
        // The order of demandFields decides the key. Values 10 and 20 give "10$20$", and a null
        // value appears as "null" as StringBuilder writes it. Values are used raw, not hashed or
        // reduced to ids.
        for (String demandField : demandFields) {
            invDimensionValueBuilder.append(row.get(demandField)).append("$");
        }
        // 需要使用库存维度的值来取到策略中对应的库存水位信息
        if (invLevelMap.containsKey(invDimensionValueBuilder.toString())) {
            InvLevelInfo invLevelInfo = invLevelMap.get(invDimensionValueBuilder.toString());
            objArr[rowMeta.getFieldIndex("leadtime")] = invLevelInfo.getLeadTime();
        }
        return objArr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }


}
