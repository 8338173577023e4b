/*
 * String codes for the business-group settings screen: group types A to D, relation types A to E,
 * source and target bill types "0" and "1", and two entity keys. The group-type and relation-type
 * sets reuse the same letters, so a code only has meaning next to the field it is stored in.
 */
package kd.scmc.im.cal.common.constant;

/**
 * 业务组参数设置界面常量
 */
public class BizGroupSettiongConstant {
	
	/**
	 * 单据分组类型-多单来源分组
	 */
	public static final String MULBILL_GTYPE="A";
	
	/**
	 * 单据分组类型-核销单分组
	 */
	public static final String CHARGEOFFBILL_GTYPE="B";
	
	/**
	 * 单据分组类型-来源和下游一对一分组
	 */
	public static final String SINBILL_GTYPE="C";
	
	/**
	 * 单据分组类型-其他
	 */
	public static final String OTHER_GTYPE="D";
	
	/**
	 * 单据关联类型-一对一
	 */
	public static final String SIN2SIN_RELTYPE="A";
	
	/**
	 * 单据关联类型-一对多
	 */
	public static final String SIN2MUL_RELTYPE="B";
	
	
	/**
	 * 单据关联类型-多对一
	 */
	public static final String MUL2SIN_RELTYPE="C";
	
	/**
	 * 单据关联类型-来源单据
	 */
	public static final String SRCBILL_RELTYPE="D";
	
	/**
	 * 单据关联类型-主线单据
	 */
	public static final String MAINBILL_RELTYPE="E";
	
	
	/**
	 * 单据类型-来源单据
	 */
	public static final String SRC_TYPE="0";
	
	/**
	 * 单据类型-目标单据
	 */
	public static final String DEST_TYPE="1";

	/**
	 * The same value is also declared as CalEntityConstant.IM_BGRECORD.
	 */
	public static final String IM_BGRECORD="im_bgrecord";
	
	public static final String IM_BIZGROUPSETTING="im_bizgroupsetting";
}
