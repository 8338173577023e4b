/*
 * Keeps a transfer bill form's organisations, owners, visibility and F7 pick lists consistent as
 * the user edits it, on top of AbstractTransBill, which reads the in and out organisation fields
 * through getTransInOrgKey ("org") and getTransOutOrgKey ("outorg"). New-data, bind, row-add,
 * click and property-change events all lead into a few shared routines. setOrg ties the out org to
 * the in org, updateTransitOwner fills the transit owner, and handleIsVisible and update4OutScheme
 * show or hide fields by stock scheme. The header field "transit" decides the owner source
 * everywhere: "A" takes the out-side owner and "B" the in-side owner.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class TransBillSetpIn extends AbstractTransBill {

	public static final String BTN_GENERATELOT = "generatelot";

	protected static final Log logger = LogFactory.getLog(TransBillSetpIn.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// The "drawfromstepin" flag is set in the page cache for the draw operation; this class
		// never clears it.
		String opKey = FormUtils.getOpKey(e);
		if ("draw".equals(opKey)) {
			this.getPageCache().put("drawfromstepin", "true");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Of these fields, beforeF7Select below handles "transitowner" itself and passes every
		// other field to the base class.
		FormUtils.addF7Listener(this, new String[] { "owner", "outowner", "keeper", "outkeeper",
				"warehouse", "location", "outorg", "org", "outwarehouse",
				"outlocation", "transitowner" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);
		// The in org is read through the model and the out org straight from the data entity,
		// after setOrg may have filled it.
		DynamicObject inorg = (DynamicObject) getModel().getValue(getTransInOrgKey());// 调入组织
		// setOrg runs only when an in org is already set; it may set or clear the out org read
		// just below.
		if (inorg != null) {
			String transType = getModel().getDataEntity().getString("transtype");
			setOrg(transType);
		}
		DynamicObject outorg = getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());// 调出组织
		setSettleCurrency(outorg);
		initEntry(inorg, outorg);
		// Transit owners are copied before the out locations are enabled, using whatever owners
		// the new rows already hold.
		this.updateTransitOwner();
		initInWarehouse();
	}
	
	/**
	 * Updates each bill entry row's "outlocation" enablement from that row's "outwarehouse"; an
	 * empty entry does nothing.
	 */
	private void initInWarehouse() {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			this.updateEnableLocation("outlocation", (DynamicObject) getModel().getValue("outwarehouse", i), i);
		}
	}

	@Override
	protected String getEntryLinkName() {
		return "invbillentry_lk";
	}

	/**
	 * 根据调拨类型设置调出组织
	 * @param transType
	 */
	private void setOrg(String transType) {
		// The out org changes only when an in org exists and transType is not blank; a blank type
		// leaves it as it is.
		DynamicObject inOrg = getModel().getDataEntity().getDynamicObject(getTransInOrgKey());// 调入组织
		if (inOrg != null && StringUtils.isNotBlank(transType)) {
			boolean isInv = inOrg.getBoolean("fisinventory");
			// For example, an inventory in org with type "A" is copied into the out org, while
			// type "B", or a non-inventory in org, clears the out org.
			if (isInv && "A".equals(transType)) {
				getModel().setValue(getTransOutOrgKey(), inOrg);
			} else {
				getModel().setValue(getTransOutOrgKey(), null);
			}
		}
	}

	/**
	 * 出库组织锁定
	 */
	private void setOutOrgEnable() {
		String transType = getModel().getDataEntity().getString("transtype");
		boolean transInOrg = "A".equals(transType);
		// Type "A" locks the out org because setOrg copies the in org into it; any other value,
		// blank included, unlocks it.
		getView().setEnable(!transInOrg, new String[] { getTransOutOrgKey() });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// For "fillbatch" the base handling is skipped. The batch fill runs only while billstatus
		// is "A", but the over-transfer fill below runs at any status.
		if (!"fillbatch".equals(itemKey))
			super.itemClick(evt);

		Object billStatus = getModel().getValue("billstatus");
		if ("A".equals(billStatus) && "fillbatch".equals(itemKey)) {
			FillBatchHelper.batchFill(getView());
		}

		if ("fillbatch".equals(itemKey)) {
			update2OverTrans();
		}
	}

	/**
	 * 向下填充让所有行字段的值相同
	 */
	private void update2OverTrans() {

		int index = getModel().getEntryCurrentRowIndex("billentry");
		EntryGrid entryGrid = (EntryGrid) getView().getControl("billentry");
		String selKey = entryGrid.getEntryState().getFocusField();
		// Acts only when the focused cell is "isovertrans"; any other focused field returns
		// silently with no tip.
		if (!"isovertrans".equals(selKey))
			return;

		int rowCount = getModel().getEntryRowCount("billentry");
		// An index of -1 means no current row, so a tip is shown instead.
		if (index == -1 || StringUtils.isBlank(selKey) || "0".equals(selKey)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择单元格。", "TransBillSetpIn_0", "scmc-im-formplugin", new Object[0]));
			return;
		}
		Object selValue = getModel().getValue(selKey, index);
		if (CommonUtils.isNull(selValue)) {
			getView().showTipNotification(
					ResManager.loadKDString("请正确选择值填充。", "TransBillSetpIn_1", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Copies the current row's value to the rows below it only. With 5 rows and row 1 focused,
		// rows 2, 3 and 4 are set, and row 0 keeps its value.
		for (int i = index + 1; i < rowCount; i++) {
			getModel().setValue(selKey, selValue, i);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!isPropertyChange(e))
			return;
		// Only the first change in the set is read, so index is that change's row.
		ChangeData changeSet = e.getChangeSet()[0];
		int index = changeSet.getRowIndex();
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		// A change to null always goes on, so clearing a field is still handled; a non-null value
		// equal to the old one ends here.
		if (!CommonUtils.isNull(newValue))
			if (newValue.equals(oldValue))
				return;

		String key = e.getProperty().getName();
		// Runs for every changed key before the switch, including keys that the switch passes on
		// to super.
		updateLogisticBill(key);
		// Lower-casing with Locale.ENGLISH makes the key match regardless of case and of the
		// default locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "outorg":
			changeOutorg(e);
			break;
		case "transtype":
			// The out org is set first, then its lock is set for the new type.
			setOrg((String) newValue);
			setOutOrgEnable();
			break;
		// The stock scheme change rebuilds the entries first, so visibility and transit owners are
		// then worked out on the new rows.
		case "invscheme":
			changeInvScheme(e);
			update4OutScheme();
			handleIsVisible();
			this.updateTransitOwner();
			break;
		case "transit":
			updateTransitOwner();
			break;
		case "isfreegift":
			changeIsPresent(newValue, index);
			break;
		case "outownertype":
		case "ownertype":
		case "outowner":
		case "owner":
			// The base class handles the owner change first, so the transit owner copies the
			// updated owner on that row only.
			super.propertyChanged(e);
			this.updateTransitOwnerByIndex(index);
			break;
		default:
			super.propertyChanged(e);
		}
	}

	/**
	 * 库存事务变化时重新初始化分录
	 */
	@Override
	protected void changeInvScheme(PropertyChangedArgs e) {
		super.changeInvScheme(e);
		// After the base reaction, entries are rebuilt from the current orgs: the in org comes
		// through the model and the out org from the data entity.
		DynamicObject org = (DynamicObject) getModel().getValue(getTransInOrgKey());
		DynamicObject outorg = getModel().getDataEntity().getDynamicObject(getTransOutOrgKey());// 出库组织
		initEntry(org, outorg);
	}

	@Override
	protected String getTransOutOrgKey() {
		return "outorg";
	}

	@Override
	protected String getTransInOrgKey() {
		return "org";
	}

	@Override
	protected void handleVisible() {
		super.handleVisible();
		// Runs after the base visibility so that showing the out owner is not undone by it.
		this.update4OutScheme();
	}

	/**
	 * 不更新出库方库存时显示出库货主
	 */
	private void update4OutScheme() {

		IDataModel bill = getModel();
		DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
		DynamicObject invScheme = null;

		if (scheme == null || scheme.getPkValue() == null) {
			return;
		} else {
			// The scheme is reloaded from cache by primary key to read its flags; a missing scheme
			// or key returns earlier.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		}

		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");// 是否更新出库方库存
		// This only ever shows the out owner fields; when isoutupdate is true their visibility is
		// left as set elsewhere.
		if (!isOutUpdate) {
			getView().setVisible(Boolean.TRUE, new String[] { "outowner", "outownertype" });
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		isEnableOvertrans();
		handleIsVisible();
		// The data-changed flag is reset after binding, so changes made while loading do not leave
		// the bill marked as modified.
		getModel().setDataChanged(false);
		initInWarehouse();
		setOutOrgEnable();
	}

	/**
	 * 当前单据为负单时，超转按钮设置为不可用
	 */
	private void isEnableOvertrans() {
		boolean negativeBill = InverseBillHelper.isNegativeBill(getModel());
		// A negative bill disables the "bar_overtrans" button; any other bill enables it.
		getView().setEnable(!negativeBill, new String[] { "bar_overtrans" });
	}

	/**
	 * 金额/单价启用禁用
	 * 
	 * @param isPresent 是否赠品
	 */
	private void initPriceField(boolean isPresent, int rowIndex) {
		IFormView view = getView();
		boolean isEnable = !isPresent;
		// Price and amount on the given row are editable exactly when the row is not a free gift.
		view.setEnable(isEnable, rowIndex, new String[] { "price" });
		view.setEnable(isEnable, rowIndex, new String[] { "amount" });
	}

	/**
	 * 控制表单（非分录）上的绑定字段的显隐锁定
	 */
	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		if (isDraw) {
			IFormView view = getView();
			String transType = (String) getModel().getValue("transtype");
			// On a drawn bill, lot and keeper are locked when transtype is "A" and enabled
			// otherwise, and transit is always locked; a bill that is not drawn keeps the base
			// settings.
			view.setEnable(!"A".equals(transType), new String[] { "lot", "keeper" });
			view.setEnable(false, new String[] { "transit" });
		}
	}

	/**
	 * 控制分录某行上的绑定字段的显隐禁用
	 */
	@Override
	protected void setBillEntryEnable(RowDataEntity row) {
		super.setBillEntryEnable(row);
		// 初始化锁定
		DynamicObject dynamicObject = (DynamicObject) row.getDataEntity();
		// Applies the free-gift lock to each row as it is set up, so loaded gift rows open with
		// price and amount locked.
		Boolean isPresent = dynamicObject.getBoolean("isfreegift");
		initPriceField(isPresent, row.getRowIndex());
	}

	/**
	 * 控制单据是否为 冲单 时，分录上的特殊字段的显隐禁用
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		IFormView view = getView();
		int index = row.getRowIndex();
		if (isDraw) {
			// On a drawn bill the free-gift flag is locked on each row; otherwise the base setting
			// stays.
			view.setEnable(!isDraw, index, new String[] { "isfreegift" });
		}
	}

	/**
	 * 是否赠品
	 * 
	 * @param newValue
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = getModel();
		boolean isPresent = (Boolean) newValue;
		// Checking the box locks price and amount and sets both to zero; unchecking only unlocks
		// them and keeps the zeros.
		initPriceField(isPresent, rowIndex);
		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("amount", Constants.ZERO, rowIndex);
		}
	}

	private void updateTransitOwner() {

		IDataModel model = getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit)) {
			return;
		}
		// Example: with 3 rows and transit "B", each row's transit owner type and transit owner
		// take that row's ownertype and owner. A transit value other than "A" or "B" leaves every
		// row as it is.
		switch (transit) {
		case "A":
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("transitownertype", model.getValue("outownertype", i), i);
				model.setValue("transitowner", model.getValue("outowner", i), i);
			}
			break;
		case "B":
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("transitownertype", model.getValue("ownertype", i), i);
				model.setValue("transitowner", model.getValue("owner", i), i);
			}
			break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Copies owners again for all rows so the new row gets its transit owner.
		this.updateTransitOwner();
	}
	
	/**
	 * 根据库存事务控制出库仓库、在途货主的显隐
	 */
	private void handleIsVisible() {
		IDataModel model = getModel();
	    boolean isInUpdate;
	    boolean isOutUpdate;
		// The scheme is read straight from the model, not reloaded from cache as in
		// update4OutScheme.
		DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
		if (invScheme == null) {
			return;
		}
		// Example: with isinupdate true and isoutupdate false, both the out warehouse fields and
		// the transit owner fields are hidden.
		isInUpdate = invScheme.getBoolean("isinupdate");
		isOutUpdate = invScheme.getBoolean("isoutupdate");
		// 是否更新出库方库存
		getView().setVisible(isOutUpdate, new String[] { "outwarehouse", "outlocation" });
		// 同时更新入库方与出库方库存时显示在途货主
		getView().setVisible(isInUpdate && isOutUpdate, new String[] { "transitownertype", "transitowner" });
	}

	
	/**
	 * Same mapping as updateTransitOwner, for one row.
	 */
	private void updateTransitOwnerByIndex(int index) {
		
		IDataModel model = getModel();
		String transit = (String) model.getValue("transit");
		if (StringUtils.isBlank(transit)) {
			return;
		}
		switch (transit) {
		case "A":
				model.setValue("transitownertype", model.getValue("outownertype", index), index);
				model.setValue("transitowner", model.getValue("outowner", index), index);
				break;
		case "B":
				model.setValue("transitownertype", model.getValue("ownertype", index), index);
				model.setValue("transitowner", model.getValue("owner", index), index);
				break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		case "outwarehouse":
			final IDataModel model = getModel();
			DynamicObject inOrg = (DynamicObject) model.getValue("org");
			DynamicObject outOrg = (DynamicObject) model.getValue("outorg");
			// The filter needs both orgs and cancels the pick if either is missing.
			outWareHouseFilter(outOrg, inOrg, e);
			break;
		case "transitowner":
			beforeF7BytransitOwner(e);
			break;
		default:
			super.beforeF7Select(e);
			break;
		}
	}
	
	private void beforeF7BytransitOwner(BeforeF7SelectEvent e) {
		
		final IDataModel model = getModel();
		// The transit owner type and transit are read without a row index, while the owner below
		// is read from the row being edited.
		String transitType = (String) model.getValue("transitownertype");
		String transit = (String) model.getValue("transit");
		int rowIndex = e.getRow();
		
		// For organisation owners the list is narrowed to the one owner on the transit side of
		// this row; a missing transit or owner cancels the pick. Other owner types use the shared
		// transfer listener.
		if ("bos_org".equals(transitType)) {
			if (StringUtils.isBlank(transitType) || StringUtils.isBlank(transit)) {
				e.setCancel(true);
			} else {
				DynamicObject owner = null;
				if (transit.equals("A")) {
					owner = (DynamicObject) model.getValue("outowner", rowIndex);
				} else if (transit.equals("B")) {
					owner = (DynamicObject) model.getValue("owner", rowIndex);
				}
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				if (owner == null) {
					e.setCancel(true);
				} else {
					showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", owner.getPkValue()));
				}
			}
		} else {
			BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(getView());
			listener.beforeF7Select(e);
		}
	}
	
	/**
	 * 设置出库方仓库F7
	 */
	private void outWareHouseFilter(DynamicObject outOrg, DynamicObject inOrg, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if(outOrg == null || inOrg == null) {
			e.setCancel(true);
			return;
		}
		String formId = getModel().getDataEntityType().getName();
		// Each org gets its warehouse isolation filter for this form; when there is none, the
		// filter falls back to every warehouse id of that org.
		QFilter outWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId,  outOrg);
		QFilter inWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, inOrg);
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		
		if (outWhsF7Filter == null) {
			Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(outOrg.getPkValue().toString()));
			outWhsF7Filter = new QFilter("id", "in", allWhs);
		}					
		if(inWhsF7Filter == null) {
			Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(inOrg.getPkValue().toString()));
			inWhsF7Filter = new QFilter("id", "in", allWhs);
		}

		// Existing filters are cleared, then transit "B" lists the in org's warehouses and "A" the
		// out org's. For any other value the list is left unfiltered.
		filterParameter.getQFilters().clear();
		Object value = getModel().getValue("transit");
		if("B".equals(value)) {
			showParameter.setUseOrgId(inOrg.getLong("id"));
			filterParameter.setFilter(inWhsF7Filter);
		}else if("A".equals(value)){
			showParameter.setUseOrgId(outOrg.getLong("id"));
			filterParameter.setFilter(outWhsF7Filter);
		}
	}
}
