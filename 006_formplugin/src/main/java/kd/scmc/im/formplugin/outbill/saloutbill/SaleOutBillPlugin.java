/*
 * Drives the editing form of a sales outbound bill, with its header and its "billentry" grid of
 * rows. It reacts to field edits, row adds and deletes, lookup (F7) opening, copy, import and data
 * binding. propertyChanged is the hub: it drops no-op edits through isChange, then dispatches on
 * the field name to a handler. The handler validates and reverts bad input, or cascades defaults:
 * customer to the row customers, operator to its group and department, org to currency and rate
 * table. The same event then goes to the lazily built tax algorithm, which recomputes amounts.
 * beforeF7Select narrows lookup lists by business org, customer function, business date and
 * operator group. initPriceField decides which price, discount and amount cells can be edited; it
 * is reused on row add, entry binding, the tax and input-amount toggles and gift changes.
 */
package kd.scmc.im.formplugin.outbill.saloutbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.CustomerHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImLotHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.MaterialChangeHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.CustomerConst;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 销售出库单
 */
public class SaleOutBillPlugin extends ImBillEditPlugin {

	/**
	 * Lazily created by getAlgorithm and kept for the life of this plugin instance, so every
	 * recalculation goes through the same algorithm object bound to this view.
	 */
	private TaxAlgorithmForForm algo = null;

	/**
	 * Builds the algorithm on first use with the current view and returns that same instance
	 * afterwards; it is protected, so a subclass can supply its own algorithm.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if (algo == null) {
			algo = new TaxAlgorithmForForm(getView());
		}
		return algo;
	}

	@Override
	public void registerListener(EventObject e) {
		// The field keys listed here are the ones whose lookups reach beforeF7Select; a key
		// missing from this list gets no filtering even if it has a case there.
		super.registerListener(e);
		FormUtils.addF7Listener(this, new String[] { "reclinkman", "reccustomer", "settlecustomer", "payingcustomer",
				"linkman", "bizoperatorgroup", "bizoperator", "bizdept", "bizorg", "entrysettleorg", "owner",
				"warehouse", "taxrateid", "customer", "inwarehouse", "inlocation" });
		addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: currency and rate table are derived from the org first, then the
		// exchange-rate date is seeded from the business date. Inbound-warehouse visibility and
		// location enablement follow. Owner and keeper defaults are applied last, and only when
		// both org and business org are present.
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject bizOrg = (DynamicObject) model.getValue("bizorg");
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		Date bizDate = (Date) model.getValue("biztime");
		// The rate date starts equal to the business date; a null business date leaves it null.
		model.setValue("exratedate", bizDate);
		// 库存事务更新入库时才显示入库信息
		handleInWarehouseVisible();
		// 初始化入库仓位可用状态
		initInWarehouse();
		// Default owners and keepers depend on both organisations, so a new bill missing either
		// keeps its rows without them.
		if (org == null || bizOrg == null) {
			return;
		}
		Long bizOrgId = (Long) bizOrg.getPkValue();

		// 设置默认的货主
		int entryRowCount = model.getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			setDefaltOwnerAndKeeper(i);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill re-derives currency and rate table from its org and resets the rate date
		// to its business date. It then looks up the rate for currency to settlement currency in
		// that table. It writes the quotation flag and the rate, validates the rate and finally
		// reruns the tax algorithm as if the rate had been edited, so copied amounts follow the
		// new rate.
		super.afterCopyData(e);
		IDataModel model = getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		Date bizDate = (Date) getModel().getValue("biztime");
		model.setValue("exratedate", bizDate);
		SetValueForBotpWBHelper.salOutAfterCopyData(model);

		// 获取汇率
		Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(getModel().getValue("currency"),
				getModel().getValue("settlecurrency"), getModel().getValue("exratetable"), bizDate);
		if (exchangeRateMap != null) {
			Object quoteType = exchangeRateMap.get("quoteType");
			Object exchangeRate = exchangeRateMap.get("exchangeRate");
			if (quoteType != null) {
				// A true quoteType is stored as "1" and false as "0"; a missing quoteType leaves
				// the quotation field as it was.
				getModel().setValue("quotation", (boolean) quoteType ? "1" : "0");
			}
			getModel().setValue("exchangerate", exchangeRate);
		}
		// When no rate was found, a null rate is passed for validation, while the exchangerate
		// field keeps its copied value.
		checkExchangeRate(true, exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"));
		// 按汇率字段重新触发计算
		getAlgorithm().calByChange("exchangerate");
	}

	@Override
	protected void handleVisible() {
		super.handleVisible();
		// The initial-estimate cost columns follow the saved flag here; change2InitBill repeats
		// the same rule when the flag is toggled during editing.
		DynamicObject bill = getBill();
		// 是否期初暂估单
		boolean isInitBill = bill.getBoolean("isinitbill");
		// 期初暂估时是否显示 暂估单价及暂估金额
		getView().setVisible(isInitBill, new String[] { "materialcost" });
		getView().setVisible(isInitBill, new String[] { "unitmaterialcost" });
	}

	/**
	 * 点击是否期初暂估单
	 * 
	 * @param model
	 */
	private void change2InitBill(IDataModel model) {
		// 是否期初暂估单
		boolean isInitBill = (boolean) model.getValue("isinitbill");
		// 期初暂估时是否显示 暂估单价及暂估金额
		getView().setVisible(isInitBill, new String[] { "materialcost" });
		getView().setVisible(isInitBill, new String[] { "unitmaterialcost" });
		// 不是期初暂估单时需要清除脏数据
		if (!isInitBill) {
			// Turning the flag off zeroes both cost fields on every row, so values entered while
			// the columns were visible do not stay in hidden cells.
			int rowCount = getModel().getEntryRowCount("billentry");
			if (rowCount > 0) {
				for (int i = 0; i < rowCount; i++) {
					getModel().setValue("materialcost", new BigDecimal(BigInteger.ZERO), i);
					getModel().setValue("unitmaterialcost", new BigDecimal(BigInteger.ZERO), i);
				}
			}
		}
	}

