/*
 * Assigns matching priorities to each supply row and writes them into the supplyorder,
 * invstatuspriority, priority, supplypriority and invtypepriority columns. The orders come from
 * maps held by the supply policy and the optional supply relation, keyed by the row's
 * organisation, stock status, warehouse and location ids. Each row is handled on its own, and the
 * policy maps are only read.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;

/**
 * @Description 匹配序号计算函数
 */
public class MatchOrderCalFunc extends MapFunction {

    private SupplyPolicy supplyPolicy;

    /**
     * May be null. In that case supplyorder keeps its incoming value.
     */
    private SupplyRelation supplyRelation;

    private RowMeta rowMeta;

    public MatchOrderCalFunc(SupplyPolicy supplyPolicy, RowMeta rowMeta, SupplyRelation supplyRelation) {
        this.supplyPolicy = supplyPolicy;
        this.rowMeta = rowMeta;
        this.supplyRelation = supplyRelation;
    }

    @Override
    public Object[] map(Row row) {
        Object[] valueArr = RowUtil.toArray(row);


        // 处理供给供需关系对应供给组织顺序
        if (supplyRelation != null) {
            Map<Long, Integer> supplyOrg2OrderMap = supplyRelation.getSupplyOrg2OrderMap();
            // A supply org missing from the map yields null, which still overwrites supplyorder.
            Integer supplyOrgOrder = supplyOrg2OrderMap.get(row.getLong("entryentity.supplyorgunit"));
            valueArr[rowMeta.getFieldIndex("supplyorder")] = supplyOrgOrder;
        }

        // 处理库存状态对应库存顺序
        Map<Long, Integer> storeStateMap = supplyPolicy.getStoreStateMap();
        // Unlike the org orders, the status order is written only when the status has an entry, so
        // unlisted statuses keep the incoming value.
        if (storeStateMap != null && storeStateMap.containsKey(row.getLong("entryentity.stockstatus"))) {
            Integer soreStateOrder = storeStateMap.get(row.getLong("entryentity.stockstatus"));
            valueArr[rowMeta.getFieldIndex("invstatuspriority")] = soreStateOrder;
        }

        // 计算库存组织匹配顺序
        Map<Long, Integer> storageOrderMap = this.supplyPolicy.getStorageOrderMap();
        // There is no containsKey check here, so an unlisted stock org sets priority to null.
        Integer storageOrgOrder = storageOrderMap.get(row.getLong("entryentity.stockorg"));
        valueArr[rowMeta.getFieldIndex("priority")] = storageOrgOrder;

        // 判断策略是否是否使用仓库控制仓库/仓位的匹配顺序
        int warehouseSetting = supplyPolicy.getWarehouseSetting();
        // 仓库设置为2且配置了仓库分录时，按仓库/仓位顺序匹配
        if (warehouseSetting == 2 && supplyPolicy.getWarehouseEntries() != null && !supplyPolicy.getWarehouseEntries().isEmpty()) {
            // 使用仓位逻辑去匹配分录信息
            String location = row.getString("entryentity.stockindex");
            // An empty stockindex or "0" means no location, so the warehouse-level order is used
            // instead.
            if (!StringUtils.isEmpty(location) && !"0".equals(location)) {
                // 有仓位的情况下
                String orderSign = row.getString("entryentity.stockorg") + "$" +
                        row.getString("entryentity.stock") + "$" + location;
                if (this.supplyPolicy.getLocationOrderMap().containsKey(orderSign)) {
                    Integer locationOrder = (Integer) this.supplyPolicy.getLocationOrderMap().get(orderSign);
                    valueArr[rowMeta.getFieldIndex("supplypriority")] = locationOrder;
                }
            } else {
                // 无仓位的情况下
                String orderSign = row.getString("entryentity.stockorg") + "$" +
                        row.getString("entryentity.stock");
                // For the same row without a location the key is "100$200". If there is no entry,
                // supplypriority is left as it was.
                if (this.supplyPolicy.getWarehouseOrderMap().containsKey(orderSign)) {
                    Integer warehouseOrder = (Integer) this.supplyPolicy.getWarehouseOrderMap().get(orderSign);
                    valueArr[rowMeta.getFieldIndex("supplypriority")] = warehouseOrder;
                }
            }
        }
        // 货主类型匹配顺序，供应商算作2，其余算作1
        String ownerType = row.getString("entryentity.owertype");
        // Any other owner type, including null, falls into the else branch and gets 1.
        if ("bd_supplier".equals(ownerType)) {
            valueArr[rowMeta.getFieldIndex("invtypepriority")] = 2;
        } else {
            valueArr[rowMeta.getFieldIndex("invtypepriority")] = 1;
        }
        return valueArr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
