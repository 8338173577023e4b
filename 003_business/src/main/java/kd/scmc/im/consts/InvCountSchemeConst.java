package kd.scmc.im.consts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 盘点方案常量
 */
public class InvCountSchemeConst {

    /**
     * The count bill's entry fields that come from the stock ledger (库存维度 and quantities),
     * named as the count bill names them; biztime is the ledger row's business time.
     */
    private static final Set<String> DYMACC_MODEL_DIMENSION = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
            "org", "warehouse", "location", "material", "auxpty", "lotnumber", "project", "ownertype", "owner",
            "keepertype", "keeper", "invstatus", "invtype", "unit", "qty", "baseunit", "baseqty", "unit2nd",
            "qtyunit2nd", "biztime")));

    /**
     * The ledger fields a count bill is built from, in a fixed order.
     */
    public static Set<String> getDymaccModelDimension() {
        // The unmodifiable view keeps the LinkedHashSet order, and adding to it throws
        // UnsupportedOperationException.
        return DYMACC_MODEL_DIMENSION;
    }

    /** The names shown for the ledger fields that are not quantities or units. */
    private static final java.util.Map<String, String> DIMENSION_NAMES = java.util.Map.ofEntries(
            java.util.Map.entry("org", "库存组织"), java.util.Map.entry("warehouse", "仓库"),
            java.util.Map.entry("location", "仓位"), java.util.Map.entry("material", "物料"),
            java.util.Map.entry("auxpty", "辅助属性"), java.util.Map.entry("lotnumber", "批号"),
            java.util.Map.entry("project", "项目号"), java.util.Map.entry("ownertype", "货主类型"),
            java.util.Map.entry("owner", "货主"), java.util.Map.entry("keepertype", "保管者类型"),
            java.util.Map.entry("keeper", "保管者"), java.util.Map.entry("invstatus", "库存状态"),
            java.util.Map.entry("invtype", "库存类型"), java.util.Map.entry("biztime", "业务日期"));

    /**
     * The ledger fields a count bill may be split by, with their names: those of
     * getDymaccModelDimension but the quantities and units, in the same order.
     */
    public static java.util.Map<String, kd.bos.dataentity.entity.LocaleString> getDymaccModelDimensionMapExcludeQty() {
        // The order comes from the set, because Map.ofEntries has no defined iteration order.
        java.util.Map<String, kd.bos.dataentity.entity.LocaleString> dimensions = new java.util.LinkedHashMap<>();
        for (String field : DYMACC_MODEL_DIMENSION) {
            // Unit and quantity fields (unit, qty, baseunit, baseqty, unit2nd, qtyunit2nd) have no
            // name, so they are dropped here.
            if (DIMENSION_NAMES.containsKey(field)) {
                // A new LocaleString is built on each call.
                dimensions.put(field, new kd.bos.dataentity.entity.LocaleString(DIMENSION_NAMES.get(field)));
            }
        }
        return dimensions;
    }
}
