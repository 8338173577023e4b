package kd.scmc.im.formplugin.transbill;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * 调拨单公共插件: the shared part of the transfer bills' screens (direct transfer, transfer out and
 * transfer in). Fields of the out side start with "out" (outowner, outkeeper, outwarehouse...) and
 * belong to the out org; the others belong to the in org. Each bill names its two org fields.
 */
public abstract class AbstractTransBill extends ImBillEditPlugin {

	private static final String ENTRY = "billentry";

	private static final String TYPE_ORG = "bos_org";

	/** The header field of the out org. */
	protected abstract String getTransOutOrgKey();

	/** The header field of the in org. */
	protected abstract String getTransInOrgKey();

	/**
	 * Whether the change is handled: not while DataChangeHelper has switched change handling off,
	 * nor for an empty change set.
	 */
	protected boolean isPropertyChange(PropertyChangedArgs e) {
		// Only an explicit FALSE turns handling off; an unset value lets it run.
		Boolean trigger = DataChangeHelper.triggerChangeEventLocal.get();
		if (trigger != null && !trigger.booleanValue()) {
			return false;
		}
		return e.getChangeSet() != null && e.getChangeSet().length > 0;
	}

	/** Matches the bill's logistics bill again when the changed field is one the match reads. */
	protected void updateLogisticBill(String key) {
		LogisticsBillModel logisticsBillModel = LogisticsBillModel.getInstance();
		Set<String> keySet = logisticsBillModel.getKeySet(getModel().getDataEntityType().getName());
		if (keySet != null && keySet.contains(key)) {
			logisticsBillModel.matchLogisticsBill(getModel());
		}
	}

	/** Opens the row's location field only under a warehouse that manages locations. */
	protected void updateEnableLocation(String locField, DynamicObject warehouse, int rowIndex) {
		new ImBillEditHelper(getView()).updateEnableLocation(locField, warehouse, rowIndex);
	}

	/** The settlement currency defaults to the org's base currency (none without an org). */
	protected void setSettleCurrency(DynamicObject org) {
		IDataModel model = getModel();
		// Bills name this field either settlescurrency or settlecurrency, and the first one found
		// is used. A bill with neither is left alone.
		String field = MetaDataHelper.isExistField(model, "settlescurrency") ? "settlescurrency" : "settlecurrency";
		if (!MetaDataHelper.isExistField(model, field)) {
			return;
		}
		Long currency = null;
		if (org != null) {
			Map<String, Long> info = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
			// A missing currency table or base currency clears the field, the same as having no
			// org.
			currency = info == null ? null : info.get("baseCurrencyID");
		}
		model.setValue(field, currency);
	}

	/**
	 * Fills each row's owners and keepers of both sides from the orgs (those of an org type) and
	 * opens the in location under a warehouse that manages locations.
	 */
	protected void initEntry(DynamicObject inOrg, DynamicObject outOrg) {
		int count = getModel().getEntryRowCount(ENTRY);
		for (int i = 0; i < count; i++) {
			// Both sides are set on every row, each from its own header org through sideOrg.
			dealOwner("ownertype", i);
			dealKeeper("keepertype", i);
			dealOwner("outownertype", i);
			dealKeeper("outkeepertype", i);
			// Only the in-side location is opened here.
			if (MetaDataHelper.isExistField(getModel(), ENTRY, "location")) {
				updateEnableLocation("location", (DynamicObject) getModel().getValue("warehouse", i), i);
			}
		}
	}

	/**
	 * The out org changed: the settlement currency follows it, the rows' out owners and keepers
	 * are taken again from it and their out warehouses and locations, which belonged to the old
	 * org, are cleared.
	 */
	protected void changeOutorg(PropertyChangedArgs e) {
		DynamicObject outOrg = (DynamicObject) getModel().getValue(getTransOutOrgKey());
		setSettleCurrency(outOrg);
		// Only the out side is taken again; in-side owners and keepers stay as they are.
		int count = getModel().getEntryRowCount(ENTRY);
		for (int i = 0; i < count; i++) {
			dealOwner("outownertype", i);
			dealKeeper("outkeepertype", i);
		}
		// Done on every row; clearDTFiled skips any of these fields the bill lacks.
		clearDTFiled("outwarehouse");
		clearDTFiled("outlocation");
	}

