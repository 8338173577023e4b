package kd.scmc.im.consts;

/**
 * 调整单预置业务类型 (the preset business types of the adjust bill, by id)
 */
public class AdjustBillConst {

    /** 物料转换 */
    public static final Long BIZTYPE_MATERIALADJUST = 9401L;

    /** 批次调整 */
    public static final Long BIZTYPE_LOTADJUST = 9402L;

    /** 库存状态调整 */
    public static final Long BIZTYPE_STATUSADJUST = 9403L;

    /** 序列号调整 */
    public static final Long BIZTYPE_SNADJUST = 9404L;

    /** 计量单位转换 */
    public static final Long BIZTYPE_UNITADJUST = 9405L;

    /** 检验状态转换 */
    public static final Long BIZTYPE_INSPECTADJUST = 9406L;

    /** 其它调整 */
    public static final Long BIZTYPE_OTHERADJUST = 9407L;
}
