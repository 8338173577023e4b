/*
 * Stand-in for the base-data application's preset business types: the ids of the preset bd_biztype
 * rows that the project compares a bill's business type with. A data file gives its bd_biztype
 * rows these ids to stand for them.
 */
package kd.bd.sbd.consts;

public class BizTypeConsts {

    /** VMI purchase-in (VMI采购入库) */
    public static final Long BIZTYPE_PURIN_VMI = 9301L;

    /** VMI purchase-in return (VMI采购退货) */
    public static final Long BIZTYPE_PURINRETURN_VMI = 9302L;

    /** VMI consumption issue (VMI消耗出库) */
    public static final Long BIZTYPE_MOUT_VMI = 9303L;

    /** VMI material return issue (VMI材料退货出库) */
    public static final Long BIZTYPE_MOUTRETURN_VMI = 9304L;
}