	/** The inventory scheme changed: the inventory bill's own scheme handling. */
	protected void changeInvScheme(PropertyChangedArgs e) {
		// Runs the base plugin's full propertyChanged for this change, not a scheme-only step.
		super.propertyChanged(e);
	}

	/** A warehouse of the rows changed: its location is cleared and opened by the new warehouse. */
	protected void changeWarehouse(PropertyChangedArgs e, String locField) {
		for (ChangeData change : e.getChangeSet()) {
			// Each changed row is handled on its own. The location is cleared before it is opened
			// or locked, so an old location never stays under a new warehouse.
			int row = change.getRowIndex();
			getModel().setValue(locField, null, row);
			updateEnableLocation(locField, (DynamicObject) change.getNewValue(), row);
		}
	}

	/** Clears the entry field on every row (no-op for a field the bill lacks). */
	protected void clearDTFiled(String field) {
		if (!MetaDataHelper.isExistField(getModel(), ENTRY, field)) {
			return;
		}
		int count = getModel().getEntryRowCount(ENTRY);
		for (int i = 0; i < count; i++) {
			getModel().setValue(field, null, i);
		}
	}

	/**
	 * With the row's owner type (ownertype / outownertype) an org, the owner of that side
	 * (owner / outowner) is the org's default owner; without the side's org it is cleared.
	 */
	protected void dealOwner(String typeField, int rowIndex) {
		// The owner field is the type field without "type": ownertype gives owner, outownertype
		// gives outowner. replace removes every "type", so a type field name must hold it only
		// once.
		String ownerField = typeField.replace("type", "");
		// Owners are left untouched when the bill lacks the type field or the row's type is not an
		// org.
		if (!MetaDataHelper.isExistField(getModel(), ENTRY, typeField)
				|| !TYPE_ORG.equals(getModel().getValue(typeField, rowIndex))) {
			return;
		}
		DynamicObject org = sideOrg(typeField);
		getModel().setValue(ownerField, org == null ? null : OwnerHelper.getOwnerDefValue(org.getLong("id")), rowIndex);
	}

	/**
	 * With the row's keeper type (keepertype / outkeepertype) an org, the keeper of that side is
	 * the side's org and locked; with another type it is open; with none it is cleared and locked.
	 */
	protected void dealKeeper(String typeField, int rowIndex) {
		String keeperField = typeField.replace("type", "");
		if (!MetaDataHelper.isExistField(getModel(), ENTRY, typeField)) {
			return;
		}
		Object keeperType = getModel().getValue(typeField, rowIndex);
		// With an org type the keeper is set to the side org's primary key and locked, so it
		// cannot be edited away from the org.
		if (TYPE_ORG.equals(keeperType)) {
			DynamicObject org = sideOrg(typeField);
			getModel().setValue(keeperField, org == null ? null : org.getPkValue(), rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, keeperField);
		} else if (keeperType == null || "".equals(keeperType)) {
			getModel().setValue(keeperField, null, rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, keeperField);
		} else {
			// Other types keep the current keeper and leave it open for the user to pick.
			getView().setEnable(Boolean.TRUE, rowIndex, keeperField);
		}
	}

	private DynamicObject sideOrg(String typeField) {
		// The side comes from the prefix: names starting with "out" read the out org, and all
		// others read the in org.
		String orgKey = typeField.startsWith("out") ? getTransOutOrgKey() : getTransInOrgKey();
		return (DynamicObject) getModel().getValue(orgKey);
	}
}
