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
        return DYMACC_MODEL_DIMENSION;
    }
}
