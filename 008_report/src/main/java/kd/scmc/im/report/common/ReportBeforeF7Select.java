package kd.scmc.im.report.common;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

/**
 * 报表过滤面板F7过滤: scopes the selection list of a report filter field by the panel's org and
 * the "from" values, as the shared report filter operations do.
 */
public class ReportBeforeF7Select {

	protected final IFormView view;

	public ReportBeforeF7Select(IFormView view) {
		this.view = view;
	}

	/**
	 * Scopes the F7 of the field: the org field to the permitted, inventory-started orgs; owners,
	 * groups, materials, warehouses and locations to the org in orgKey; a "to" field to numbers
	 * from its "from" value on; other base data to the enabled ones.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e, String orgKey) {
		String key = e.getProperty().getName();
		// The cast assumes the F7 shows a list; any other show parameter throws here.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// The org key is checked before the switch, so an org key that also ends in "to" is never
		// scoped as a range end.
		if (key.equals(orgKey)) {
			ReportCommonFilterOrChangeOp.beforeF7SelectOrg(showParameter, view);
			return;
		}
		switch (key) {
			case "accountownerfrom":
			case "supplierownerfrom":
			case "customerownerfrom":
			case "accountkeeperfrom":
			case "supplierkeeperfrom":
			case "customerkeeperfrom":
				// All six owner and keeper "from" fields share one scoping by the org.
				ReportCommonFilterOrChangeOp.beforeF7SelectAccountOwnerFrom(showParameter, orgKey, true, view);
				break;
			case "materialgroupstandard":
				ReportCommonFilterOrChangeOp.beforeMaterialgroupstandard(showParameter, orgKey, true, view);
				break;
			case "materialgroupfrom":
				ReportCommonFilterOrChangeOp.beforeF7SelectMaterialGroupFrom(showParameter, orgKey, true, view);
				break;
			case "materialnumberfrom":
				ReportCommonFilterOrChangeOp.beforeF7MaterialNumber(showParameter, orgKey, true, view);
				break;
			case "warehousefrom":
				ReportCommonFilterOrChangeOp.beforeF7WarehouseFrom(showParameter, orgKey, true, view);
				break;
			case "locationfrom":
				ReportCommonFilterOrChangeOp.beforeF7Location(showParameter, orgKey, true, view);
				break;
			default:
				// Only keys not named above get here, so a named "from" field is never scoped as a
				// range end.
				if (key.endsWith("to")) {
					ReportCommonFilterOrChangeOp.beforeF7SelectToValidate(showParameter, key, orgKey, true, view);
				} else {
					// All remaining fields only list enabled base data.
					ReportCommonFilterOrChangeOp.beforeF7SelectByEnable(showParameter);
				}
				break;
		}
	}
}