	/**
	 * 修改单据业务日期
	 * 
	 * @param model
	 */
	private void changeBizTime(IDataModel model) {
		// Each row's tax-rate record is checked against the new business date. The rate is cleared
		// when the date is null, earlier than activedate, or later than a non-null expdate.
		// Clearing writes null to taxrateid and then sets taxrate to 0 through changeTaxRateID.
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date) model.getValue("biztime");
		if (rowCount > 0) {
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
			for (int i = 0; i < dynamicObjects.size(); i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
				if (taxrate != null) {
					Date activedate = taxrate.getDate("activedate");
					Date expdate = taxrate.getDate("expdate");
					// The && binds tighter than ||, so a null expdate means the rate never expires
					// on that side.
					boolean needClear = bizTime == null || bizTime.before(activedate) || expdate != null && bizTime.after(expdate);
					// 清空
					if (needClear) {
						setValue("taxrateid", null, i, false);
						changeTaxRateID(null, i);
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Handles every field change for header and rows.
		String fieldName = e.getProperty().getName();
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		// Only an explicit FALSE in the helper's thread-local stops processing, and then even the
		// base class handling is skipped; an unset value or TRUE lets the change through.
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}
		super.propertyChanged(e);
		IDataModel model = getModel();
		ChangeData[] valueSet = e.getChangeSet();
		// One event can carry several rows, for example a batch fill, so each entry of the change
		// set is handled separately with its own old value, new value and row index.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();
			// Values that are equal, or DynamicObjects with the same primary key, or BigDecimals
			// equal by compareTo, are not treated as a change. For example, 1.0 and 1.00 count as
			// equal. That row is then skipped.
			if (!isChange(newValue, oldValue)) {
				continue;
			}
			switch (fieldName) {
			case "istax": {
				changeIsTax(newValue);
			}
				break;
			case "inputamount": {
				changeInputAmount((Boolean) newValue);
			}
				break;
			case "ispresent": {
				changeIsPresent(newValue, rowIndex);
			}
				break;
			case "taxrateid": {// 税率变更
				// A cleared tax-rate reference zeroes the row's numeric rate so the tax algorithm
				// below computes no tax.
				if (null != newValue) {
					DynamicObject taxRateID = (DynamicObject) newValue;
					changeTaxRateID(taxRateID, rowIndex);
				} else {
					model.setValue("taxrate", 0, rowIndex);
				}
			}
				break;
			case "price": {
				changePrice(oldValue, newValue, rowIndex);
			}
				break;
			case "priceandtax": {
				changePriceAndTax(oldValue, newValue, rowIndex);
			}
				break;
			case "actualprice": {
				changeActualPrice(oldValue, newValue, rowIndex);
			}
				break;
			case "actualtaxprice": {
				changeActualTaxPrice(oldValue, newValue, rowIndex);
			}
				break;
			case "discounttype":
			case "discountrate": {
				changeDiscountType(fieldName, oldValue, newValue, rowIndex);
			}
				break;
			case "discountamount": {
				BigDecimal discountAmount = (BigDecimal) newValue;
				changeDiscountAmount(fieldName, oldValue, discountAmount, rowIndex);
			}
				break;
			case "customer": {// 客户
				DynamicObject customer = (DynamicObject) newValue;
				changeCustomer(customer);
			}
				break;
			case "reccustomer": {// 收货客户
				DynamicObject recCustomer = (DynamicObject) newValue;
				changeRecCustomer(recCustomer, rowIndex);
			}
				break;
			case "bizoperator": {
				if (null != newValue) {
					DynamicObject bizOperator = (DynamicObject) newValue;
					changeBizOperator(bizOperator);
				} else {
					// Clearing the operator also clears the operator group, since the group is
					// derived from the operator in changeBizOperator.
					model.setValue("bizoperatorgroup", null);
				}
			}
				break;
			case "bizoperatorgroup": {
				DynamicObject bizGrp = (DynamicObject) newValue;
				changeBizOperatorGroup(bizGrp);
			}
				break;
			case "bizorg": {
				// Without a business org, the dependent header fields are cleared: department,
				// operator group, operator, customer and settlement currency.
				if (null != newValue) {
					DynamicObject bizOrg = (DynamicObject) newValue;
					changeBizOrg(bizOrg);
				} else {
					getModel().getEntryRowCount("billentry");
					model.setValue("bizdept", null);
					model.setValue("bizoperatorgroup", null);
					model.setValue("bizoperator", null);
					model.setValue("customer", null);
					model.setValue("settlecurrency", null);
				}
			}
				break;
			case "org": {
				changeOrg(newValue);
			}
				break;

			case "entrysettleorg": {
				changeEntrySettleOrg(newValue, rowIndex);
			}
				break;
			case "invscheme": { // 处理入库仓库显示并清空入库仓库、仓位
				// A different inventory scheme may show or hide the inbound fields, so the inbound
				// warehouse and location are cleared rather than kept under the new scheme.
				handleInWarehouseVisible();
				clearWarehouse("inwarehouse", "inlocation");
			}
				break;
			case "outowner": { // 货主
				changeOutOwenr(rowIndex);
			}
				break;
			case "qty":
			case "unitmaterialcost": {
				// Editing quantity or unit cost recomputes the row cost forward. The row-level
				// helper then runs, followed by the kit child-quantity recalculation for the
				// edited field.
				cal2MaterialCost(null, rowIndex);
				SetValueForBotpWBHelper.salOutSetValueByPropChange(model, rowIndex);
				KitManagementHelper.reCalKitChildQty(getView(), rowIndex, fieldName);
			}
				break;
			case "materialcost": {
				// Editing the total cost back-computes the unit cost instead.
				cal2MaterialCost("unitmaterialcost", rowIndex);
			}
				break;
			case "isinitbill": {
				change2InitBill(getModel());
			}
				break;
			case "biztime": {
				changeBizTime(getModel());
			}
				break;
			case "outownertype": { // 处理货主
				changeOutOwnerType(newValue, rowIndex);
			}
				break;
			case "unit": {
				SetValueForBotpWBHelper.salOutSetValueByPropChange(model, rowIndex);
			}
				break;
			case "material": { // 物料
				// The default tax rate is resolved against the header customer before the general
				// material-change helper runs on the same row.
				DefaultTaxRateHelper.changeMaterial(getModel(), "customer", (DynamicObject) newValue, rowIndex);
				MaterialChangeHelper.changeMaterial(getModel(), (DynamicObject) newValue, rowIndex);
			}
				break;
			case "currency":
			case "settlecurrency":
			case "exratetable":
			case "exratedate": {
				// Any of these four fields can change which rate applies, so the rate is
				// re-validated without supplying a value.
				checkExchangeRate(false, null);
			}
				break;
			case "inwarehouse": {
				// 入库仓库改变
				changeOutWarehouse(valueSet, "inlocation");
				break;
			}
			case "warehouse": {
				// 入库仓库跟出库仓库同步
				changeWarehouse(rowIndex);
				break;
			}
			case "location": {
				// 入库仓位跟出库仓位同步
				changeLocation(rowIndex);
				break;
			}
			default:
				break;
			}
			// The settlement currency gets this extra handling in addition to its validation in
			// the switch above.
			if ("settlecurrency".equals(fieldName)) {
				changeSettleCurrency(oldValue, newValue);
			}
			// Runs for every changed row that passed isChange, whichever case matched, so edits
			// such as customer or warehouse also reach the tax algorithm.
			getAlgorithm().calByChange(e);
		}
	}

	/**
	 * 出库仓位改变
	 */
	private void changeLocation(int rowIndex) {

		// Copies the outbound location into the inbound location only under four conditions. Both
		// warehouses must be set and equal by key, the inbound location must be empty, and the
		// scheme must update inbound stock. With warehouse A on both sides and no inbound
		// location, location L1 becomes the inbound location. A row already holding an inbound
		// location keeps it.
		DynamicObject wareHouse = (DynamicObject) getModel().getValue("warehouse", rowIndex);
		DynamicObject outWareHouse = (DynamicObject) getModel().getValue("inwarehouse", rowIndex);
		if (wareHouse == null || outWareHouse == null) {
			return;
		}
		DynamicObject inWareHouse = (DynamicObject) getModel().getValue("inlocation", rowIndex);
		if (wareHouse.getPkValue().equals(outWareHouse.getPkValue()) && inWareHouse == null && isInUpdate()) {
			Object value = getModel().getValue("location", rowIndex);
			getModel().setValue("inlocation", value, rowIndex);
		}
	}

	/**
	 * 出库仓库改变
	 */
	private void changeWarehouse(int rowIndex) {
		// Fills an empty inbound warehouse with the outbound warehouse when the scheme updates
		// inbound stock; an inbound warehouse already chosen is never overwritten here.
		DynamicObject wareHouse = (DynamicObject) getModel().getValue("warehouse", rowIndex);
		Object outWareHouse = getModel().getValue("inwarehouse", rowIndex);
		if (outWareHouse == null && isInUpdate()) {
			getModel().setValue("inwarehouse", wareHouse, rowIndex);
		}
	}

	/**
	 * 计算物料金额=物料数量*物料单价
	 * 
	 * @param changeKey
	 */
	private void cal2MaterialCost(String changeKey, int rowIndex) {
		// The values are written between beginInit and endInit, so these writes raise no change
		// events. Without that, writing materialcost would reach its own case in propertyChanged
		// and recompute unitmaterialcost again. Both cells are refreshed with updateView
		// afterwards for the same reason.
		getModel().beginInit();
		BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
		// A blank key means quantity or unit cost was edited. Unit cost 2.5 and quantity 4 give
		// material cost 10.0, and a missing unit cost counts as zero.
		if (StringUtils.isBlank(changeKey)) {// 修改基本数量和物料成本
			BigDecimal baseMCost = (BigDecimal) getModel().getValue("unitmaterialcost", rowIndex);
			baseMCost = baseMCost == null ? new BigDecimal(BigInteger.ZERO) : baseMCost;
			getModel().setValue("materialcost", baseMCost.multiply(qty), rowIndex);
		} else { // 反算物料单位成本
			BigDecimal materialCost = (BigDecimal) getModel().getValue("materialcost", rowIndex);
			// 如果数量为0，单位物料成本等于0
			int compareTo = qty.compareTo(new BigDecimal(BigInteger.ZERO));
			// The back-computed unit cost is rounded half-up to the header currency's price
			// precision. Material cost 10 over quantity 3 with precision 4 gives 3.3333, and a
			// zero quantity yields 0 instead of dividing.
			int pricePrecision = getPrecision("currency", "priceprecision");
			getModel().setValue("unitmaterialcost",
					compareTo == 0 ? new BigDecimal(BigInteger.ZERO) : materialCost.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP),
					rowIndex);
		}
		getModel().endInit();// 更新视图模型
		getView().updateView("unitmaterialcost", rowIndex);
		getView().updateView("materialcost", rowIndex);
	}

