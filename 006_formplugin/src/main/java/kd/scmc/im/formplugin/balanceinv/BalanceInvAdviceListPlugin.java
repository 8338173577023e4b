/*
 * Before the list form opens, runs BalanceInvFormHelper's license check on the open event and adds
 * no other list behaviour.
 */
package kd.scmc.im.formplugin.balanceinv;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scmc.im.formplugin.balanceinv.helper.BalanceInvFormHelper;

/**
 * VMI调拨建议列表. <br/>
 */

public class BalanceInvAdviceListPlugin extends AbstractListPlugin {


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		BalanceInvFormHelper.checkLicense(e);
	}

}
