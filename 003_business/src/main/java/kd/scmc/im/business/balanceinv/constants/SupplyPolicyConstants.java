/*
 * Field keys for supply-policy settings and its organisation, inventory-type, inventory-status and
 * warehouse entries, plus two int participation codes.
 */
package kd.scmc.im.business.balanceinv.constants;

public class SupplyPolicyConstants {

	public final static String PRIORITY = "priority";
	public final static String SUPPLYPRIORITY = "supplypriority";
	public final static String ORGENTITY = "orgentity";
	public final static String INVORG = "invorg";
	public final static String ID = "id";
	public final static String INVTYPEENTRY = "invtypeentry";
	public final static String ISINVTYPECAL = "isinvtypecal";
	public final static String INVTYPE = "invtype";
	public final static String ISSTATUSCAL = "isstatuscal";
	public final static String INVSTATUS = "invstatus";
	public final static String INVSTATUSENTRY = "invstatusentry";
	public final static String WAREHOUSESETUP = "warehousesetup";
	public final static String WAREHOUSEENTRY = "warehouseentry";
	public final static String WAREHOUSEINVORG = "warehouseinvorg";
	/**
	 * 仓库
	 */
	public final static String WAREHOUSE = "warehouse";
	/**
	 * 仓位
	 */
	public final static String LOCATION = "location";

	/**
	 * 参与
	 */
	public final static int PARTICIPATION = 2;

	/**
	 * 不参与
	 */
	public final static int NOT_PARTICIPATION = 3;

	/**
	 * 库存状态优先级字段。
	 */
	public final static String STORE_STATE_ORDER = "invstatuspriority";
	/**
	 * 库存类型优先级字段
	 */
	public final static String STORE_TYPE_ORDER = "invtypepriority";

	/**
	 * 根单据编号字段
	 */
	public final static String NUMBER = "number";

	/**
	 * ENABLE, NUMBER and ID reuse the same key text as the scheme and relation constant classes.
	 */
	public final static String ENABLE = "enable";
}
