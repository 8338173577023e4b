package kd.scmc.im.business.helper;

import java.util.Map;

/**
 * 动态库存数据源映射单据: one bill that feeds the inventory balance and the bill fields its balance
 * dimensions come from (dimension key, e.g. "org" or "warehouse", to field path).
 */
public class DymAccDSMappingBill {

    private final String srcbill;

    private final Map<String, String> mapping;

    public DymAccDSMappingBill(String srcbill, Map<String, String> mapping) {
        this.srcbill = srcbill;
        // The map is kept as given, so later changes to the caller's map show through getMapping.
        this.mapping = mapping;
    }

    /** The bill's entity number. */
    public String getSrcbill() {
        return srcbill;
    }

    /** Balance dimension to the bill's field path. */
    public Map<String, String> getMapping() {
        return mapping;
    }
}
