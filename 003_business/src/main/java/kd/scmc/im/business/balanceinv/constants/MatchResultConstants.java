/*
 * Field keys for the match-detail entity. They split into demand-side keys (bill, entry, owner,
 * quantities) and supply-side keys that mirror them with a supply prefix, followed by one-letter
 * codes and error-message keys. No key carries an "entryentity." prefix, and ENTITY_ENTITY names
 * the entry itself.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 匹配结果字段常量
 *
 */
public class MatchResultConstants {
	public static final String ENTITY_NUMBER = "im_balanceinv_matchdetail";

	public static final String ENTITY_ENTITY = "entryentity";

	public static final String NUMBER = "number";
	
	public static final String SCHEME_ID = "scheme";


	public static final String CALCULATE_NUM = "calculatenum";

	public static final String CREATE_TIME = "createtime";

	/**
	 * Stored under "invorg", not the "balanceorg" key that BalanceInvLogConstants.BALANCE_ORG
	 * uses.
	 */
	public static final String BALANCE_ORG = "invorg";

	/**
	 * The key is "materiel", unlike the "material" used by the bill constant classes, so a value
	 * copied between them must switch keys; SUPPLY_MATERIAL uses "supplymateriel" in the same way.
	 */
	public static final String MATERIAL = "materiel";

	public static final String ASSIST_PROP = "auxpty";

	public static final String DEMAND_ORG = "demandorg";

	/**
	 * Three quantity keys sit side by side: ORIGIN_DEMAND_BASE_QTY ("previousbaseqty"),
	 * CUR_DEMAND_BASE_QTY ("demandbaseqty") and, further down, ORIGIN_SUPPLY_BASE_QTY
	 * ("srcsupplybaseqty").
	 */
	public static final String ORIGIN_DEMAND_BASE_QTY = "previousbaseqty";

	public static final String CUR_DEMAND_BASE_QTY = "demandbaseqty";

	// 匹配结果数量
	public static final String MATCH_BASE_QTY = "matchbaseqty";

	public static final String ORIGIN_SUPPLY_BASE_QTY = "srcsupplybaseqty";

	public static final String DEMAND_BILL_TYPE = "demandbilltype";

	public static final String DEMAND_BILL_NUM = "demandbillno";

	public static final String DEMAND_DATE = "demanddate";

	/**
	 * The demand order is kept under the key "level"; SUPPLY_TYPE_ORDER and SUPPLY_DETAIL_ORDER
	 * use keys ending in "level" the same way.
	 */
	public static final String DEMAND_ORDER = "level";

	public static final String DEMAND_BILL_ID = "demandbillid";

	public static final String DEMAND_ENTRY_ID = "demandentryid";

	public static final String DEMAND_ENTRY_SEQ = "demandbillseq";

	// 供应组织
	public static final String SUPPLY_ORG = "supplyorg";

	public static final String SUPPLY_BILL_TYPE = "supplybilltype";

	public static final String SUPPLY_BILL_DATE = "supplybilldate";

	public static final String SUPPLY_BILL_NUM = "supplybillno";

	public static final String SUPPLY_BILL_ID = "supplybillid";

	// 供给单据分录ID
	public static final String SUPPLY_ENTRY_ID = "supplybillentryid";

	// 供给单据分录号
	public static final String SUPPLY_ENTRY_SEQ = "supplybillseq";

	// 供给类型
	public static final String SUPPLY_TYPE = "supplytype";

	// 供给类型优先级
	public static final String SUPPLY_TYPE_ORDER = "supplytypelevel";

	public static final String SUPPLY_MATERIAL = "supplymateriel";

	// 供给仓库
	public static final String SUPPLY_WAREHOUSE = "supplywarehouse";

	// 供给仓位
	public static final String SUPPLY_LOCATION = "supplylocation";

	public static final String SUPPLY_DETAIL_ORDER = "supplydetaillevel";

	public static final String DEMAND_OWNER = "demandowner";

	public static final String DEMAND_OWNER_TYPE = "demandownertype";

	public static final String SUPPLY_OWNER = "supplyowner";

	public static final String SUPPLY_OWNER_TYPE = "supplyownertype";


	// 供给辅助属性
	public static final String SUPPLY_ASSIST_PROP = "supplyauxpty";

	/**
	 * Four one-letter codes, A to D. C and D match the letters that BalanceAdviseConstants gives
	 * VMI_MAT_REQ and VMI_TRANSFER, while A and B mean something different there.
	 */
	public static final String INVENTORY_SUPPLY = "A";

	public static final String TRANSFER_SUPPLY = "B";

	public static final String VMI_REQ = "C";

	public static final String VMI_TRANSFER = "D";

	// 异常信息
	public static final String ERROR_INFO = "extrainfo";

	public static final String BIZ_TYPE = "biztype";

	public static final String DEMAND_KIND = "demandkind";

	public static final String INV_ADVICE = "invadvice";

	public static final String INV_ADVICE_SEQ = "invadviceseq";

	public static final String BASE_UNIT = "baseunit";

	public static final String SUPPLY_UNIT = "supplyunit";

	public static final String MATCH_QTY = "matchqty";

	public static final String SUPPLYUNIT2ND = "supplyunit2nd";

	public static final String MATCHQTY2ND = "matchqty2nd";

	public static final String SUPPLY_INV_ORG = "supplyinvorg";

	/**
	 * Key "invstatus", the same text as SupplyPolicyConstants.INVSTATUS and different from
	 * BalanceAdviseConstants.STORE_STATE ("storestate").
	 */
	public static final String STORE_STATE = "invstatus";

	/**
	 * 违背原因
	 */
	public static final String ERROR_MSG = "errormsg";

	/**
	 * 违背原因标签
	 */
	public static final String ERROR_MSG_TAG = "errormsg_tag";
	
}
