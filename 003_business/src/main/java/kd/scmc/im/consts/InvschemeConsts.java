package kd.scmc.im.consts;

/**
 * 预置库存事务 (the preset inventory schemes, by id)
 */
public class InvschemeConsts {

    /** 直运采购入库 */
    public static final Long INVSCHEM_DIRECTTRAN_PUR_IN = 9101L;

    /** 直运销售出库 */
    public static final Long INVSCHEM_DIRECTTRAN_SALE_OUT = 9102L;

    /** 委托代销出库 */
    public static final Long INVSCHEM_ENTRUST_SALEOUT = 9103L;

    /** 委托代销出库退回 */
    public static final Long INVSCHEM_ENTRUST_SALEOUT_BACK = 9104L;
}
