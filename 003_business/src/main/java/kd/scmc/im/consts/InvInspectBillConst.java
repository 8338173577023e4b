package kd.scmc.im.consts;

import java.util.Set;

/**
 * 检验单常量: the business-type numbers by which the inspection bill tells what its goods come
 * from. Type 430 (库存检验) stands alone and is not in these sets.
 */
public class InvInspectBillConst {

    /** 物料类采购 */
    public static final Set<String> BIZ_TYPE_MAT_PUR_SET = Set.of("110");

    /** 物料类销售 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_SET = Set.of("210");

    /** 物料类销售退货 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_RETURN_SET = Set.of("2101");
}
