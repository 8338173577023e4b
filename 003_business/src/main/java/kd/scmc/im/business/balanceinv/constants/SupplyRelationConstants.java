/*
 * Key names for supply relations. SUPPLY_ORDER and SUPPLYORDER hold identical text, as do
 * SUPPLY_ORG_UNIT and SUPPLYORGUNIT, so each pair names one field twice.
 */
package kd.scmc.im.business.balanceinv.constants;

public class SupplyRelationConstants {
	
	public final static String SUPPLY_ORDER = "supplyorder";
	public final static String ENTRYENTITY = "entryentity";
	public final static String SUPPLY_ORG_UNIT = "supplyorgunit";
	public final static String SUPPLYORGUNIT = "supplyorgunit";
	public final static String ID = "id";
	public final static String SUPPLYORDER = "supplyorder";
	public final static String ISSAFEINVPROVIDE = "issafeinvprovide";
	public final static String NUMBER = "number";
	/**
	 * 是否启用
	 */
	public final static String ENABLE = "enable";

}
