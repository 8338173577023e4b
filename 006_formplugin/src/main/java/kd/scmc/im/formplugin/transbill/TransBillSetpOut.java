/*
 * Form plugin for a transfer bill between stock locations. It keeps the transit-owner columns, the
 * in-organization, in-warehouse/location enablement and free-gift price fields in step with header
 * and entry edits. afterCreateNewData and afterBindData set the starting state, propertyChanged
 * dispatches on the changed field name, and beforeF7Select narrows lookup lists. The header
 * "transit" value ("A", "B" or null) is shared state: updateTransit derives it from the inventory
 * scheme, and the owner-copy and warehouse-filter methods branch on it, so it must be set before
 * they run.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.utils.FormUtils;

/**
 * 移仓单移位事件插件
 */
public class TransBillSetpOut extends AbstractTransBill {

	/** 转出 */
	private static final String TRANSIT_OUT = "A";
	/** 转入 */
	private static final String TRANSIT_IN = "B";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// F7 listeners route lookups on these fields to beforeF7Select, and the toolbar listener
		// routes advcontoolbarap clicks to itemClick; the org keys come from getTransOutOrgKey and
		// getTransInOrgKey.
		FormUtils.addF7Listener(this, new String[] { "owner", "outowner", getTransOutOrgKey(), getTransInOrgKey(), "keeper", "outkeeper", "warehouse", "location", "inwarehouse", "inlocation" });
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// updateTransit runs first so that updateTransitOwner at the end of this method sees the
		// transit value derived from the scheme.
		updateTransit((DynamicObject) getModel().getValue("invscheme"));
		DynamicObject org = (DynamicObject) getModel().getValue(getTransOutOrgKey());
		DynamicObject inorg = getModel().getDataEntity().getDynamicObject(getTransInOrgKey());
		String transType = getModel().getDataEntity().getString("transtype");
		setOrg(transType);
		// 结算币别带出
		setSettleCurrency(org);
		// 初始化行信息
		initEntry(inorg, org);

