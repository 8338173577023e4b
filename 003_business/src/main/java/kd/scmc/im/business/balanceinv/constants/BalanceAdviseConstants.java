/*
 * Field keys, operation names and one-letter codes for the balance-advice entity. Values are plain
 * strings, and codes share letters with unrelated fields, so a code only means something next to
 * the field it was read from.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡建议Entity
 * 
 */
public class BalanceAdviseConstants {

	// 来自物料需求清单(单据)
	public static final String DEMAND_BILL_ENTRY_ID = "demandbillentryid";

	public static final String ENTRY_ENTITY = "entryentity";

	/**
	 * 采购申请单,标识A
	 */
	public static final String PURCHASE_ADVISE = "A";

	/**
	 * 领料申请(生产),标识B
	 */
	public static final String MATERIAL_REQ_ADVISE = "B";

	/**
	 * VMI物料申请单,标识C
	 */
	public static final String VMI_MAT_REQ = "C";

	/**
	 * VMI调拨单,标识D
	 */
	public static final String VMI_TRANSFER = "D";

	/**
	 * 调拨单(调拨申请单),标识E
	 */
	public static final String TRANSFER_ADVISE = "E";

	/**
	 * 采购申请单(集中采购),标识F
	 */
	public static final String CENTER_PUR_ADVISE = "F";

	public static final String ENTITY_NUMBER = "im_balanceinv_advice";

	/**
	 * Lower-case operation names, unlike BalanceInvSchemeConstants.SUBMIT and AUDIT, which are the
	 * letters "B" and "C"; the two pairs are not interchangeable.
	 */
	public static final String AUDIT = "audit";

	public static final String SUBMIT = "submit";

	public static final String BASE_QTY = "baseqty";

	public static final String CALCULATE_NUM = "calculatenum";

	public static final String BALANCE_INV_SCHEME = "balanceinvscheme";

	public static final String SUPPLY_ORG = "supplyorg";

	public static final String DEMAND_ORG = "demandorg";

	public static final String SUPPLY_INV_ORG = "supplyinvorg";

	/**
	 * The key is "invorg", not "demandinvorg", and it sits beside DEMAND_ORG ("demandorg") as a
	 * separate field.
	 */
	public static final String DEMAND_INV_ORG = "invorg";

	public static final String ADVICE_TYPE = "advicetype";

	/**
	 * The bare key "org", the same text as ApiConstants.ORG.
	 */
	public static final String BALANCE_ORG = "org";

	public static final String DEMAND_KIND = "demandkind";

	public static final String BIZ_TYPE = "biztype";

	// 来自物料需求清单(单据)
	public static final String DEMAND_BILL_ID = "demandbillid";

	public static final String DELETE_OPERATE = "delete";

	public static final String BILLSTATUS = "billstatus";

	/**
	 * "A" is also the value of PURCHASE_ADVISE, so a comparison is only valid against the
	 * billstatus field.
	 */
	public static final String BILLSTATUS_SAVE = "A";

	public static final String STORE_STATE = "storestate";

	// 供应商
	public static final String SUPPLIER = "supplier";

	/**
	 * 未入库基本数量
	 */
	public static final String REMAIN_IN_BASE_QTY = "remaininbaseqty";

	/**
	 * 物料
	 */
	public static final String MATERIAL = "material";

	/**
	 * 基本单位
	 */
	public static final String BASE_UNIT = "baseunit";

	/**
	 * 建议完工日期
	 */
	public static final String PLAN_FINISH_DATE = "planfinishdate";

	/**
	 * 建议下单日期
	 */
	public static final String PLAN_START_DATE = "planstartdate";

	/**
	 * 供货仓库
	 */
	public static final String SUPPLY_WAREHOUSE = "supplywarehouse";

	/**
	 * 单据号
	 */
	public static final String BILL_NO = "billno";

}