	// 非空判断或者判断新旧值是否相同
	private boolean isChange(Object newValue, Object oldValue) {
		// Any non-null value equal to the old one is no change. Two nulls count as a change,
		// because every test here needs a non-null new value.
		if (newValue != null && newValue.equals(oldValue)) {
			return false;
		}
		if (oldValue != null && newValue != null && oldValue instanceof DynamicObject && newValue instanceof DynamicObject
				&& ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
			return false;
		}
		if (oldValue != null && newValue != null && oldValue instanceof BigDecimal && newValue instanceof BigDecimal
				&& ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
			return false;
		}
		return true;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The current billentry row index is taken once and used by the row-level lookups below.
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		IDataModel bill = getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		// The helper is created for every lookup but used only by the inbound warehouse and
		// location cases.
		ImBillEditHelper helper = new ImBillEditHelper(getView());
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {
		case "customer": { // 客户
			customerSelect(e, rowIndex);
		}
			break;
		case "settlecustomer": // 销售出库单：结算客户
		case "payingcustomer":
		case "reccustomer": {
			entryCustomerSelect(e, key);
		}
			break;
		case "reclinkman": {
			linkManSelect(e, showParameter, rowIndex);
		}
			break;
		case "bizoperatorgroup": {
			operatorGroupSelect(e, bill, showParameter, bizOrg);
		}
			break;
		case "bizorg": {
			bizOrgSelect(e, showParameter, bizOrg);
		}
			break;
		case "bizoperator": {
			operatorSelect(e, showParameter, bizOrg);
		}
			break;
		case "bizdept": {
			bizDeptSelect(e, showParameter, bizOrg);
		}
			break;
		case "taxrateid": {
			taxrateSelect(e, showParameter);
		}
			break;
		case "inwarehouse": {// 入库仓库
			helper.warehouseSelect(e, showParameter, bill);
			break;
		}
		case "inlocation": {// 入库仓位
			// The inbound location list is limited using the inbound warehouse of the current row.
			helper.locationSelect(e, showParameter, bill, rowIndex, "inwarehouse");
			break;
		}
		default:
			break;
		}
	}

