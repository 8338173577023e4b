/*
 * Key names for registering supply and demand models and their field mapping. FORMULA_TAG holds
 * the same text as BalanceInvSchemeConstants.FORMULA, so either constant reads the same field.
 */
package kd.scmc.im.business.balanceinv.constants;

public class SupplyDemandModelConstants {

	public static final String ENTRYENTITYDS = "entryentityds";
	public static final String SRCBILLDS = "srcbillds";
	public static final String NUMBER = "number";
	public static final String FILTERVALUEDS = "filtervalueds";

	public static final String FORMULA_TAG = "formula_tag";
	public static final String BILL_FIELD_MAP = "billfieldmap";

	public final static String BALANCE_INV_REGISTER = "balanceinv_register";
	public final static String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";

	public final static String ENABLE = "enable";
}
