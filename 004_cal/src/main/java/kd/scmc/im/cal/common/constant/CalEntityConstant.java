/*
 * Entity identifier strings for the self-calculation module, covering inventory bills, calculation
 * configuration entities and sales return applications.
 */
package kd.scmc.im.cal.common.constant;

/**
 * 自算相关实体标识常量
 */
public class CalEntityConstant {
	/**
	 * 调入单
	 */
	public static final String ENTITY_TRANSINBILL = "im_transinbill";
	
	//cal开头实体
	public static final String CAL_BILLFILTER = "cal_billfilter";
	public static final String CAL_BD_SELECTFIELD = "cal_bd_selectfield";
	//业务单据获取结果
	public static final String IM_BGRECORD = "im_bgrecord";
	
	/**
	 * Holds the same value as BizGroupSettiongConstant.IM_BIZGROUPSETTING.
	 */
	public static final String IM_BIZGROUPSETTING = "im_bizgroupsetting";
	
	/**
	 * Entity key for calculation bill rules.
	 */
	public static final String CAL_CALBILLRULE = "cal_calbillrule";
	//期初单
	public static final String IM_INITBILL = "im_initbill";
	/**
	 * 销售出库单
	 */
	public static final String ENTITY_SALEOUTBILL = "im_saloutbill";

	/**
	 * 退货申请单
	 */
	public static final String ENTITY_RETURNAPPLY = "sm_returnapply";

}
