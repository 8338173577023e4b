/*
 * Field paths for the supply-bill entity ENTITY_NUM. Keys prefixed "entryentity." address fields
 * of the entry entity, while SAFE_INV, BOS_ORG, BD_SUPPLIER and ALLMATCHFIELDKEY stand without the
 * prefix.
 */
package kd.scmc.im.business.balanceinv.constants;

public class SupplyBillConstants {

	// 当前供应组织
	public static final String SUPPLY_ORG_UNIT = "entryentity.supplyorgunit";

	public static final String BILL_TYPE = "entryentity.billtype";

	public static final String BILL_NUMBER = "entryentity.billnumber";

	public static final String BILL_ID = "entryentity.billid";

	public static final String ENTRY_ID = "entryentity.billentryid";

	public static final String ENTRY_SEQ = "entryentity.billentryseq";

	/**
	 * The key is "entryentity.owertype"; it must be used exactly as written, since it differs from
	 * DemandBillConstants.OWNER_TYPE ("entryentity.ownertype").
	 */
	public static final String OWNER_TYPE = "entryentity.owertype";

	public static final String MATERIAL = "entryentity.material";

	public static final String WAREHOUSE = "entryentity.stock";

	// 库存位置
	public static final String LOCATION = "entryentity.stockindex";

	// 库存组织
	public static final String STOCK_ORG = "entryentity.stockorg";

	public static final String FLEX_METRIC_ID = "entryentity.flexmetricid";

	public static final String STORE_TYPE = "entryentity.stocktype";

	/**
	 * Store type and store state read "stocktype" and "stockstatus" here, unlike the "invstatus"
	 * key in MatchResultConstants.
	 */
	public static final String STORE_STATE = "entryentity.stockstatus";

	public static final String OWNER = "entryentity.owner";

	/**
	 * Assist properties sit under "materialflexprops" here but under "auxpty" in
	 * DemandBillConstants.ASSIST_PROP, so the two sides are matched by reading different keys.
	 */
	public static final String ASSIST_PROP = "entryentity.materialflexprops";

	/**
	 * 可用基本数量
	 */
	public static final String USABLE_BASE_QTY = "entryentity.usablebaseqty";

	/**
	 * QTY2ND and ORIGIN_QTY2ND share the stem "assitqty", while ASSIST_UNIT uses "assistunit", so
	 * each key has to be copied exactly.
	 */
	public static final String QTY = "entryentity.qty";

	public static final String QTY2ND = "entryentity.assitqty";


	public static final String ORIGIN_BASE_QTY = "entryentity.originbaseqty";

	public static final String ORIGIN_QTY2ND = "entryentity.originassitqty";

	public static final String BOS_ORG = "bos_org";

	public static final String BD_SUPPLIER = "bd_supplier";

	public static final String UNIT = "entryentity.unit";

	public static final String BASE_UNIT = "entryentity.baseunit";

	public static final String ASSIST_UNIT = "entryentity.assistunit";

	/**
	 * 安全库存
	 */
	public static final String SAFE_INV = "safeinv";

	public static final String ENTITY_NUM = "balanceinv_supplybill";

	/**
	 * 当配置的匹配字段为多个时，在供给中找需求侧匹配值,在需求侧中找供给侧匹配值,然后编制成keyString放在一个数组中
	 */
	public static final String ALLMATCHFIELDKEY = "allmatchfieldkey";
}
