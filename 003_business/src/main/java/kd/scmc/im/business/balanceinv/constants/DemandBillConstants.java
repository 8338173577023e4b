/*
 * Field paths for the demand-bill entity. Most start with "entryentity.", so they address a field
 * of the entry entity rather than a top-level field of the bill.
 */
package kd.scmc.im.business.balanceinv.constants;

public class DemandBillConstants {

	public static final String ENTITY_NUM = "balanceinv_demandbill";

	// 以下常量均为单据 单据体内的字段
	public static final String BALANCE_ORG = "entryentity.balanceinvorg";

	public static final String MATERIAL = "entryentity.material";

	public static final String ASSIST_PROP = "entryentity.auxpty";

	public static final String DEMAND_ORG = "entryentity.demandorg";

	public static final String WAREHOUSE = "entryentity.stock";

	/**
	 * 单据类型
	 */
	public static final String BILL_TYPE = "entryentity.billtype";

	/**
	 * 单据编号
	 */
	public static final String BILL_NUMBER = "entryentity.billnumber";

	/**
	 * 单据日期
	 */
	public static final String BILL_DATE = "entryentity.billdate";

	/**
	 * 单据ID
	 */
	public static final String BILL_ID = "entryentity.billid";

	/**
	 * 单据分录ID
	 */
	public static final String ENTRY_ID = "entryentity.billentryid";

	/**
	 * 单据分录号
	 */
	public static final String ENTRY_SEQ = "entryentity.billentryseq";

	/**
	 * 物料辅助属性
	 */
	public static final String FLEX_METRIC_ID = "entryentity.flexmetricid";

	/**
	 * 货主
	 */
	public static final String OWNER = "entryentity.ownerid";

	/**
	 * 货主类型
	 */
	public static final String OWNER_TYPE = "entryentity.ownertype";

	/**
	 * 需求数量
	 */
	public static final String DEMAND_BASE_QTY = "entryentity.demandqty";

	/**
	 * 单据实体
	 */
	public static final String BILL_ENTITY = "entryentity.billentity";

	/**
	 * The key "demandtype" is separate from the "demandkind" key used by BalanceAdviseConstants
	 * and MatchResultConstants.
	 */
	public static final String DEMAND_TYPE = "entryentity.demandtype";

	/**
	 * 业务类型
	 */
	public static final String BIZ_TYPE = "entryentity.biztype";

	/**
	 * The constants after this one (DEMAND_KIND_A, LEAD_TIME and ALLMATCHFIELDKEY) have no entry
	 * prefix, so they are not paths into entryentity. DEMAND_KIND_A is a code value, not a key,
	 * and ALLMATCHFIELDKEY holds the same text as SupplyBillConstants.ALLMATCHFIELDKEY.
	 */
	public static final String BASE_UNIT = "entryentity.baseunit";

	/**
	 * 需求种类字段标识
	 */
	public static final String DEMAND_KIND_A = "A";

	/**
	 * 提前期
	 */
	public static final String LEAD_TIME = "leadtime";

	/**
	 * 匹配字段keyString数组
	 */
	public static final String ALLMATCHFIELDKEY = "allmatchfieldkey";
}
