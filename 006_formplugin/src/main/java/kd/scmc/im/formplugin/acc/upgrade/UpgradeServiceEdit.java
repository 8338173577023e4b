/*
 * Runs a field-upgrade micro service chosen on the form when the doservice button is clicked. The
 * service name is read from upgradeservice, and an empty choice aborts with a business exception.
 * Otherwise that service's beforeExecuteSqlWithResult method is called under the scmc/im
 * application, and a success notification follows.
 */
package kd.scmc.im.formplugin.acc.upgrade;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class UpgradeServiceEdit extends AbstractFormPlugin {

	private static final String DO_SERVICE = "doservice";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("doservice");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case DO_SERVICE:
			String upgradeservice = (String) this.getModel().getValue("upgradeservice");
			if(StringUtils.isEmpty(upgradeservice)) {
				throw new KDBizException(ResManager.loadKDString("请先选择字段升级微服务。", "UpgradeServiceEdit_0", "scmc-im-formplugin",new Object[0]));
			}
			String serviceName = upgradeservice;
			String methodName = "beforeExecuteSqlWithResult";
			// The call's return value is discarded, so the success notice below is reached only
			// when this call returns without throwing. The arguments are empty strings except for
			// scm in third place.
			DispatchServiceHelper.invokeBizService("scmc", "im", serviceName, methodName, new Object[] {"", "", "scm", ""});
			this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "UpgradeServiceEdit_1", "scmc-im-formplugin",new Object[0]));
			break;
		default:
			break;
		}
	}

}
