package kd.scmc.im.formplugin.balanceinv.helper;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 库存平衡界面: the licence check of the stock-balancing screens.
 */
public class BalanceInvFormHelper {

	/** 库存平衡许可分组 */
	private static final String LICENSE_GROUP = "PRO_BAL";

	/**
	 * Stops the screen from opening, with the licence service's message, unless the licence
	 * group of stock balancing is held (product version "1.0" needs none).
	 */
	public static void checkLicense(PreOpenFormEventArgs e) {
		if ("1.0".equals(LicenseServiceHelper.getProductVersion())) {
			return;
		}
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
		// A null licence flag counts as not held, so the screen is cancelled.
		if (!Boolean.TRUE.equals(result.getHasLicense())) {
			e.setCancel(true);
			e.setCancelMessage(result.getMsg());
		}
	}
}