	private void bizOrgSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg) {
	}

	/**
	 * 新增行后初始化价格字段并带出默认客户信息
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Runs the base handling first, then refreshes the inbound-location enablement for all
		// rows, not only the new ones.
		super.afterAddRow(e);
		initInWarehouse();
		// 初始化字段
		final String entryName = e.getEntryProp().getName();
		final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// The header tax and input-amount flags are read once and applied to every added row.
		boolean isTax = (Boolean) getModel().getValue("istax");
		boolean inputAmount = (Boolean) getModel().getValue("inputamount");
		// 当前单据客户的默认地址
		DynamicObject customer = getModel().getValue("customer") == null ? null
				: (DynamicObject) getModel().getValue("customer");
		// The header customer's contact and default address are resolved once, before the loop,
		// and written to each new row after the per-row customer defaults.
		Object receiveLinkman = customer == null ? null : CustomerHelper.getLinkman(customer);
		ILocaleString receiveAddress = CustomerHelper.getValidDefaultMultilingualAddress(customer);
		if ("billentry".equals(entryName)) {
			for (final RowDataEntity rowDataEntity : rowDataEntities) {
				final int rowIndex = rowDataEntity.getRowIndex();
				initPriceField(isTax, inputAmount, rowIndex);
				// 设置默认信息
				setDefaultCustomerInfo(rowIndex);
				getModel().setValue("reclinkman", receiveLinkman, rowIndex);

				getModel().setValue("receiveaddress", receiveAddress, rowIndex);
			}
		}
	}

	/**
	 * 设置默认客户信息
	 */
	private void setDefaultCustomerInfo(final int rowIndex) {
		// Fills the row customers from the header customer's bizfunction text, by substring match.
		// "1" makes the customer the receiving customer. The invoice customer is the settling
		// customer, falling back to the customer itself when "2" is present. The payment customer
		// is the paying customer, falling back when "3" is present. For example, bizfunction "1,2"
		// with no invoice or payment customer gives receiving and settling set to the customer and
		// paying empty. No header customer clears all three fields.
		final IDataModel bill = getModel();
		// 设置默认客户
		final DynamicObject customer = (DynamicObject) getModel().getValue("customer");
		DynamicObject settleCustomer = null;
		DynamicObject payingCustomer = null;
		DynamicObject recCustomer = null;
		if (customer != null) {
			final String bizFunction = customer.get("bizfunction") == null ? ""
					: customer.get("bizfunction").toString();

			recCustomer = bizFunction.contains("1") ? customer : null;
			settleCustomer = customer.getDynamicObject("invoicecustomerid");
			settleCustomer = settleCustomer == null ? bizFunction.contains("2") ? customer : null : settleCustomer;
			payingCustomer = customer.getDynamicObject("paymentcustomerid");
			payingCustomer = payingCustomer == null ? bizFunction.contains("3") ? customer : null : payingCustomer;
		}
		bill.setValue("reccustomer", recCustomer == null ? null : recCustomer.getPkValue(), rowIndex);
		bill.setValue("settlecustomer", settleCustomer == null ? null : settleCustomer.getPkValue(), rowIndex);
		bill.setValue("payingcustomer", payingCustomer == null ? null : payingCustomer.getPkValue(), rowIndex);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		if (!enableKitSale) {
			return;
		}
		String completeDeleteKitRows = getPageCache().get("completeDeleteKitRows");
		// A page-cache flag of exactly "false" skips kit handling; a missing flag or any other
		// value lets KitManagementHelper act on the delete.
		if ("false".equals(completeDeleteKitRows)) {
			// 页面缓存标记为未完成时不处理套件行删除
			return;
		}
		KitManagementHelper.deleteKitRow(this, getView(), e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Every message-box result is passed to the kit helper with the page cache, after the base
		// class has handled it.
		KitManagementHelper.confirmCallBack(e, getPageCache(), getView());
	}
	
	private void customerSelect(BeforeF7SelectEvent e,int rowIndex) {
		// For the two consignment business types, only customers marked as consignment customers
		// are listed; in every case the list is also filtered on bizfunction "4".
		boolean isConsignment = this.isConsignment(); 
		if(isConsignment) {
			QFilter qf = new QFilter("consignment", "=", true);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qf);
		}
		addCustomerBizFuncFilter(e, "customer");
	}
	
	/**
	 * 添加客户(收货、结算、支付) 业务职能过滤
	 */
	private void addCustomerBizFuncFilter(BeforeF7SelectEvent e, String propName) {
		// Maps the edited customer field to the bizfunction code its customers must match. The
		// mapping is customer to "4", settlecustomer to "2", payingcustomer to "3" and reccustomer
		// to "1". Any other key adds no filter.
		QFilter bizFunctionFilter = null;
		switch (propName) {
		case "customer":
			bizFunctionFilter = new QFilter("bizfunction", "match", "4");
			break;
		case "settlecustomer":
			bizFunctionFilter = new QFilter("bizfunction", "match", "2");
			break;
		case "payingcustomer":
			bizFunctionFilter = new QFilter("bizfunction", "match", "3");
			break;
		case "reccustomer":
			bizFunctionFilter = new QFilter("bizfunction", "match", "1");
			break;
		default:
			break;
		}
		if (bizFunctionFilter != null) {
			F7Utils.addF7Filter(e, bizFunctionFilter);
		}
	}
	
	//是否是寄售销售
	private boolean isConsignment() {
		// Decided solely by the business type's number matching one of two fixed codes; no
		// business type means false.
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		if(bizType != null && ("230".equals(bizType.getString("number")) || "2301".equals(bizType.getString("number")))) {
			return true;
		}
		return false;
	}


	// 客户过滤
	private QFilter getCustomerFilter(Long orgId) {
		// Returns the base-data visibility filter for customers under the given org.
		return BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
	}
	
	/**
	 * 分录客户选择
	 */
	private void entryCustomerSelect(BeforeF7SelectEvent e, String propName) {

		// Row-level customer lookups need a header customer first; without one the lookup is
		// cancelled with a tip.
		if (getModel().getValue("customer") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择收货客户。", "SaleOutBillPlugin_12", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		addCustomerBizFuncFilter(e, propName);
	}

	private void bizDeptSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg) {
	}
	
	/**
	 * 业务员过滤设置
	 */
	private void operatorSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg) {

		// Operators can only be chosen after a business org, and the error names that field by its
		// on-screen label. The list is built in three steps. The operator-group field's own core
		// filter is combined with enabled groups visible to the business org. The ids of those
		// groups are gathered. Operators are then limited to those groups and to records not
		// marked invalid, replacing any earlier list filters.
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			this.getView().showErrorNotification(IMStringUtils.append(ResManager.loadKDString("请选择", "SaleOutBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
			e.setCancel(true);
			return;
		}
		BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
		BasedataProp property = (BasedataProp) control.getProperty();
		FilterBuilder buildCoreFilter = property.buildCoreFilter(getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		// 先查询组织所有的操作组
		long bizOrgId = (long) bizOrg.getPkValue();
		List<Long> operatorGroupIds = getOperatorGroup(filterGridFilter, bizOrgId);

		// 按操作组过滤业务员
		QFilter qFilter1 = new QFilter("operatorgrpid", "in", operatorGroupIds);
		QFilter qFilter2 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2));
	}

	/**
	 * Loads the cached operator-group records that satisfy all three filters and returns their
	 * ids; null comes back when none match.
	 */
	private List getOperatorGroup(QFilter filterGridFilter, long bizOrgId) {
		// 查询出当前组织下的所有的操作组
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id",
				new QFilter[] { filterGridFilter, operatorGroupIdFilter, enableFilter });
		// 没有操作组时返回空
		if (map == null || map.isEmpty())
			return null;

		Set<Object> keySet = new HashSet<>(map.keySet());
		return new ArrayList<Object>(keySet);
	}

	/**
	 * 业务员组过滤设置
	 */
	private void operatorGroupSelect(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter, DynamicObject bizOrg) {

		// The business org is required here too. With no operator chosen, the group list is
		// filtered on id 0. With an operator, every operator record for the same person is found,
		// and only the groups those records belong to are offered. If none are found, no filter is
		// set.
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			this.getView().showErrorNotification(IMStringUtils.append(ResManager.loadKDString("请选择", "SaleOutBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
			e.setCancel(true);
			return;
		}
		DynamicObject bizoperator = (DynamicObject) bill.getValue("bizoperator");
		if (bizoperator == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else {
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
			QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] { qFilter01 });
			if (map.size() != 0) {
				ArrayList<DynamicObject> list = new ArrayList<>(map.values());
				ArrayList<Long> groupList = new ArrayList<>();
				for (int i = 0; i < list.size(); i++) {
					groupList.add(list.get(i).getLong("operatorgrpid"));
				}
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
			}
		}
	}

	/**
	 * 联系人过滤设置
	 */
	private void linkManSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, int rowIndex) {

		// The customer value at the current row must be present. Contacts are then limited to
		// those belonging to it and not marked invalid, replacing earlier list filters.
		Object recCustomer = getModel().getValue("customer", rowIndex);
		if (recCustomer == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择收货客户。", "SaleOutBillPlugin_0", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
		} else {
			DynamicObject recCustomerDy = (DynamicObject) recCustomer;
			QFilter qFilter = new QFilter("customerid", "=", recCustomerDy.getPkValue());
			qFilter.and("invalid", "=", InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
		}
	}

	/**
	 * 税率变更
	 * 
	 * @param rowIndex
	 */
	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		// Copies the numeric rate from the chosen tax-rate record onto the row, or 0 when the
		// reference is cleared.
		if (taxRateID == null) {
			getModel().setValue("taxrate", 0, rowIndex);
			return;
		}
		final IDataModel model = getModel();
		model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
	}

	/**
	 * Reacts to a change of discount type or discount value, and any rejection restores the edited
	 * field's old value. For a rate, the value is rounded to 4 places half-up and written back,
	 * then rejected above 100. So 12.34567 becomes 12.3457, while 150 is reverted. For a unit
	 * amount, rounding uses the settlement currency's price precision, or 4 without one. The
	 * amount is then rejected when above the tax-inclusive price (tax-inclusive bill) or the plain
	 * price. No discount type clears and locks both discount fields.
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		final IFormView view = getView();
		final IDataModel model = getModel();
		final int discountRateScale = 4;// 默认4位小数
		final String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if (discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		if (null != discountRate && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// The rounded rate is stored before the 100% check, so the check sees the value
			// exactly as saved.
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			model.setValue("discountrate", discountRate, rowIndex);
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				setValue(fieldName, oldValue, rowIndex,false);//首先恢复原值
				getView().showErrorNotification(
						ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。",
								"SaleOutBillPlugin_9", "scmc-im-formplugin", new Object[0]));
				return;
			}
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else if (null != discountRate && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			int precision = discountRateScale;
			DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
			if (settleCurrency != null) {
				// 结算币价精度
				precision = getPrecision("settlecurrency", "priceprecision");
			}
			discountRate = discountRate.setScale(precision, BigDecimal.ROUND_HALF_UP);

			boolean isTax = (boolean) model.getValue("istax");
			// The comparison uses doubles, so a unit discount of 8.5 against a price of 8 is
			// rejected; a discount equal to the price passes.
			double amount = discountRate.doubleValue();
			if (isTax) {
				// 含税单价
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
				if (amount > priceAndTax.doubleValue()) {
					setValue(fieldName, oldValue, rowIndex,false);//首先恢复原值
					getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
									"SaleOutBillPlugin_10", "scmc-im-formplugin", new Object[0]));
					return;
				}
			} else {
				BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
				if (amount > price.doubleValue()) {
					setValue(fieldName, oldValue, rowIndex,false);//首先恢复原值
					getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
									"SaleOutBillPlugin_11", "scmc-im-formplugin", new Object[0]));
					return;
				}
			}
			// The rounded unit discount is written only after it has passed the price check.
			model.setValue("discountrate", discountRate, rowIndex);
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		} else if (null != discountRate && DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.setValue("discountrate", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate" });
			model.setValue("discountamount", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountamount" });
		} else {
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountamount" });
		}
	}

	/**
	 * 改变折扣金额
	 * 
	 * @param discountAmount
	 * @param rowIndex
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		// A discount equal to the ceiling is accepted, and a null discount skips the check. A
		// larger one restores the old value and shows a tip with the one-based row number, so row
		// index 0 is reported as row 1.
		final IDataModel model = getModel();
		// 控制折扣金额不能大于价税合计
		boolean isTax = (boolean) model.getValue("istax");
		// The ceiling for the discount amount is the tax-inclusive line total. For example, with a
		// tax-exclusive price of 10, qty 2 and taxrate 13 (%), the ceiling is 10 × 2 × 1.13 = 22.6.
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		if (isTax) {
			// 含税单价
			BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
			amoutAndTax = price.multiply(qty);
		} else {
			// 不含税单价
			BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
			// 税率
			BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
			// taxrate is a percentage.
			amoutAndTax = price.multiply(qty).multiply(taxRate.divide(BigDecimalConstants.ONEHUNDRED).add(BigDecimal.ONE));
		}
		if (discountAmount != null && discountAmount.compareTo(amoutAndTax) > 0) {
			// 明细行第&1行价税合计不能小于0。
			getModel().setValue(fieldName, oldValue, rowIndex);
			getView().showTipNotification(String
					.format(ResManager.loadKDString("第%s行价税合计不能小于0。",
							"SaleOutBillPlugin_2", "scmc-im-formplugin",
							new Object[0]), rowIndex + 1));
			return;
		}
	}

	/**
	 * Ignores values that are not Boolean. For every row it re-applies the editability rules for
	 * the new tax mode, then re-validates the discount using the bill's discount-rate scale.
	 */
	private void changeIsTax(Object newValue) {
		boolean inputAmount = (boolean) getModel().getValue("inputamount");
		if (newValue instanceof Boolean) {
			boolean isTax = (boolean) newValue;
			IDataModel model = getModel();
			int entryRowCount = model.getEntryRowCount("billentry");
			int discountRateScale = getDiscountRateScale();
			for (int i = 0; i < entryRowCount; i++) {
				// 字段状态更新
				initPriceField(isTax, inputAmount, i);
				// 校验折扣
				checkAndSetDiscountRate(isTax, model, discountRateScale, i);
			}
		}
	}

	/**
	 * Sets which price, discount and amount cells of one row can be edited. Gift rows lock the tax
	 * rate, discounts, actual prices and amounts, and BOTP-drawn rows lock all discount fields. A
	 * row without a discount type locks its rate and amount. Tax-exclusive bills open the actual
	 * price and, when amounts are entered, the amount. Tax-inclusive bills open the actual tax
	 * price, tax amount and, when amounts are entered, the tax-inclusive amount.
	 */
	protected void initPriceField(boolean isTax, boolean inputAmount, int rowIndex) {
		IFormView view = getView();
		IDataModel model = getModel();
		boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);
		view.setEnable(!isPresent, rowIndex, new String[] { "taxrateid" });

		boolean isDraw = isDrawByBOTP();
		view.setEnable(!isPresent && !isDraw, rowIndex, new String[] { "discounttype" });

		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
		view.setEnable(!isDiscount && !isPresent && !isDraw, rowIndex, new String[] { "discountrate" });

		view.setEnable(!isDiscount && !isPresent && !isDraw, rowIndex, new String[] { "discountamount" });
		String discountType = (String) model.getValue("discounttype", rowIndex);
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(false, rowIndex, new String[] { "discountamount" });
		}

		boolean isEnable = !isPresent && !isTax;
		view.setEnable(isEnable, rowIndex, new String[] { "actualprice" });
		view.setEnable(isEnable && inputAmount, rowIndex, new String[] { "amount" });

		isEnable = !isPresent && isTax;
		view.setEnable(isEnable, rowIndex, new String[] { "actualtaxprice" });
		view.setEnable(isEnable && inputAmount, rowIndex, new String[] { "amountandtax" });
		view.setEnable(isEnable, rowIndex, new String[] { "taxamount" });

		// 录入金额且非赠品时，单价、含税单价不可编辑
		if (inputAmount && !isPresent) {
			view.setEnable(false, rowIndex, new String[] { "price" });
			view.setEnable(false, rowIndex, new String[] { "priceandtax" });
		} else {
			setPriceEnable(isPresent, isTax, rowIndex);
		}
		// The kit helper runs last, so any setting it makes for kit rows takes precedence over the
		// ones above.
		KitManagementHelper.setPriceAmtEnable(view, rowIndex);
	}

	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		// Rows drawn from an upstream bill also lock the gift flag, discount fields and receiving
		// customer; nothing is re-enabled here for rows that are not drawn.
		super.setBillEntryEnable4IsDraw(row, isDraw);
		IFormView view = getView();
		int index = row.getRowIndex();
		if (isDraw) {
			view.setEnable(Boolean.FALSE, index, new String[] { "ispresent", "discountamount", "discounttype", "discountrate", "reccustomer"});
		}
	}

	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = getModel();
		// Editability is refreshed for the new gift state before presentChange adjusts the row
		// using its current price.
		boolean isPresent = (boolean) newValue;
		boolean isTax = (boolean) model.getValue("istax");
		boolean inputAmount = (boolean) model.getValue("inputamount");
		// 按赠品状态刷新价格字段可编辑性
		initPriceField(isTax, inputAmount, rowIndex);
		Object price = getModel().getValue("price", rowIndex);
		presentChange(price, isPresent, rowIndex);
	}

	/**
	 * 客户变更
	 */
	private void changeCustomer(DynamicObject customer) {
		// A cleared customer clears the settlement fields and every row's customer, contact and
		// address fields. It also clears each owner and keeper whose type is "bd_customer". A new
		// customer fills the rows: paying customer from the payment customer, or the customer
		// itself when bizfunction has "3". Settling customer works the same way with the invoice
		// customer and "2". Receiving customer is the customer only when "1" is present.
		// Customer-typed owners and keepers take the header customer.
		IDataModel model = getModel();
		if (customer == null) {// 空则需要清空相关的字段
			model.setValue("settletype", null);
			model.setValue("settlecurrency", null);
			model.setValue("settletype", null);
			// 明细行收款客户、结算客户、支付客户、联系人、联系地址均为空
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
			for (int i = 0; i < entryEntity.size(); i++) {
				getModel().setValue("payingcustomer", null, i);// 支付客户
				getModel().setValue("settlecustomer", null, i);// 结算客户
				getModel().setValue("reclinkman", null, i);// 联系人
				getModel().setValue("receiveaddress", null, i);// 收货地址
				getModel().setValue("reccustomer", null, i);// 收货客户

				setValue("reclinkman", null, i, false);
				setValue("receiveaddress", null, i, false);
				if ("bd_customer".equals(getModel().getValue("outownertype", i))) {
					setValue("outowner", null, i, false);
				}
				if ("bd_customer".equals(getModel().getValue("outkeepertype", i))) {
					setValue("outkeeper", null, i, false);
				}
				if ("bd_customer".equals(getModel().getValue("ownertype", i))) {
					setValue("owner", null, i, false);
				}
				if ("bd_customer".equals(getModel().getValue("keepertype", i))) {
					setValue("keeper", null, i, false);
				}
			}
			return;
		}
		Object receiveLinkman = null;
		Object receiveAddress = null;
		Object payingCustomer = null;
		Object settleCustomer = null;
		receiveLinkman = CustomerHelper.getLinkman(customer);
		receiveAddress = CustomerHelper.getValidDefaultMultilingualAddress(customer);
		// 客户业务类型功能字段（功能 1:收货 2:结算 3:支付 4:主体）
		Object bizFunction = customer.get("bizfunction");
		String bizFunctionStr = bizFunction == null ? "" : bizFunction.toString();
		DynamicObject payCustomer = customer.getDynamicObject("paymentcustomerid");
		payingCustomer = payCustomer == null ? bizFunctionStr.contains("3") ? customer.getPkValue() : null : payCustomer;
		DynamicObject invoiceCustomer = customer.getDynamicObject("invoicecustomerid");
		settleCustomer = invoiceCustomer == null ? bizFunctionStr.contains("2") ? customer.getPkValue() : null : invoiceCustomer;
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			setValue("payingcustomer", payingCustomer, i, false);
			setValue("settlecustomer", settleCustomer, i, false);
			setValue("reccustomer", bizFunctionStr.contains("1") ? customer : null, i, false);
			setValue("reclinkman", receiveLinkman, i, false);
			setValue("receiveaddress", receiveAddress, i, false);

			if ("bd_customer".equals(getModel().getValue("outownertype", i))) {
				setValue("outowner", getModel().getValue("customer"), i, false);
			}
			if ("bd_customer".equals(getModel().getValue("outkeepertype", i))) {
				setValue("outkeeper", getModel().getValue("customer"), i, false);
			}
			if ("bd_customer".equals(getModel().getValue("ownertype", i))) {
				setValue("owner", getModel().getValue("customer"), i, false);
			}
			if ("bd_customer".equals(getModel().getValue("keepertype", i))) {
				setValue("keeper", getModel().getValue("customer"), i, false);
			}
		}
		// Settlement type and receiving condition come straight from the customer record, and a
		// customer without a receiving condition clears the field.
		setValue("settletype", customer.getDynamicObject("settlementtypeid"), false);
		if (customer.getDynamicObject("settlementcyid") != null) {
			// The customer's settlement currency is reloaded with its precision and sign fields.
			// Without one, the bill's own currency is used, so currency and settlement currency
			// match.
			DynamicObject settleCurrency = BusinessDataServiceHelper
					.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
							"id, number, name, amtprecision,priceprecision,sign,isshowsign");
			setValue("settlecurrency", settleCurrency, true);
		} else {
			setValue("settlecurrency", model.getValue("currency"), true);
		}

		DynamicObject reccondition = customer.getDynamicObject("receivingcondid");
		if (reccondition != null) {
			setValue("reccondition", reccondition, false);
		} else {
			setValue("reccondition", null, false);
		}
	}

	/**
	 * 收货客户变更
	 * 
	 * @param recCustomer
	 * @param row
	 */
	private void changeRecCustomer(DynamicObject recCustomer, int row) {
	}

	private String getBizOrgDisplayName() {
		// Reads the label of the business org control so the error messages name the field exactly
		// as the user sees it.
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		// 业务组织
		return displayName.toString();
	}

	private void changeBizOrg(DynamicObject bizOrg) {

		// Operator and group belong to the previous business org, so both are cleared before every
		// row's owner and keeper defaults are re-applied.
		int entryRowCount = getModel().getEntryRowCount("billentry");
		getModel().setValue("bizoperator", null);
		getModel().setValue("bizoperatorgroup", null);

		for (int i = 0; i < entryRowCount; i++) {
			setDefaltOwnerAndKeeper(i);
		}
	}

	/**
	 * 库存组织修改
	 * 
	 * @param newValue
	 */
	private void changeOrg(Object newValue) {
		// A cleared org clears the currency and rate table through the null branch of
		// initCurrencyAndExrateTable.
		initCurrencyAndExrateTable((newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue()));
	}

	private void changeBizOperatorGroup(DynamicObject bizGrp) {

		// Removing the group clears the operator; a new group leaves the operator as it is.
		if (bizGrp == null) {
			getModel().setValue("bizoperator", null);
			return;
		}

	}

	private void changeBizOperator(DynamicObject bizOperator) {
		// The operator is reloaded to read its group and person, and the group is written silently
		// and then refreshed. With a business org, the department becomes the first of the
		// person's departments found among the business org's administrative units. If none
		// matches, the department stays unchanged. When that unit list is empty, the person's
		// first department is used instead.
		if (bizOperator != null) {
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			getModel().endInit();
			getView().updateView("bizoperatorgroup");
			DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
			if (bizOrg == null) {
				return;
			}
			// 该业务组织下的所有部门
			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) bizOrg.getPkValue(), true);
			if (deptids != null && deptids.size() > 0) {
				// 查询人员选中的部门
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					for (Long deptId : userdeptIds) {
						if (deptids.contains(deptId)) {
							getModel().beginInit();
							getModel().setValue("bizdept", deptId);
							getModel().endInit();
							getView().updateView("bizdept");
							break;
						}
					}
				}
			} else {
				// 取人员所在部门的第一个部门
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), false);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					getModel().beginInit();
					getModel().setValue("bizdept", userdeptIds.get(0));
					getModel().endInit();
					getView().updateView("bizdept");
				}
			}
		} else {
			// A null operator clears both the group and the department.
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", null);
			getModel().setValue("bizdept", null);
			getModel().endInit();
			getView().updateView("bizoperatorgroup");
			getView().updateView("bizdept");
		}
	}

	/**
	 * 根据库存组织OrgID,自动带出本位币和汇率表
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		// A null org, or no currency mapping for it, clears both the currency and the rate table.
		// Otherwise the org's base currency and rate table ids are written from the helper's map.
		IDataModel model = getModel();

		if (orgId == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if (map == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		// 根据单据主组织带出本位币：BASECURRENCYID
		model.setValue("currency", map.get("baseCurrencyID"));
		// 根据单据主组织带出汇率表
		Object exratetableId = map.get("exchangeRateTableID");
		model.setValue("exratetable", exratetableId);
	}

	@Override
	protected void initNewDataEntry(IFormView view, int rowIndex) {
		super.initNewDataEntry(view, rowIndex);
		IDataModel bill = getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		if (bizOrg != null) {
			// 设置默认的客户
			setDefaltCustomerInfo(rowIndex);// 收货信息部分：收货客户、支付客户、结算客户
		}
	}

	/**
	 * Unlike setDefaultCustomerInfo, bizfunction is ignored and each customer falls back to the
	 * header customer. A delivery customer different from the customer becomes the receiving
	 * customer, with its own contact and address loaded. Otherwise the customer itself is used.
	 * Paying and settling customers are the payment and invoice customers, or the customer when
	 * those are empty. All writes happen silently, then the five fields are refreshed.
	 */
	private void setDefaltCustomerInfo(int rowIndex) {
		// 自动带出表头中的客户。
		DynamicObject customer = (DynamicObject) getModel().getValue("customer");
		if (customer == null) {
			return;
		}
		final IDataModel model = getModel();
		model.beginInit();
		// 客户的收货客户不为空且不是客户本身时，带出该收货客户及其联系人、地址
		if (customer.getDynamicObject("delivercustomerid") != null
				&& customer.getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id")) {
			getModel().setValue("reccustomer", customer.getDynamicObject("delivercustomerid"), rowIndex);
			DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(
					customer.getDynamicObject("delivercustomerid").getLong("id"), "bd_customer",
					String.join(",", CustomerConst.getSelectorList()));
			getModel().setValue("reclinkman", CustomerHelper.getLinkman(recCustomer), rowIndex);
			getModel().setValue("receiveaddress", CustomerHelper.getValidDefaultMultilingualAddress(recCustomer),
					rowIndex);
		} else {
			getModel().setValue("reccustomer", customer, rowIndex);
			getModel().setValue("reclinkman", CustomerHelper.getLinkman(customer), rowIndex);
			getModel().setValue("receiveaddress", CustomerHelper.getValidDefaultMultilingualAddress(customer), rowIndex);
		}
		// 结算客户、支付客户默认值为空,则设置默认值为当前客户。
		// 支付客户：带出付款客户，如为空则带出客户
		if (customer.getDynamicObject("paymentcustomerid") == null) {
			getModel().setValue("payingcustomer", customer, rowIndex);
		} else {
			getModel().setValue("payingcustomer", customer.getDynamicObject("paymentcustomerid"), rowIndex);
		}
		// 结算客户：带出开票客户，如为空则带出客户
		if (customer.getDynamicObject("invoicecustomerid") == null) {
			getModel().setValue("settlecustomer", customer, rowIndex);
		} else {
			getModel().setValue("settlecustomer", customer.getDynamicObject("invoicecustomerid"), rowIndex);
		}
		getModel().endInit();
		BillViewHelper.updateViewField(this.getView(), rowIndex, "billentry", new String[] { "payingcustomer", "settlecustomer", "reclinkman",
				"receiveaddress", "reccustomer" });
	}

	private void handleInWarehouseVisible() {
		// The inbound warehouse and location columns are shown exactly when the current scheme
		// updates inbound stock.
		this.getView().setVisible(isInUpdate(), new String[] { "inwarehouse", "inlocation" });
	}

	/**
	 * Reloads the scheme from cache on every call; a missing or unknown scheme counts as not
	 * updating inbound stock.
	 */
	private boolean isInUpdate() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (scheme == null) {
			return false;
		}
		DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		if (invScheme == null) {
			return false;
		}
		return invScheme.getBoolean("isinupdate");
	}

	/**
	 * The default owner and keeper for the row are resolved from the inventory scheme service.
	 */
	private void setDefaltOwnerAndKeeper(int rowIndex) {
		// 设置默认的货主
		InvSchemeHelper.setDefalutOwnerAndKeeeper(this.getInvSchemeService(), getView(), rowIndex);
	}

	/**
	 * Each row's inbound location is enabled or disabled according to that row's inbound
	 * warehouse.
	 */
	private void initInWarehouse() {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		ImBillEditHelper helper = new ImBillEditHelper(getView());
		for (int i = 0; i < entryRowCount; i++) {
			helper.updateEnableLocation("inlocation", (DynamicObject) getModel().getValue("inwarehouse", i), i);
		}
	}

	private void changeEntrySettleOrg(Object newValue, int rowIndex) {
		String.valueOf(getModel().getValue("outownertype", rowIndex));
		getModel().getValue("outowner", rowIndex);
	}

	/**
	 * 货主类型变更
	 * 
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeOutOwnerType(Object newValue, int rowIndex) {
		getModel().getValue("entrysettleorg", rowIndex);
		getModel().getValue("outowner", rowIndex);
	}

	/**
	 * Only when both the owner type and the outbound owner type are "bos_org" is the owner set to
	 * the outbound owner's key. Clearing the outbound owner then clears the owner too, while other
	 * type pairs leave it unchanged.
	 */
	private void changeOutOwenr(int rowIndex) {
		// 出库货主与货主类型均为组织时，同步货主
		String outOwnerType = (String) getModel().getValue("outownertype", rowIndex);// 出库货主类型
		
		//货主类型
		String ownerType = (String) getModel().getValue("ownertype", rowIndex);
		DynamicObject outowner = (DynamicObject) getModel().getValue("outowner", rowIndex);
		if ("bos_org".equals(ownerType) && "bos_org".equals(outOwnerType)) {
			Object outownerId = null;
			if (outowner != null) {
				outownerId = outowner.getPkValue();
			}
			setValue("owner", outownerId, rowIndex, false);
		}
	}

	private void changePriceAndTax(Object oldValue, Object newValue, int rowIndex) {
		// The gift handling runs first, then the new tax-inclusive price is checked. A negative
		// value is reverted. With a unit discount, a price below the discount is also reverted, so
		// a discount of 5 rejects a price of 3 but accepts 5.
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		setByIspresent(newValue, (Boolean) model.getValue("ispresent", rowIndex), rowIndex);
		if (price != null && price.compareTo(BigDecimal.ZERO) < 0) {
			setValue("priceandtax", oldValue, rowIndex,false);//首先恢复原值
			getView().showTipNotification(
					ResManager.loadKDString("含税单价不能小于0。", "SaleOutBillPlugin_3", "scmc-im-formplugin", new Object[0]));
			return;
		}
		String discountType = (String) getModel().getValue("discounttype", rowIndex);
		if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", rowIndex);
			if (null != discountRate && discountRate != null && price != null && price.compareTo(discountRate) < 0) {
				setValue("priceandtax", oldValue, rowIndex,false);//首先恢复原值
				getView().showTipNotification(
						ResManager.loadKDString("当折扣方式为单位折扣额时，含税单价不能小于单位折扣额。",
								"SaleOutBillPlugin_4", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
	}

	private void changePrice(Object oldValue, Object newValue, int rowIndex) {
		// Same rules as the tax-inclusive price, applied to the tax-exclusive price: negatives are
		// reverted, and with a unit discount the price may not fall below the discount amount.
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		setByIspresent(newValue, (Boolean) model.getValue("ispresent", rowIndex), rowIndex);
		if (price != null && price.compareTo(BigDecimal.ZERO) < 0) {
			setValue("price", oldValue, rowIndex,false);//首先恢复原值
			getView().showTipNotification(
					ResManager.loadKDString("单价不能小于0。", "SaleOutBillPlugin_5", "scmc-im-formplugin", new Object[0]));
			return;
		}
		String discountType = (String) getModel().getValue("discounttype", rowIndex);
		if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", rowIndex);
			if (null != discountRate && discountRate != null && price != null && price.compareTo(discountRate) < 0) {
				setValue("price", oldValue, rowIndex,false);//首先恢复原值
				getView().showTipNotification(
						ResManager.loadKDString("当折扣方式为单位折扣额时，单价不能小于单位折扣额。",
								"SaleOutBillPlugin_6", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
	}

	protected void changeActualPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = getModel();
		// A negative actual price is reverted, but only while the row has a plain price. An
		// accepted value switches a row without a discount type to unit discount, so the price gap
		// is carried as a discount.
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && actualPrice.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
			getView().showTipNotification(ResManager.loadKDString("实际单价不能小于0。",
					"SaleOutBillPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}
		//设置默认的优惠方式 单位折扣额
		setDefaultDiscountType(rowIndex);
	}

	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = getModel();
		// An actual tax price above the tax-inclusive price is reverted, so 12 against 11.3 is
		// rejected. A negative one is also reverted. Both checks apply only while the row has a
		// tax-inclusive price, and an accepted value also defaults the discount type.
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			setValue("actualtaxprice", oldValue, rowIndex,false);//首先恢复原值
			getView().showTipNotification(
					ResManager.loadKDString("实际含税单价不能大于含税单价。", "SaleOutBillPlugin_13", "scmc-im-formplugin", new Object[0]));
			return;
		}
		if (price != null && actualPrice != null && actualPrice.compareTo(BigDecimal.ZERO) < 0) {
			setValue("actualtaxprice", oldValue, rowIndex,false);//首先恢复原值
			getView().showTipNotification(
					ResManager.loadKDString("实际含税单价不能小于0。", "SaleOutBillPlugin_8", "scmc-im-formplugin", new Object[0]));
			return;
		}
		//设置默认的优惠方式 单位折扣额
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * An empty or NULL discount type becomes the unit-amount type, written silently and then
	 * refreshed, and both discount fields are enabled. A discount type already chosen is kept.
	 */
	private void setDefaultDiscountType(int i) {
		final IDataModel model = getModel();
		final IFormView view = getView();
		final String discountType = (String) model.getValue("discounttype", i);
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();
			BillViewHelper.updateViewField(this.getView(), i, "discounttype", new String[] {});
			view.setEnable(Boolean.TRUE, i, new String[] { "discountrate" });
			view.setEnable(Boolean.TRUE, i, new String[] { "discountamount" });
		}
	}

	@Override
	protected void setHeadEnable() {
		// The exchange rate can be edited unless both currencies are set and are the same record,
		// because identical currencies need no conversion.
		super.setHeadEnable();
		IFormView view = getView();
		DynamicObject bill = getBill();
		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		// 当 单据币种!=结算币种时，需填写汇率信息。
		view.setEnable(currency == null || settleCurrency == null
				|| !currency.getPkValue().equals(settleCurrency.getPkValue()), new String[] { "exchangerate" });
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		// Uses the saved tax and input-amount flags of the bill rather than model values. The
		// inbound location can be edited only when the row's inbound warehouse has locations
		// turned on, and a row without one keeps it locked.
		super.setBillEntryEnable(entry);
		DynamicObject bill = getBill();
		IFormView view = getView();
		int index = entry.getRowIndex();
		boolean isTax = bill.getBoolean("istax");
		boolean inputAmount = bill.getBoolean("inputamount");
		initPriceField(isTax, inputAmount, index);
		String discountType = (String) getModel().getValue("discounttype", index);
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(Boolean.FALSE, index, new String[] { "discountrate" });
			view.setEnable(Boolean.FALSE, index, new String[] { "discountamount" });
		}
		// 入库仓库启用仓位
		DynamicObject warehouse = entry.getDataEntity().getDynamicObject("inwarehouse");
		if (warehouse != null) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			view.setEnable(isopenlocation, index, new String[] { "inlocation" });
		} else {
			view.setEnable(Boolean.FALSE, index, new String[] { "inlocation" });

		}
	}

	/**
	 * 税率选择：按业务日期过滤有效税率
	 * 
	 * @param e             事件对象
	 * @param showParameter 列表显示参数
	 */
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		// A business date is required before choosing a tax rate. The list keeps rates active on
		// or before that date whose expiry is on or after it, or absent. This matches the rule
		// changeBizTime uses, so a rate picked here is not cleared by that date check.
		final IDataModel dataModel = getModel();
		final Object bizTime = dataModel.getValue("biztime");// 业务日期
		if (bizTime == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}
		QFilter f = new QFilter("activedate", "<=", bizTime);
		QFilter f_expdate = new QFilter("expdate", ">=", bizTime);
		f_expdate.or(new QFilter("expdate", "is null", null));
		f.and(f_expdate);
		showParameter.getListFilterParameter().setFilter(f);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Visibility and location enablement are re-applied on every bind. Lot-based dates are
		// filled only for bills drawn from an upstream bill and not yet saved.
		super.afterBindData(e);
		// 处理入库仓库显示
		handleInWarehouseVisible();
		// 初始化入库仓位可用状态
		initInWarehouse();
		// 下推生成的新单根据批号带出生产、失效日期
		DynamicObject bill = getModel().getDataEntity(true);
		boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
		if (!fromDatabase && isDrawByBOTP()) {
			setLifeDateByLotNumber();
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		// 根据套件启用控制字段显示
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		getView().setVisible(enableKitSale, new String[] { "kitproducttype", "kitproduct", "kittransfermodel",
				"pricemodel", "pid" });
	}

	/**
	 * 根据组织、物料、批号从批号台账带出生产、失效日期
	 */
	private void setLifeDateByLotNumber() {
		// Collects the org, every row's material and every non-empty lot number, then fetches
		// matching lot records in one call keyed as org_material_lot. A row is filled only when
		// both its dates are empty and its material has shelf-life management. For example, org 1,
		// material 2 and lot "L01" look up "1_2_L01". Without any lot number nothing is queried.
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}
		Set<Object> orgIds = new HashSet<>(1);
		Set<Object> materialIds = new HashSet<>(entryRowCount);
		Set<String> lotNumbers = new HashSet<>(entryRowCount);
		orgIds.add(org.getPkValue());
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject material = (DynamicObject) model.getValue("material", i);
			String lotNumer = (String) model.getValue("lotnumber", i);
			if (StringUtils.isNotEmpty(lotNumer)) {
				lotNumbers.add(lotNumer);
			}
			if (material != null) {
				materialIds.add(material.getPkValue());
			}
		}
		if (lotNumbers.isEmpty()) {
			return;
		}
		Map<String, DynamicObject> lotIntrackMap = ImLotHelper.getLotIntrackMap(orgIds, materialIds, lotNumbers);
		for (int i = 0; i < entryRowCount; i++) {
			Date produceDate = (Date) model.getValue("producedate", i);
			Date expiryDate = (Date) model.getValue("expirydate", i);
			if (produceDate == null && expiryDate == null) {
				DynamicObject material = (DynamicObject) model.getValue("material", i);
				String lotNumer = (String) model.getValue("lotnumber", i);
				// 物料开启效期管理才设置
				if (material != null && material.getBoolean("enableshelflifemgr")) {
					String key = org.getPkValue() + "_" + material.getPkValue() + "_" + lotNumer;
					DynamicObject lotinTrack = lotIntrackMap.get(key);
					if (lotinTrack != null) {
						produceDate = lotinTrack.getDate("producedate");
						expiryDate = lotinTrack.getDate("expirydate");
						setValue("producedate", produceDate, i, false);// 生产日期
						setValue("expirydate", expiryDate, i, false);// 失效日期
					}
				}
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Acts only on Web API imports whose billentry source data is not a JSON array. It marks
		// the bill's creation type and sets each row's numeric tax rate from its tax-rate record,
		// or 0 without one. These writes go straight to the entities, not through the model.
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel) bill;
		boolean isFromWebApi = billModel.isFromWebApi();
		if (!isFromWebApi) {
			return;
		}
		Map<String, Object> sourceData = e.getSourceData();
		Object entryObj = sourceData.get("billentry");
		if (entryObj instanceof JSONArray) {
			return;
		}
		// 设置单据生成类型
		bill.setValue("billcretype", "3");
		// 根据分录税率重新设置税率值
		DynamicObjectCollection billEntry = (DynamicObjectCollection) bill.getValue("billentry");
		for (DynamicObject entry : billEntry) {
			DynamicObject taxRateID = entry.getDynamicObject("taxrateid");
			if (taxRateID == null) {
				entry.set("taxrate", 0);
			} else {
				entry.set("taxrate", taxRateID.get("taxrate"));
			}
		}
	}
	
	/**
	 * 切换录入金额
	 */
	private void changeInputAmount(boolean inputAmount) {
		// Re-applies the editability rules to every row so the amount and unit price cells swap
		// roles with the new input mode.
		IDataModel model = getModel();
		boolean isTax = (boolean) model.getValue("istax");
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			initPriceField(isTax, inputAmount, i);
		}
	}

	/**
	 * 价格、金额字段回传前校验结算币别
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// A settlement currency must be present before any price, amount, tax or discount cell is
		// posted back.
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		switch (key) {
		case "price":
		case "priceandtax":
		case "actualprice":
		case "actualtaxprice":
		case "amount":
		case "taxamount":
		case "discountrate":
		case "amountandtax": {
			checkSettleCurrencyNotNull(e);
		}
		break;
		default:
			break;
		}
	}

}