		// 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
		updateTransitOwner();
		// 按调入仓库刷新调入仓位的可用状态
		initInWarehouse();
	}

	/**
	 * For every billentry row, the inherited updateEnableLocation sets whether inlocation is
	 * editable from that row's in-warehouse; it is called after create, after bind and after a row
	 * is added.
	 */
	private void initInWarehouse() {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject inwarehouse = (DynamicObject) getModel().getValue("inwarehouse", i);
			this.updateEnableLocation("inlocation", inwarehouse, i);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		IDataModel model = getView().getModel();
		// Only getprice is dispatched here; other items get only the handling in super.itemClick.
		switch (itemKey) {
		case "getprice":
			getOrgPrice(model);
			break;
		}
	}

	private void getOrgPrice(IDataModel model) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!this.isPropertyChange(e))
			return;
		// Only the first change is read, so when one event changes several rows, index refers to
		// the first of them.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		int index = changeSet.getRowIndex();
		// A null new value does not return here, so clearing a field still reaches the dispatch
		// below even if it was already empty.
		if (newValue != null && newValue.equals(oldValue))
			return;

		String key = e.getProperty().getName();

		// updateLogisticBill runs for every changed key before the switch.
		updateLogisticBill(key);
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "transtype":
			// setOrg fills or clears inorg for the new transfer type, then setInOrgEnable locks
			// inorg when the type is "A", since it was just copied from org.
			setOrg(newValue);
			this.setInOrgEnable();
			break;
		case "inorg":
			int entryRowCount = getModel().getEntryRowCount("billentry");
			Object trans = getModel().getValue("transit");
			// With transit "B", the in-warehouse lookup filters by inorg, so warehouses picked
			// under the old in-organization are cleared.
			boolean isTransIn = "B".equals(trans);
			for (int i = 0; i < entryRowCount; i++) {
				dealOwner("ownertype", i);
				dealKeeper("keepertype", i);
				if (isTransIn) {
					getModel().setValue("inwarehouse", null, i);
					getModel().setValue("inlocation", null, i);
				}
			}
			break;
		case "org":
			entryRowCount = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				// Only the out-side owner and keeper types are recomputed for a new
				// out-organization.
				dealOwner("outownertype", i);
				dealKeeper("outkeepertype", i);
			}
			break;
		case "invscheme":
			// changeInvScheme resets transit and re-initializes entries, so the visibility updates
			// and the owner copy must follow it.
			this.changeInvScheme(e);
			// 根据移仓调拨方案的记入调入标志判断收货方信息字段的可见性
			update4InScheme();
			handleIsVisible();

			// 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
			updateTransitOwner();
			break;
		case "isfreegift":
			this.changeIsPresent(newValue, index);
			break;
		case "transit":
			// Changing transit switches which organization filters the in-warehouse lookup, so
			// every row's in-warehouse and in-location are cleared.
			entryRowCount = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				dealKeeper("keepertype", i);
				getModel().setValue("inwarehouse", null, i);
				getModel().setValue("inlocation", null, i);
			}

			// 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
			updateTransitOwner();
			break;
		case "outownertype":
		case "ownertype":
		case "outowner":
		case "owner":
			// Super handles the owner change first; then only the edited row's transit owner is
			// recopied.
			super.propertyChanged(e);
			// 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
			updateTransitOwnerByIndex(index);
			break;
		case "inwarehouse":
			changeWarehouse(e, "inlocation");
			break;
		default:
			super.propertyChanged(e);
			break;
		}
	}

	/**
	 * 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
	 * 
	 * @param index
	 */
	private void updateTransitOwnerByIndex(int index) {
		IDataModel model = getModel();
		// Transit "A" copies the out-side owner type and owner into the transit columns, and "B"
		// copies the in-side pair; blank or other values leave the row unchanged.
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit)) {
			return;
		}
		switch (transit) {
		case TRANSIT_OUT:
			model.setValue("transitownertype", model.getValue("outownertype", index), index);
			model.setValue("transitowner", model.getValue("outowner", index), index);
			break;
		case TRANSIT_IN:
			model.setValue("transitownertype", model.getValue("ownertype", index), index);
			model.setValue("transitowner", model.getValue("owner", index), index);
			break;
		default:
			break;
		}
	}

	protected void changeInWarehouse(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		// Uses the first change's row only.
		setLocationIsEnableByInWarehouse((DynamicObject) newValue, index);
	}

	protected void setLocationIsEnableByInWarehouse(DynamicObject warehouse, int rowindex) {
		// The location is cleared first so one from the previous warehouse is not kept; it is then
		// editable only when the warehouse has isopenlocation, and a null warehouse disables it.
		getModel().setValue("inlocation", null, rowindex);
		if (warehouse != null) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowindex, new String[] { "inlocation" });
		} else {
			this.getView().setEnable(Boolean.FALSE, rowindex, new String[] { "inlocation" });
		}
	}

	/**
	 * 收发货方信息改变时，移仓收货方信息所在的分录跟着变化
	 */
	private void updateTransitOwner() {
		IDataModel model = getModel();
		// Same mapping as updateTransitOwnerByIndex, applied to every entry row.
		int entryRowCount = model.getEntryRowCount("billentry");
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit)) {
			return;
		}
		switch (transit) {
		case TRANSIT_OUT:
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("transitownertype", model.getValue("outownertype", i), i);
				model.setValue("transitowner", model.getValue("outowner", i), i);
			}
			break;
		case TRANSIT_IN:
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("transitownertype", model.getValue("ownertype", i), i);
				model.setValue("transitowner", model.getValue("owner", i), i);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 变更库存方案事件
	 * 
	 * @param e
	 */
	@Override
	protected void changeInvScheme(PropertyChangedArgs e) {
		super.changeInvScheme(e);
		ChangeData changeData = e.getChangeSet()[0];
		DynamicObject newInvScheme = (DynamicObject) changeData.getNewValue();
		// Transit is updated before initEntry so the re-initialized rows are built under the new
		// scheme's transit value.
		this.updateTransit(newInvScheme);

		// 确定库存方案后需重新初始化行信息
		DynamicObject inorg = (DynamicObject) getModel().getValue(getTransInOrgKey());
		DynamicObject outorg = getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());
		initEntry(inorg, outorg);
	}

	/**
	 * 根据移仓调拨方案的记出记入标志设置移仓类型
	 */
	private void updateTransit(DynamicObject invScheme) {

		// A null scheme leaves transit unchanged. Transit becomes "A" only when both isinupdate
		// and isoutupdate are true; for example isinupdate true and isoutupdate false gives null,
		// and "B" is never set here.
		if (invScheme == null)
			return;
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

		if (isInUpdate && isOutUpdate) {
			getModel().setValue("transit", TRANSIT_OUT);
		} else {
			getModel().setValue("transit", null);
		}
	}

	/**
	 * 设置默认组织，二者相同
	 * 
	 * @param transType
	 */
	private void setOrg(Object transType) {
		DynamicObject outOrg = getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());
		// Nothing happens if the out-organization or type is null. Example: an out-org with
		// fisinventory true and type "A" sets inorg to the out-org's primary key; type "B" clears
		// inorg.
		if (outOrg != null && transType != null) {
			boolean isInv = outOrg.getBoolean("fisinventory");
			if (isInv && TRANSIT_OUT.equals(transType)) {
				getModel().setValue(getTransInOrgKey(), outOrg.getPkValue());
			} else {
				getModel().setValue(getTransInOrgKey(), null);
			}
		}
	}

	/**
	 * 设置调入库存组织能编辑
	 */
	private void setInOrgEnable() {
		String transType = getModel().getDataEntity().getString("transtype");
		boolean transInOrg = TRANSIT_OUT.equals(transType);
		// inorg is editable for every type except "A".
		this.getView().setEnable(!transInOrg, new String[] { getTransInOrgKey() });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 根据不同字段，获取F7所需的条件信息
		String fieldKey = e.getProperty().getName();
		IDataModel bill = this.getModel();
		// The field name is compared as given here, unlike propertyChanged, which lowercases it.
		switch (fieldKey) {
		case "org":
			this.beforeSelectOrg(e);
			break;
		case "inwarehouse":
			DynamicObject inOrg = (DynamicObject) bill.getValue("inorg");
			DynamicObject outOrg = (DynamicObject) bill.getValue("org");
			inWareHouseFilter(outOrg, inOrg, e);
			break;
		case "inlocation":
			// A new TransBillCommonBeforeF7SelectListener is built for each lookup on inlocation.
			BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(getView());
			listener.beforeF7Select(e);
			break;
		default:
			super.beforeF7Select(e);
		}
	}

	protected void beforeSelectOrg(BeforeF7SelectEvent e) {
		String formid = getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		// 获取带有权限并启用的库存组织
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
				getView().getFormShowParameter().getAppId());
		// The org lookup lists only organizations returned by NewInvOrgHelper for this form and
		// app, replacing any earlier list filter.
		QFilter filter = new QFilter("id", "in", orgIdList);
		showParameter.getListFilterParameter().setFilter(filter);
	}

	@Override
	protected String getTransOutOrgKey() {
		return "org";
	}

	@Override
	protected String getTransInOrgKey() {
		return "inorg";
	}

	@Override
	protected void handleVisible() {
		super.handleVisible();
		// 根据移仓调拨方案的记入调入标志判断收货方信息字段的可见性
		update4InScheme();
	}

	// 根据是否赠品设置单价、金额的可编辑状态
	private void initPriceField(boolean isPresent, int rowIndex) {
		IFormView view = this.getView();
		boolean isEnable = !isPresent;
		// Free-gift rows lock price and amount; other rows unlock them.
		view.setEnable(isEnable, rowIndex, new String[] { "price" });
		view.setEnable(isEnable, rowIndex, new String[] { "amount" });
	}
	
	
	@Override
	protected void setBillEntryEnable(RowDataEntity row) {
		super.setBillEntryEnable(row);
		DynamicObject dynamicObject = row.getDataEntity();
		// The row's free-gift flag drives price and amount editability whenever super refreshes
		// entry enablement.
		Boolean isPresent = dynamicObject.getBoolean("isfreegift");
		// 设置是否可填
		initPriceField(isPresent,row.getRowIndex());
	}
	
	
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row,boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row,isDraw);
		IFormView view = this.getView();
		int index = row.getRowIndex();
		// 赠品不可填
		if(isDraw) {
			view.setEnable(!isDraw, index, new String[] { "isfreegift" });
		}
	}
	
	
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isPresent = (boolean) newValue;
		// 设置是否可填
		initPriceField(isPresent,rowIndex);
		// Ticking free gift zeroes price and amount; unticking only re-enables them and leaves the
		// zeros in place.
		if (isPresent) {
			// 赠品的单价、金额置零
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("amount", Constants.ZERO, rowIndex);
		}
	}

	// 初始化值，控制字段显示或隐藏
	private void update4InScheme() {
		IDataModel bill = this.getModel();
		DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
		DynamicObject invScheme = null;
		if (scheme == null || scheme.getPkValue() == null) {
			return;
		} else {
			// The scheme is reloaded from cache by primary key to read isinupdate. The owner
			// fields are shown when it is false and are never hidden here.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
			// 未记入调入时显示货主字段
			boolean isInUpdate = invScheme.getBoolean("isinupdate");
			if (!isInUpdate) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "owner", "ownertype" });
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		handleIsVisible();
		initInWarehouse();
		this.setInOrgEnable();
	}

	private void handleIsVisible() {
		IDataModel model = this.getModel();
		DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
		if (invScheme == null)
			return;
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		// In-warehouse and in-location are shown only when the scheme has isinupdate; the transit
		// owner columns need both flags, matching the case where updateTransit sets "A".
		this.getView().setVisible(isInUpdate, new String[] { "inwarehouse", "inlocation" });
		// 同时记入调入和调出时显示在途货主字段
		this.getView().setVisible(isInUpdate && isOutUpdate, new String[] { "transitownertype", "transitowner" });
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// A new row gets its transit owner copied and its in-location enablement set; both helpers
		// loop over all rows, not just the added one.
		updateTransitOwner();
		initInWarehouse();
	}

	private void inWareHouseFilter(DynamicObject outOrg, DynamicObject inOrg, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Both organizations are needed; otherwise the lookup is cancelled.
		if (outOrg != null && inOrg != null) {
			String formId = getModel().getDataEntityType().getName();
			QFilter outWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, outOrg);
			QFilter inWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, inOrg);
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			// When WareHouseIsolateHelper returns null for an organization, that organization's
			// filter falls back to all of its warehouse ids.
			if (outWhsF7Filter == null) {
				Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(outOrg.getPkValue().toString()));
				outWhsF7Filter = new QFilter("id", "in", allWhs);
			}
			if (inWhsF7Filter == null) {
				Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(inOrg.getPkValue().toString()));
				inWhsF7Filter = new QFilter("id", "in", allWhs);
			}
			// Existing filters are cleared, then transit "A" filters by the out-organization and
			// any other value, including null, by the in-organization, with useOrgId set to match.
			filterParameter.getQFilters().clear();
			Object value = getModel().getValue("transit");// 移仓类型
			if (TRANSIT_OUT.equals(value)) {
				showParameter.setUseOrgId(outOrg.getLong("id"));
				filterParameter.setFilter(outWhsF7Filter);
			} else {
				showParameter.setUseOrgId(inOrg.getLong("id"));
				filterParameter.setFilter(inWhsF7Filter);
			}
		} else {
			e.setCancel(true);
		}
	}

}
