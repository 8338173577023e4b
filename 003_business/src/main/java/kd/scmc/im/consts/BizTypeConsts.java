package kd.scmc.im.consts;

/**
 * 预置业务类型 (the preset business types of inventory bills, by id)
 */
public class BizTypeConsts {

    /** 委托代销出库 */
    public static final Long BIZTYPE_SALOUT_ENTRUST = 9201L;

    /** 委托代销出库退回 */
    public static final Long BIZTYPE_SALOUTRETURN_ENTRUST = 9202L;

    /** 序列号转换 */
    public static final Long BIZTYPE_SN_TRANSFORM = 9203L;

    /** 领料出库(VMI) */
    public static final Long BIZTYPE_MOUT_VMI = 9204L;

    /** 领料退料(VMI) */
    public static final Long BIZTYPE_MOUTRETURN_VMI = 9205L;

    /** 资产领用出库 */
    public static final Long BIZTYPE_MROUT_ASSET = 9206L;
}
