package kd.scmc.im.report.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.AuxptyFilterHelper;

/**
 * 报表过滤面板值变化: keeps the fields of a report filter panel that depend on a changed one
 * consistent, as the shared report filter operations do.
 */
public class ReportPropChanged {

	protected final IFormView view;

	public ReportPropChanged(IFormView view) {
		this.view = view;
	}

	/**
	 * A new org resets the panel (clearing it is refused); an owner or keeper type opens its
	 * fields; a "from" value resets and locks (several values) its "to"; texts are trimmed and lot
	 * lists comma-joined; a new aux property clears the row's value.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change of the set is handled; any further entries are ignored.
		ChangeData change = e.getChangeSet()[0];
		Object newValue = change.getNewValue();
		switch (key) {
			case "orghead":
				// The new org must be a DynamicObject or null; the old value is passed as it is.
				ReportCommonFilterOrChangeOp.handleOrgChangeEvent((DynamicObject) newValue, change.getOldValue(), view);
				break;
			case "ownertypehead":
				ReportCommonFilterOrChangeOp.handleOwnerTypeHeadChangeEvent(key, view);
				break;
			case "keepertypehead":
				ReportCommonFilterOrChangeOp.handleKeeperTypeHeadChangeEvent(key, view);
				break;
			case "accountownerfrom":
			case "supplierownerfrom":
			case "customerownerfrom":
			case "accountkeeperfrom":
			case "supplierkeeperfrom":
			case "customerkeeperfrom":
			case "materialgroupfrom":
			case "warehousefrom":
			case "locationfrom":
			case "projectfrom":
			case "materialnumberfrom":
			case "configuredcodefrom":
			case "tracknumberfrom":
				ReportCommonFilterOrChangeOp.handleMulBasedataChangeEvent(key, view);
				break;
			case "materialgroupstandard":
				ReportCommonFilterOrChangeOp.handleValueToNull(key, view);
				break;
			case "billno":
				// A cleared bill number is left as it is.
				if (newValue != null) {
					ReportCommonFilterOrChangeOp.handleBillNoChangeEvent(newValue, key, view);
				}
				break;
			case "lotnumberfrom":
				ReportCommonFilterOrChangeOp.handlelotnumberfromChangeEvent(newValue, view);
				break;
			case "lotnumberto":
				// Only the "to" lot field is given the old value as well.
				ReportCommonFilterOrChangeOp.handlelotnumbertoChangeEvent(newValue, change.getOldValue(), view);
				break;
			case "auxproperty":
				// Both aux detail fields of the changed row are cleared before the entry's enable
				// state is recomputed, so it sees the row empty.
				view.getModel().setValue("auxdetailbd", null, change.getRowIndex());
				view.getModel().setValue("auxdetailbasebd", null, change.getRowIndex());
				AuxptyFilterHelper.setAuxEntryEnable(view.getModel(), view);
				break;
			default:
				break;
		}
	}
}
