/*
 * Field keys and entity numbers for the balance scheme and its related settings: ordering, supply
 * and demand sources, auto-push options and match entries. Several values repeat keys from other
 * constant classes, for example "demandorg", "number", "bos_org" and "bd_warehouse", so a constant
 * here and its match there read the same field.
 */
package kd.scmc.im.business.balanceinv.constants;

public class BalanceInvSchemeConstants {

	/**
	 * Key "id", the same text as SupplyPolicyConstants.ID and SupplyRelationConstants.ID.
	 */
	public static final String ID = "id";

	public static final String ENTITY_BALANCE_INV_SCHEME = "balanceinv_scheme";

	public static final String DEMAND_ORG_UNIT_FIELD = "demandorgunitfield";

	/**
	 * Key "balanceinvorg", the same field name that DemandBillConstants.BALANCE_ORG reaches inside
	 * its entry as "entryentity.balanceinvorg".
	 */
	public static final String PLAN_ORG_UNIT = "balanceinvorg";

	public static final String DEMAND_MODEL = "demandmodel";

	public static final String COLS_MAP = "colsmap";

	public static final String TARGET_OBJ_COL = "targetobjcol";

	public static final String TARGET_OBJ = "targetobj";

	/**
	 * Same text as SupplyDemandModelConstants.FORMULA_TAG.
	 */
	public static final String FORMULA = "formula_tag";

	public static final String SOURCE_BILL_COL = "sourcebillcol";

	public static final String SELECT_VALUE = "selectvalue";

	/**
	 * The string "1", not a number, so comparing it through equals with an Integer 1 gives false.
	 */
	public static final String SELECT_VALUE_FORMULA = "1";

	/**
	 * COLS_MAP中 存放的排序字段ID：取需求单据上的一个字段排序
	 */
	public static final String DEMAND_ORDER_FIELD = "entrydemandlogo";

	/**
	 * COLS_MAP中 存放的排序类型：ASC(升序), DESC(降序)
	 */
	public static final String DEMAND_ORDER_TYPE = "sorttype";

	/**
	 * 供给模型BillFormId
	 */
	public static final String SUPPLY_MODEL = "supplymodel";

	/**
	 * 供给建议日志单据体
	 */
	public static final String ORGENTRYENTITY = "orgentryentity";

	/**
	 * 供给建议日志 需求库存组织
	 */
	public static final String DEMANDORG = "demandorg";

	/**
	 * 供给建议日志 供给策略
	 */
	public static final String INVSTRATEGY = "invstrategy";

	/**
	 * 供给关系 BillFormId
	 */
	public static final String SUPPLY_RELATION = "supplyrelation";

	/**
	 * 需求优先级
	 */
	public static final String DEMPRIORITYENTRY = "dempriorityentry";

	/**
	 * 供给来源分录
	 */
	public static final String SUPPLYSRCENTRY = "supplysrcentry";

	/**
	 * 供给来源
	 */
	public static final String SUPPLYSRC = "supplysrc";

	/**
	 * NUMBER and NAME are plain keys with no entry prefix, the same text as the matching constants
	 * in InvLevelDimensionConstants and SupplyPolicyConstants.
	 */
	public static final String NUMBER = "number";

	public static final String NAME = "name";

	/**
	 * 供给单据BillFormId
	 */
	public static final String SUPPLYINBALANCEINV = "supplyinbalanceinv";

	/**
	 * 需求来源分录
	 */
	public static final String DEMANDSRCENTRY = "demandsrcentry";

	/**
	 * 需求单据BillFormId
	 */
	public static final String DEMINBALANCEINV = "deminbalanceinv";

	/**
	 * 需求来源
	 */
	public static final String DEMANDSRC = "demandsrc";

	/**
	 * 需求输出botp
	 */
	public static final String DEMOUTPUTBOTP = "demoutputbotp";

	/**
	 * 需求来源过滤条件
	 */
	public static final String FILTERCONDITION = "filtervalue";

	/**
	 * 自动推送
	 */
	public static final String AUTOPUT = "autoput";

	/**
	 * 自动审核目标单
	 */
	public static final String AUTOAUDITTARGET = "autoaudittarget";

	/**
	 * 自动推送BOTP
	 */
	public static final String AUTOPUTBOTP = "autoputbotp";

	/**
	 * 是否启用
	 */
	public static final String ENABLE = "enable";

	/**
	 * Like SELECT_VALUE_FORMULA, this is the text "1" rather than a number.
	 */
	public static final String STATUS_ENABLE = "1";

	/**
	 * 匹配维度
	 */
	public static final String MATCH_DIMENSION = "mappingdimen";

	/**
	 * 自动推送参数分录
	 */
	public static final String AUTOPUTPARAMENTRY = "autoputparamentry";

	/**
	 * 目标下推单据
	 */
	public static final String TARGET_PUT_BILL = "targetputbill";

	public static final String SUFFIX = "_XX";

	/**
	 * 单据实体
	 */
	public static final String BILLFORMID = "billformid";

	/**
	 * 单据类型
	 */
	public static final String BOS_BILLTYPE = "bos_billtype";

	/**
	 * 实时平衡单据
	 */
	public static final String IM_INV_REALBALANCE = "im_inv_realbalance";

	/**
	 * 目标操作
	 */
	public static final String TARGET_BILL_OP = "targetbillop";

	/**
	 * Single letters, so a value that holds an operation name such as "submit" will never equal
	 * SUBMIT here.
	 */
	public static final String SUBMIT = "B";

	public static final String AUDIT = "C";

	/**
	 * Bare names such as this one, BOS_ORG and BD_WAREHOUSE carry no entry prefix; BOS_ORG and
	 * BD_WAREHOUSE repeat the text used in InvLevelDimensionConstants.
	 */
	public static final String BD_MEASUREUNITS = "bd_measureunits";

	/**
	 * 精度
	 */
	public static final String PRECISION = "precision";

	/**
	 * INVLEVEL and DIMENSION are bare keys, and DIMENSION has the same text as
	 * InvLevelDimensionConstants.DIMENSION.
	 */
	public static final String INVLEVEL = "invlevel";

	public static final String DIMENSION = "dimension";

	public static final String SCMC_IM_BUSINESS = "scmc-im-business";

	public static final String BOS_ORG = "bos_org";

	public static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";

	public static final String BD_WAREHOUSE = "bd_warehouse";

	public static final String MATCH_ENTRY = "matchentry";
	
	public static final String SUPPLY_FIELD_KEY = "supplyfieldkey";
	
	
	public static final String DEMAND_FIELD_KEY ="demandfieldkey";
}
