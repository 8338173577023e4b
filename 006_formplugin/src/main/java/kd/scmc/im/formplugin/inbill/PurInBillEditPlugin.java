/*
 * Runs the edit form of a bill that receives goods from a supplier: it narrows lookup (F7) lists,
 * fills in dependent fields when a value changes, checks price, discount and tax edits, and sets
 * which row fields can be edited. propertyChanged sends each changed field to a handler. The
 * handler may cascade defaults, such as from the header supplier to per-row suppliers, owners and
 * keepers, from a business operator to a group and department, or from a tax rate to a deductible
 * rate. After the handler, the shared TaxAlgorithmForForm recalculates the amounts. The lifecycle
 * hooks for new, copied, imported and added rows set up the same defaults. initPriceField holds
 * the one editability rule for price fields, and the hooks for tax-included, input-amount and
 * giveaway changes all call it.
 */
package kd.scmc.im.formplugin.inbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.StringUtils;

public class PurInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener{
	/**
	 * Used as the invoice business type when the supplier yields none, and for new non-API bills.
	 * changeTaxRateID also checks it as one of two ids for which the deductible rate follows the
	 * tax rate.
	 */
	private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L; //缺省发票业务类型
	/**
	 * Used only in changeTaxRateID, as the second id for which the deductible rate copies the tax
	 * rate.
	 */
	private static final Long PROFORMA_INVOICE_BIZ = 1571047306646894592L; //形式发票业务类型

	/**
	 * Created on the first use and then reused for every change event this plugin handles. Reach
	 * it only through getAlgorithm so that it is never null.
	 */
	private TaxAlgorithmForForm algo = null;

	/**
	 * Builds the algorithm against the current view on the first call and returns the same
	 * instance afterwards. Subclasses can override this to supply a different algorithm.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if (algo == null) {
			algo = new TaxAlgorithmForForm(this.getView());
		}
		return algo;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FormUtils.addF7Listener(this, "providersupplier", "receivesupplier", "invoicesupplier", "providerlinkman", "bizoperatorgroup",
				"bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
				"keeper", "outkeeper", "supplier", "taxrateid", "invoicebiztype", "outwarehouse", "outlocation");

		this.addItemClickListeners("advcontoolbarap");
	
	}

	/**
	 * Calls the base handler first, then narrows the list for the chosen field key. Cases that
	 * call e.setCancel(true) stop the lookup from opening. rowIndex is the current billentry row,
	 * which is used by the row-level lookups.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		ImBillEditHelper helper = new ImBillEditHelper(getView());
		IDataModel bill = this.getModel();
		// Read once and passed to the operator-group and operator lookups, which both refuse to
		// open when it is empty.
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");

		switch (key) {
		case "material":
			FarmProductsHelper.materialSelect(this.getModel(), showParameter);
			break;
		case "supplier":
			this.supplierSelect(e);
			break;
		case "providersupplier":
		case "invoicesupplier":
		case "receivesupplier":
			this.supplierInfoSelect(e, key);
			break;
		case "providerlinkman":
			this.providerLinkmanSelect(e, rowIndex, showParameter);
			break;
		case "bizoperatorgroup":
			this.bizOperatorGroupSelect(e, bizOrg, showParameter);
			break;
		case "bizoperator":
			this.bizOperatorSelect(e, bizOrg, showParameter);
			break;
		case "bizdept":
			this.bizDeptSelect(e, bizOrg, showParameter);
			break;
		
		case "owner":
			this.ownerSelect(e);
			break;
		case "taxrateid":
			this.taxrateSelect(e, showParameter);
			break;
		case "invoicebiztype":
			InvoiceBizHelper.invoiceBizSelect(getView(), showParameter);
			break;
		case "outwarehouse":
			
			// The outbound warehouse list is narrowed by the shared helper, with the whole model
			// passed in.
			helper.warehouseSelect(e, showParameter, this.getModel());
			break;
		case "outlocation":
			// The outbound location list depends on the outwarehouse value of the same row, so a
			// row without one gets locations narrowed by an empty warehouse.
			helper.locationSelect(e, showParameter, this.getModel(), rowIndex, "outwarehouse");
			break;
		default:
			break;
		}

	}
	
	
	/**供应商**/
	private void supplierSelect(BeforeF7SelectEvent e) {
		// Both filters add to the same event, so the supplier list must pass the VMI condition
		// (when it applies) and the business-function condition.
		this.addVMISelect(e);/**VMI**/
		this.addBizFunctionFilter(e, "supplier");
		
	}

	/**
	 * Recomputes, for every row, whether outlocation is usable from that row's outwarehouse. It is
	 * called after rows are added, after new data is created and after data is bound, so the
	 * location state follows the warehouse.
	 */
	private void initOutWarehouse() {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		ImBillEditHelper helper = new ImBillEditHelper(this.getView());
		for (int i = 0; i < entryRowCount; i++) {
			helper.updateEnableLocation("outlocation",(DynamicObject)this.getModel().getValue("outwarehouse", i),i);
		}
	}
	/**VMI***/
	private void addVMISelect(BeforeF7SelectEvent e) {
		// Adds the enablevmi = "1" filter only when the bill type's domain is "6". With no bill
		// type or any other domain, the list stays unfiltered here.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType != null) {
			String domain = bizType.getString("domain");
			if ("6".equals(domain)) {
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(e, q);
			}
		}
	}

	/**供应商相关信息**/
	private void supplierInfoSelect(BeforeF7SelectEvent e, String propName) {
		// The per-row supplier roles (provider, invoice, receiving) can only be picked after the
		// header supplier is set. Otherwise the user gets a tip and the lookup is cancelled.
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		if (supplier == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_NEWSUPPLIER()));
			e.setCancel(true);
			return;
		}
		this.addBizFunctionFilter(e, propName);
	}
	
	/**供应商联系人**/
	private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
		// When a supplier is found, the contact list is replaced by a single filter: contacts of
		// that supplier that are not flagged invalid. setQFilters replaces earlier list filters
		// instead of adding to them.
		DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("supplier", rowIndex);
		if (providerSupplier == null) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
			e.setCancel(true);
		} else {
			showParameter.getListFilterParameter()
					.setQFilters(Collections.singletonList(new QFilter("supplierid", "=", providerSupplier.getPkValue())
							.and("invalid", "=", Boolean.valueOf(false))));
		}
	}

	/**业务员组**/
	private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// Needs a business org first. With no operator chosen, the group list is filtered to id 0.
		// With an operator, the operator is reloaded and every bd_operator record that shares its
		// operatorid is found. The list then shows the groups of all those records. For example,
		// an operatorid that appears in two operator records, in groups A and B, shows A and B. If
		// no record matches, no filter is set.
		if (bizOrg == null) {
			String displayName = this.getBizOrgDisplayName();
			this.getView().showErrorNotification(IMStringUtils.append(
					ResManager.loadKDString("请选择", "PurInBillEditPlugin_0", "scmc-im-formplugin", new Object[0]),
					new Object[] { displayName }));
			e.setCancel(true);
			return;
		}
		DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
		if (bizoperator == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else {
			// The field value is reloaded from cache so that its operatorid reference can be read
			// before filtering.
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
			QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
			// 从缓存获取符合过滤条件的数据
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
					new QFilter[] { qFilter01 });
			if (map.size() != 0) {
				ArrayList<DynamicObject> list = new ArrayList(map.values());
				ArrayList<Long> groupList = new ArrayList();

				// Collects the group id of each matching operator record. Duplicate ids are kept,
				// which does not change an "in" filter.
				for (int i = 0; i < list.size(); i++) {
					((ArrayList) groupList).add(((DynamicObject) list.get(i)).getLong("operatorgrpid"));
				}

				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
			}
		}

	}

	/**业务员**/
	private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// Needs a business org. It finds the enabled operator groups that the group field's own
		// core filter allows and that the base-data filter assigns to this org, then lists the
		// non-invalid operators in those groups.
		if (bizOrg == null) {
			String displayName = this.getBizOrgDisplayName();
			this.getView().showErrorNotification(IMStringUtils.append(
					ResManager.loadKDString("请选择", "PurInBillEditPlugin_0", "scmc-im-formplugin", new Object[0]),
					new Object[] { displayName }));
			e.setCancel(true);
			return;
		}
		BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
		BasedataProp property = (BasedataProp) control.getProperty();
		// Reuses the filter the group field would apply to its own lookup, so operators are
		// offered only from groups that the user could pick there.
		FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		// The org's primary key is parsed through its string form to get the long the base-data
		// filter expects.
		long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
				Long.valueOf(bizOrgId));
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache(
				"bd_operatorgroup", "id", new QFilter[] { filterGridFilter, operatorGroupIdFilter, enableFilter });
		// When any groups are found, operators are limited to those group ids plus invalid = NO.
		// Both filters replace the list's existing QFilters.
		if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
			Set<Object> keySet = new HashSet(currentBizOrgBizOperatorGroup.keySet());
			QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList(keySet));
			QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
		} else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
			showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
		}
	}

	/**业务部门**/
	private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		
		
	}

	/**货主**/
	private void ownerSelect(BeforeF7SelectEvent e) {
		// With no owner type on the current row, the method returns before any filter is touched.
		// Only the supplier owner type gets the VMI filter that the header supplier lookup also
		// uses.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		String type = (String) this.getModel().getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		switch (type) {
		case "bos_org":
			break;
		case "bd_customer":
			break;
		case "bd_supplier":
			this.addVMISelect(e);/**VMI**/
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);

	}


	/**税率*/
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		// Lists only tax rates in force on the bill's business date: activedate on or before
		// biztime, and expdate on or after it or empty. Without a business date the lookup is
		// cancelled with a tip. A rate whose expdate is earlier than biztime is therefore hidden,
		// while one with no expdate stays listed.
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");

		if (bizTime == null) {
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}
		QFilter f = new QFilter("activedate", "<=", bizTime);
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		fExpdate.or(new QFilter("expdate","is null",null));
		f.and(fExpdate);
		showParameter.getListFilterParameter().setFilter(f);

	}

	/**
	 * When the thread-local flag is explicitly false, nothing runs, not even the base handler, so
	 * values written under that flag cause no cascade or recalculation here. A null flag counts as
	 * enabled.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Changes to billno skip both the field handlers and the recalculation.
		if (propName.equals("billno")) {
			return;
		}
		ChangeData[] valueSet = e.getChangeSet();
		// One pass per ChangeData, so a change across several rows runs its handler and
		// calByChange once per row, with that row's index and old and new values.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();// 值变化后的新值
			Object oldValue = valueSet[i].getOldValue();// 值变化前的旧值
			int rowIndex = valueSet[i].getRowIndex();// 如果变化的字段的实体为单据体，此属性获得其行索引

			if ("supplier".equals(propName)) {
				changeSupplier(newValue);
			}else if ("providersupplier".equals(propName)) {
				changeProviderSupplier((DynamicObject)newValue,rowIndex);
			} else if ("istax".equals(propName)) {
				changeIsTax(newValue);
			} else if ("inputamount".equals(propName)) {
				changeInputAmount((Boolean) newValue);
			} else if ("ispresent".equals(propName)) {
				changeIsPresent(newValue,rowIndex);
			} else if ("priceandtax".equals(propName)) {
				// The row's giveaway flag is applied with the new price-and-tax value after the
				// unit-discount check.
				changePriceAndTax(rowIndex,newValue, oldValue);
				this.setByIspresent(newValue, (Boolean) this.getModel().getValue("ispresent", rowIndex), rowIndex);
				} else if ("price".equals(propName)) {
			    this.setByIspresent(newValue, (Boolean) this.getModel().getValue("ispresent", rowIndex), rowIndex);
			} else if ("actualprice".equals(propName)) {
				changeActualPrice(rowIndex, newValue, oldValue);
			} else if ("actualtaxprice".equals(propName)) {
				changeActualTaxPrice(oldValue, newValue, rowIndex);
			} else if ("discounttype".equals(propName) || "discountrate".equals(propName)) {
				changeDiscountType(propName, oldValue, newValue, rowIndex);
			} else if ("discountamount".equals(propName)) {
				changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
			} else if ("taxamount".equals(propName)) {
				changeTaxMount(propName, oldValue, newValue, rowIndex);
			} else if ("taxrateid".equals(propName)) {
				changeTaxRateID((DynamicObject) newValue, rowIndex);
			} else if ("bizoperator".equals(propName)) {
				this.changeBizOperator((DynamicObject) newValue);
			} else if ("bizoperatorgroup".equals(propName)) {
				this.changeBizOperatorGroup((DynamicObject) newValue);
			} else if ("bizorg".equals(propName)) {
				// A business org change first sets the department and clears the operator and
				// group, then runs change4BizOrg.
				this.changeBizOrg(newValue);
				change4BizOrg((DynamicObject) newValue);
			} else if ("entryreqorg".equals(propName)) {
				this.changeEntryReqOrg((DynamicObject) newValue,rowIndex);
			}else if("biztime".equals(propName)){
				// A new business date can make row tax rates invalid, so every row's rate is
				// checked again.
				changeBizTime(this.getModel());
			} else if ("qty".equals(propName) || "unit".equals(propName)) {
				IDataModel model = this.getModel();
				// Quantity and unit changes are both passed to the helper for the same row.
				SetValueForBotpWBHelper.purInSetValueByQtyChange(model, rowIndex);
			} else if ("material".equals(propName)) {
				// The default tax rate for the material, which depends on the header supplier, is
				// set before the farm-product handling of the same row.
				DefaultTaxRateHelper.changeMaterial(this.getModel(),"supplier",(DynamicObject)newValue,rowIndex);
				FarmProductsHelper.changeMaterial(this.getModel(), (DynamicObject)newValue, rowIndex);
			} else if ("currency".equals(propName) || "settlecurrency".equals(propName) || "exratetable".equals(propName)
					|| "exratedate".equals(propName)) {
				// Any of the four currency or rate inputs re-checks the exchange rate, with no
				// rate passed in.
				checkExchangeRate(false, null);
			} else if("invoicebiztype".equals(propName)) {
				//发票业务类型变化时同时更新相关字段
				InvoiceBizHelper.invoiceBizChange(this.getModel(), (DynamicObject)newValue);
			} else if ("invtype".equals(propName)) {
				this.changeInvType(rowIndex);
			} else if ("owner".equals(propName)) {
				this.changeOwner((DynamicObject) newValue,rowIndex);
			} else if("invscheme".equals(propName)) {
				// A new inventory scheme can switch the outbound side on or off, so visibility is
				// updated first, then the outbound warehouse and location are cleared, and then
				// each row's tax payer type is derived again.
				this.handleOutWarehouseVisible();
				this.clearWarehouse("outwarehouse", "outlocation");
				this.changeInvScheme();
			} else if ("taxpayertype".equals(propName)) {
				InvoiceBizHelper.taxPayerChange(this.getModel(),rowIndex);
			}else if("outwarehouse".equals(propName)) {
				// The whole change set is passed, so the outbound-location update sees every
				// changed row at once.
				this.changeOutWarehouse(valueSet, "outlocation");
				}else if ("location".equals(propName)) {
				// A change to the inbound location may copy it into the outbound location.
				this.changeOutLocation(rowIndex);
			} else if("warehouse".equals(propName)) {
				this.changeWarehouse(rowIndex);
			}
			// Checked apart from the chain above, so the settlement currency also runs the
			// exchange-rate check from the currency branch before this extra handler.
			if ("settlecurrency".equals(propName)) {
				changeSettleCurrency(oldValue, newValue);
			}
			// Runs after the field handler, so the amounts are recalculated from the values that
			// handler left or restored.
			this.getAlgorithm().calByChange(e);
		}

	}


	/**
	 * Reapplies the price-field editability on every row, using the header's current tax-included
	 * flag together with the new input-amount flag.
	 */
	private void changeInputAmount(boolean inputAmount) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			initPriceField(isTax,inputAmount,i);
		}
	}

	/**
	 * Runs when the inbound location changes. The outbound location is copied from the inbound one
	 * only when both warehouses are set and equal, the outbound location is still empty, and the
	 * scheme updates the outbound side. An outbound location already chosen is never overwritten.
	 */
	private void changeOutLocation(int rowIndex) {
		DynamicObject wareHouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
		DynamicObject outWareHouse = (DynamicObject) this.getModel().getValue("outwarehouse", rowIndex);
		DynamicObject outLocation = (DynamicObject) this.getModel().getValue("outlocation", rowIndex);
		if (wareHouse == null || outWareHouse == null) {
			return;
		}
		if (wareHouse.getPkValue().equals(outWareHouse.getPkValue()) && outLocation == null && this.isOutUpdate()) {
			Object value = this.getModel().getValue("location", rowIndex);
			this.getModel().setValue("outlocation", value, rowIndex);
		}
	}

	/**
	 * Fills an empty outbound warehouse with the inbound one when the scheme updates the outbound
	 * side. An outbound warehouse already chosen is kept.
	 */
	private void changeWarehouse(int rowIndex) {
		DynamicObject wareHouse = (DynamicObject)this.getModel().getValue("warehouse", rowIndex);
		Object outWareHouse = this.getModel().getValue("outwarehouse", rowIndex);
		if (outWareHouse == null && this.isOutUpdate()) {
			this.getModel().setValue("outwarehouse", wareHouse, rowIndex);
		}
	}

	/**
	 * The outbound warehouse and location columns are shown only when the current scheme updates
	 * the outbound side.
	 */
	private void handleOutWarehouseVisible() {
		this.getView().setVisible(this.isOutUpdate(), new String[] {"outwarehouse","outlocation"});
	}

	/**
	 * False when no scheme is chosen or the scheme cannot be loaded from cache. Otherwise it
	 * returns the scheme's isoutupdate flag. Each call reloads the scheme, including calls made
	 * once per row.
	 */
	private boolean isOutUpdate() {
		DynamicObject scheme = (DynamicObject)this.getModel().getValue("invscheme");
		if (scheme == null) {
			return false;
		}
		DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		if (invScheme == null) {
			return false;
		}
		return invScheme.getBoolean("isoutupdate");
	}

	/**
	 * Checks every row's tax rate against the new business date and clears the rates that are not
	 * in force. changeTaxRateID(null, i) is then called directly, so taxrate and deductiblerate
	 * are zeroed along with the cleared reference.
	 */
	private void changeBizTime(IDataModel model) {
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date) model.getValue("biztime");
		if(rowCount>0){
			//取出单据体集合
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
			for (int i = 0; i < dynamicObjects.size(); i++) {
				DynamicObject dynamicObject= dynamicObjects.get(i);
				DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
				if (taxrate != null) {
					//如果业务日期小于税率的生效日期，或者业务日期大于失效日期就清空
					Date activeDate = taxrate.getDate("activedate");
					Date expDate = taxrate.getDate("expdate");
					// An empty business date clears every row's rate. A rate with no expdate fails
					// only when biztime is before its activedate. A rate whose expdate is earlier
					// than biztime is cleared.
					boolean needClear = bizTime == null || bizTime.before(activeDate)
						|| expDate != null && bizTime.after(expDate);
					if(needClear)
					{
						setValue("taxrateid", null,i, false);
						changeTaxRateID(null,i);
					}
				}
				
				
			}
		}
		
	}

	/**
	 * Sets header and row defaults from the chosen supplier. Clearing the supplier empties payment
	 * condition, settlement type and the five supplier-derived row fields. It leaves the
	 * settlement currency, invoice business type, owners and keepers as they are.
	 */
	private void changeSupplier(Object newValue) {
		// supplier
		DynamicObject supplier = (DynamicObject) newValue;
		Object supplierId = null;
		// 开票供应商
		DynamicObject invoiceSupplier = null;
		// 收货供应商
		DynamicObject receivingSupplier = null;
		// 结算货币
		DynamicObject settlementCy = null;
		// 结算方式
		DynamicObject settlementType = null;
		// 付款条件
		DynamicObject payCond = null;

		IDataModel bill = this.getModel();

		int size = bill.getEntryEntity("billentry").size();

		if (supplier == null) {
			bill.setValue("paycondition", null);
			bill.setValue("settletype", null);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				bill.setValue("invoicesupplier", null, rowIndex);
				bill.setValue("receivesupplier", null, rowIndex);
				bill.setValue("providersupplier", null, rowIndex);
				bill.setValue("provideraddress", null, rowIndex);
				bill.setValue("providerlinkman", null, rowIndex);
			}
			return;
		} else {
			invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
			receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
			settlementCy = supplier.getDynamicObject("settlementcyid");
			settlementType = supplier.getDynamicObject("settlementtypeid");
			payCond = supplier.getDynamicObject("paycond");
			supplierId = supplier.getPkValue();
		}

		// Payment condition and settlement type always follow the supplier, and are emptied when
		// the supplier has none.
		bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
		bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
		// The supplier's settlement currency is used when it has one. Otherwise the settlement
		// currency falls back to the bill's currency, which may itself be empty.
		if (settlementCy != null) {
			bill.setValue("settlecurrency", settlementCy.getPkValue());
		} else {
			//说明供应商的结算货币为空，需要带出单据的本位币
			DynamicObject currency = (DynamicObject)bill.getValue("currency");
			bill.setValue("settlecurrency",currency == null ? null : currency.getPkValue());
		}
		
		// 发票业务类型取应用下缺省的
		DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
		// The invoice business type comes from a remote service, keyed by the supplier's invoice
		// category and the form's app id. When the category or app id is missing, or the service
		// returns nothing, the default constant is used.
		String appId = this.getView().getFormShowParameter().getAppId();
		if (invoiceType != null && appId != null) {
			Long invoiceTypeId = invoiceType.getLong("id");
			DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
					"CommonHelperService", "getInvoiceBizType", new Object[] { invoiceTypeId, appId });
			if (invoiceBizType != null) {
				bill.setValue("invoicebiztype", invoiceBizType);
			} else {
				bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
			}

		} else {
			bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
		}

		Object bizFunction = supplier.get("bizfunction");
		Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
		// 默认联系人
		DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);

		// Row supplier roles are set only when bizfunction is non-empty. Otherwise the rows keep
		// their current values.
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			if (bizFunction != null && !bizFunction.toString().isEmpty()) {
				String bizFunctionStr = bizFunction.toString();
				// For each role, an explicit linked supplier wins. If there is none, the supplier
				// itself is used when bizfunction contains the digit for that role ("2" for
				// invoice, "3" for receiving, "1" for provider), and null otherwise. For example,
				// bizfunction "1,2" with no linked suppliers gives invoice = provider = the
				// supplier and receiving = null. The check is on substrings, so any text that
				// holds the digit matches.
				bill.setValue("invoicesupplier",
						invoiceSupplier == null ? bizFunctionStr.contains("2") ? supplier.getPkValue() : null
								: invoiceSupplier.getPkValue(),
						rowIndex);
				bill.setValue("receivesupplier",
						receivingSupplier == null ? bizFunctionStr.contains("3") ? supplier.getPkValue() : null
								: receivingSupplier.getPkValue(),
						rowIndex);
				bill.setValue("providersupplier", bizFunctionStr.contains("1") ? supplier.getPkValue() : null, rowIndex);
			}
			// Owner, outbound owner, keeper and outbound keeper are each set to the supplier only
			// on rows whose matching type is bd_supplier. Other party types are left alone.
			String type = (String) bill.getValue("ownertype", rowIndex);
			if ("bd_supplier".equals(type)) {
				bill.setValue("owner", supplierId, rowIndex);
			}
			String outOwnerType = (String) bill.getValue("outownertype", rowIndex);
			if ("bd_supplier".equals(outOwnerType)) {
				bill.setValue("outowner", supplierId, rowIndex);
			}
			String keeperType = (String) bill.getValue("keepertype", rowIndex);
			if ("bd_supplier".equals(keeperType)) {
				bill.setValue("keeper", supplierId, rowIndex);
			}

			String outKeeperType = (String) bill.getValue("outkeepertype", rowIndex);
			if ("bd_supplier".equals(outKeeperType)) {
				bill.setValue("outkeeper", supplierId, rowIndex);
			}

			// The address and default contact are written to every row, replacing what the rows
			// held before.
			bill.setValue("provideraddress", providerAddress, rowIndex);

			bill.setValue("providerlinkman", linkman, rowIndex);

		}

	}

	private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
		
		
	}

	/**
	 * The tax payer type is taken from the cached bos_org record, and only when the owner type is
	 * bos_org and an owner is set. Other cases clear it. If the org is not in the cache result,
	 * the row keeps its previous tax payer type.
	 */
	private void changeOwner(DynamicObject owner, int rowIndex) {
		Object ownerType = this.getModel().getValue("ownertype", rowIndex);
		if ("bos_org".equals(ownerType)) {
			if (owner != null) {
				Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
						"taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
				this.setTaxPayerType(rowIndex, owner, cacheOwners);
			} else {
				this.getModel().setValue("taxpayertype", null, rowIndex);
			}
		} else {
			this.getModel().setValue("taxpayertype", null, rowIndex);
		}

	}

	/**
	 * A change of inventory type derives the tax payer type again from the row's current owner.
	 */
	private void changeInvType(int rowIndex) {
		DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", rowIndex);
		this.changeOwner(owner, rowIndex);

	}

	/**
	 * Re-derives each row's tax payer type from its owner after the scheme changes.
	 */
	private void changeInvScheme() {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
			this.changeOwner(owner, i);
		}
	}

	/**
	 * The outbound location state is refreshed for all rows first. Supplier roles are then worked
	 * out once from the header supplier and applied to each added row, together with price
	 * editability, settlement org, cleared quantities, tax payer type, address, contact, and the
	 * farm-product fields' editable state.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		this.initOutWarehouse();
		String entryName = e.getEntryProp().getName();

		RowDataEntity[] rowDataEntities = e.getRowDataEntities();

		if ("billentry".equals(entryName)) {
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");

			DynamicObject invoiceSupplier = null;
			DynamicObject receivingSupplier = null;
			DynamicObject deliverSupplier = null;

			if (supplier != null) {
				// A missing bizfunction is treated as "". Roles without a linked supplier then
				// become null on the new rows, whereas changeSupplier leaves existing rows
				// untouched in that case.
				String bizFunction = supplier.get("bizfunction") == null ? "" : supplier.get("bizfunction").toString();

				invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
				invoiceSupplier = invoiceSupplier == null ? bizFunction.contains("2") ? supplier : null
						: invoiceSupplier;

				receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
				receivingSupplier = receivingSupplier == null ? bizFunction.contains("3") ? supplier : null
						: receivingSupplier;

				deliverSupplier = bizFunction.contains("1") ? supplier : null;
			}

			boolean isTax = (boolean) this.getModel().getValue("istax");
			boolean inputAmount = (boolean) this.getModel().getValue("inputamount");

			Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
			// 默认联系人
			DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);
			boolean isFarmBillType = FarmProductsHelper.isFarmBillType(this.getModel().getDataEntity());

			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();

				initPriceField(isTax,inputAmount,rowIndex);

				initNewEntry(rowIndex, invoiceSupplier, receivingSupplier, deliverSupplier);

				this.getModel().setValue("provideraddress", providerAddress, rowIndex);

				this.getModel().setValue("providerlinkman", linkman, rowIndex);
				
				this.getView().setEnable(isFarmBillType,rowIndex,new String[]{"deductiblerate","intercostamt"});
			}
		}
	}

	/**
	 * Copies the rate's percentage into taxrate (0 when cleared). The deductible rate is touched
	 * only on bills that isPurInBillType accepts. It equals the tax rate only when the row's
	 * taxpayertype is "1" and the invoice business type is one of the two constant ids, and it is
	 * zero otherwise. For example, a rate of 13 with taxpayertype "1" and the default type gives
	 * deductiblerate 13, while any other payer type gives 0.
	 */
	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		
		DynamicObject bill = this.getBill();
		boolean purInBillType = InvoiceBizHelper.isPurInBillType(bill);
		if (taxRateID == null) {
			this.getModel().setValue("taxrate", 0, rowIndex);
			if (purInBillType) {
				this.getModel().setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
			}
		} else {
			IDataModel model = this.getModel();
			model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
			if (purInBillType) {
				DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
				if (invoiceBiz != null) {
					Long invoiceBizId = invoiceBiz.getLong("id");
					Object taxPayerType = model.getValue("taxpayertype", rowIndex);
					if ("1".equals(taxPayerType)
							&& (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
						model.setValue("deductiblerate", taxRateID.get("taxrate"), rowIndex);
					} else {
						model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
					}
				} else {
					model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
				}
			}

		}

	}

	/**
	 * Handles changes to both discount type and discount value. fieldName is the field that fired,
	 * so a rejected value restores that field's old value.
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		int discountRateScale = 4;
		String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if (discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		// For a percentage discount, the value is rounded to 4 places with mode 4 (ROUND_HALF_UP)
		// and written back. For example, 12.34567 becomes 12.3457. A value above 100 is rejected,
		// and exactly 100 marks the row as a giveaway.
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discountRate = discountRate.setScale(discountRateScale, 4);
			model.setValue("discountrate", discountRate, rowIndex);
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				model.setValue(fieldName, oldValue, rowIndex);
				this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。",
						"PurInBillEditPlugin_4", "scmc-im-formplugin", new Object[0]));
				return;
			} else if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
				model.setValue("ispresent", Boolean.valueOf(true), rowIndex);
			} else {
				view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountrate" });
				view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountamount" });

			}
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			// A unit discount amount needs a settlement currency for its precision. Without one,
			// the value is cleared and no further checks run.
			DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
			if (settleCurrency == null) {
				model.setValue("discountrate", null, rowIndex);
				return;
			}
			// The scale now comes from the currency's price precision, replacing the default of 4
			// places.
			discountRateScale = settleCurrency.getInt("priceprecision");
			discountRate = discountRate.setScale(discountRateScale, 4);
			boolean isTax = (boolean) model.getValue("istax");
			BigDecimal amount = discountRate;
			// The discount per unit may not exceed the price it reduces: the tax-included price
			// when the bill is tax-included, otherwise the net price. For example, a price of 10
			// with a discount of 12 restores the old value and shows an error.
			if (isTax) {
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
				if (amount.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					this.getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurInBillEditPlugin_5",
									"scmc-im-formplugin", new Object[0]));
					return;
				}
			} else {
				BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
				if (amount.compareTo(price) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					this.getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "PurInBillEditPlugin_6",
									"scmc-im-formplugin", new Object[0]));
					return;
				}
			}
			// The rounded amount is stored through its double value.
			model.setValue("discountrate", discountRate.doubleValue(), rowIndex);
			view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountamount" });

		} else if (null != discountRate && DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			// With no discount type, both the rate and the amount are cleared and locked.
			model.setValue("discountrate", null, rowIndex);
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "discountrate" });
			model.setValue("discountamount", null, rowIndex);
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "discountamount" });
		} else {
			view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountrate" });
			view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "discountamount" });
		}

	}

	/**
	 * A non-Boolean value is ignored. Otherwise every row's price-field editability is reapplied,
	 * and the discount value is checked against the new tax mode at the scale getDiscountRateScale
	 * gives.
	 */
	private void changeIsTax(Object newValue) {
		if (newValue instanceof Boolean) {
			boolean isTax = (boolean) newValue;
			IDataModel model = this.getModel();
			boolean inputAmount = (boolean) model.getValue("inputamount");
			int discountRateScale = getDiscountRateScale();
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				this.initPriceField(isTax, inputAmount, i);

				checkAndSetDiscountRate(isTax, model, discountRateScale, i);
			}

		}

	}

	/**
	 * Holds the editability rule for a row's price, amount and discount fields. A giveaway row
	 * locks the tax rate, discounts, actual prices and amounts. Tax-included mode opens the
	 * tax-included actual price and tax amount, while tax-excluded mode opens the net actual
	 * price. Amount fields also need inputamount. For example, with istax true, inputamount false
	 * and not a giveaway, actualtaxprice and taxamount are editable, while actualprice, amount and
	 * amountandtax are locked.
	 */
	protected void initPriceField(boolean isTax,boolean inputAmount,int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		
		boolean isPresent = (boolean) model.getValue("ispresent",rowIndex);

		view.setEnable(Boolean.valueOf(!isPresent),rowIndex,new String[] {"taxrateid"});
		//是否赠品回填时不能修改折扣
		view.setEnable(Boolean.valueOf(!isPresent && !isDrawByBOTP()), rowIndex, new String[] { "discounttype" });

		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
		view.setEnable(Boolean.valueOf(!isDiscount && !isPresent), rowIndex, new String[] { "discountrate" });
		view.setEnable(Boolean.valueOf(!isDiscount && !isPresent), rowIndex, new String[] { "discountamount" });
		//初始化金额和实际单价
		//不含税实际单价
		boolean isEnable = !isPresent && !isTax;
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "actualprice" });
		view.setEnable(Boolean.valueOf(isEnable && inputAmount), rowIndex, new String[] { "amount" });
		isEnable = !isPresent && isTax;
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "actualtaxprice" });
		view.setEnable(Boolean.valueOf(isEnable && inputAmount), rowIndex, new String[] { "amountandtax" });
		view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] { "taxamount" });
		
		// When amounts are typed directly, both unit prices are locked. Otherwise setPriceEnable
		// decides, using the giveaway and tax flags.
		if (inputAmount && !isPresent) {
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "price" });
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"priceandtax"});
		} else {
			setPriceEnable(isPresent, isTax,rowIndex);
		}


	}

	/**
	 * Reapplies editability for the row before presentChange gets the row's net price and the new
	 * giveaway flag.
	 */
	private void changeIsPresent(Object newValue,int rowIndex) {
		IDataModel model = this.getModel();
		boolean isPresent = (boolean) newValue;
		boolean isTax = (boolean) model.getValue("istax");
		boolean inputAmount = (boolean) model.getValue("inputamount");
		initPriceField(isTax,inputAmount,rowIndex);
		
		Object price = model.getValue("price",rowIndex);
		
		presentChange(price,isPresent,rowIndex);
		
	}

	/**
	 * Returns the localized label of the business org field, which is used in the "please select"
	 * messages of the operator and group lookups.
	 */
	private String getBizOrgDisplayName() {
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * A cleared business org changes nothing else. A new one sets the department first, then
	 * clears the operator and group, which belonged to the old org.
	 */
	private void changeBizOrg(Object newValue) {
		// 故将新值转为DynamicObject
		DynamicObject bizOrg = (DynamicObject) newValue;

		// 如果业务组织被清空了，则不需要根据业务组织查找业务部门了
		if (bizOrg != null) {

			// 获取业务组织的id
			Long bizOrgId = (Long) bizOrg.getPkValue();

			// 根据业务组织带出业务部门，将业务部门根据业务组织进行过滤
			changeBizDept(bizOrgId);

			// 业务员和业务组在业务组织变化后要清空
			this.getModel().setValue("bizoperator", null);
			this.getModel().setValue("bizoperatorgroup", null);
		}
	}

	/**
	 * Prefers the first administrative org that OrgUnitServiceHelper relates to the given org. If
	 * there is none, the org itself is used when it appears among the administrative units under
	 * it. Otherwise the department is cleared.
	 */
	private void changeBizDept(Long orgId) {
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			this.getModel().setValue("bizdept", deptIds.get(0));
		} else {
			deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
			if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
				this.getModel().setValue("bizdept", orgId);
			} else {
				this.getModel().setValue("bizdept", null);
			}
		}

	}

	/**
	 * 业务组清空时同时清空业务员
	 * 
	 * @param bizGrp
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		// Clearing the group clears the operator. Choosing a group leaves the operator unchanged.
		if (bizGrp == null) {
			this.getModel().setValue("bizoperator", null);
		}
	}

	/**
	 * A chosen operator is reloaded and sets its group. If a business org is set, the department
	 * is the first of the operator user's departments that lies among the org's administrative
	 * units. If the org has no such units, the user's first department is used. If no department
	 * matches, bizdept keeps its value. A cleared operator clears both group and department.
	 */
	private void changeBizOperator(DynamicObject bizOperator) {
		// 如果没能带出业务员来，则不该讲它所属的用户的部门带出
		if (bizOperator != null) {
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			// Written between beginInit and endInit, then refreshed with updateView so the control
			// shows the new value. The same pattern is used for every write in this method.
			this.getModel().beginInit();
			this.getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");

			// 获取业务组织
			DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");

			// Without a business org the group is still set, but the department is left unchanged.
			if (bizOrg == null) {
				return;
			}

			// 如果业务组织已经选择，那么需要在让 业务员所属的用户的部门与它何在一起的行政部门相交
			// 业务员的部门
			// 获取当前所选组织以及下级行政部门的id列表

			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) bizOrg.getPkValue(), true);
			if (deptids != null && deptids.size() > 0) {
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.valueOf(false));
				Iterator<Long> iterator;
				Long deptId;
				if (userdeptIds != null && userdeptIds.size() > 0) {
					iterator = userdeptIds.iterator();
					while (iterator.hasNext()) {
						deptId = (Long) iterator.next();
						if (deptids.contains(deptId)) {
							this.getModel().beginInit();
							this.getModel().setValue("bizdept", deptId);
							this.getModel().endInit();
							this.getView().updateView("bizdept");
							break;
						}
					}
				}
			} else {
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.valueOf(false));
				if (userdeptIds != null && userdeptIds.size() > 0) {
					this.getModel().beginInit();
					this.getModel().setValue("bizdept", userdeptIds.get(0));
					this.getModel().endInit();
					this.getView().updateView("bizdept");
				}
			}
		} else {
			this.getModel().beginInit();
			this.getModel().setValue("bizoperatorgroup", null);
			this.getModel().setValue("bizdept", null);
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			this.getView().updateView("bizdept");

		}
	}

	/**
	 * A new bill takes its currency and rate table from its org, its exchange-rate date from the
	 * business date, an empty settlement type, deductible rates and tax payer types. The default
	 * invoice business type is set only when the bill does not come from the web API, so a value
	 * supplied there is kept.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			this.initCurrencyAndExrateTable((Long) org.getPkValue());
		}

		Date bizDate = (Date) getModel().getValue("biztime");
		getModel().setValue("exratedate", bizDate);

		this.initSettleType();// 结算方式
		this.initDeductibleRate();
		this.initTaxPayerType();
		boolean fromWebApi = ((BillModel) this.getModel()).isFromWebApi();
		if(!fromWebApi) {
			this.getModel().setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
		}
		this.initOutWarehouse();
	}
	
	/**
	 * On every bind, the outbound column visibility and location editability are recomputed from
	 * the loaded data.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.handleOutWarehouseVisible();
		this.initOutWarehouse();
	}
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		IDataModel dataModel = this.getView().getModel();

		// The source entity is read from the first row only. When that row came from
		// "mal_returnreq", adding rows is disabled for the whole bill.
		Object srcBillEntity = dataModel.getValue("srcbillentity", 0);

		//判断是否是进销售退货
		if ("mal_returnreq".equals(srcBillEntity)) {
			this.getView().setEnable(false, new String[]{"addrow"});
		}
		
		List<RowDataEntity> rows = e.getRows();
		boolean isFarmBillType = FarmProductsHelper.isFarmBillType(this.getModel().getDataEntity());
		// The deductible-rate and cost fields are editable on each bound row only for farm-product
		// bill types.
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			this.getView().setEnable(isFarmBillType,rowIndex,new String[]{"deductiblerate","intercostamt"});
		}
		
	}

	/**
	 * Works on the data entity directly, not through model setValue calls.
	 */
	private void initDeductibleRate() {
		DynamicObject bill = this.getModel().getDataEntity(true);
		FarmProductsHelper.setDeductibleRate(bill);
		
	}

	/**
	 * Collects the distinct org-owner ids of all rows so that the tax payer types come from one
	 * cache load instead of one per row. Only rows whose owner type is bos_org are then updated.
	 */
	private void initTaxPayerType() {
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		Set<Object> ownerIds = new HashSet<Object>(16);

		for (DynamicObject entry : entrys) {
			Object ownerType = entry.get("ownertype");
			if ("bos_org".equals(ownerType)) {
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner != null) {
					ownerIds.add(owner.getPkValue());
				}
			}
		}

		Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org", "taxpayertype",
				new QFilter("id", "in", ownerIds).toArray());

		int rowCount = entrys.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Object ownerType = this.getModel().getValue("ownertype", i);
			if ("bos_org".equals(ownerType)) {
				DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
				this.setTaxPayerType(i, owner, cacheOwners);
			}
		}

	}

	/**
	 * Leaves the row unchanged when the owner is empty or absent from the loaded map, so a
	 * previous tax payer type can remain.
	 */
	private void setTaxPayerType(int rowIndex, DynamicObject owner, Map<Object, DynamicObject> cacheOwners) {
		if (owner != null) {
			DynamicObject cacheOwner = cacheOwners.get(owner.getPkValue());
			if (cacheOwner != null) {
				this.getModel().setValue("taxpayertype", cacheOwner.get("taxpayertype"), rowIndex);
			}
		}
	}

	/**
	 * New bills start with no settlement type. It is set later from the supplier.
	 */
	private void initSettleType() {
		getModel().setValue("settletype", null);
	}

	/**
	 * A copied bill gets fresh currency and rate-table values from its org and an exchange-rate
	 * date equal to its business date. The helper then adjusts the copied rows. The rate is looked
	 * up for the bill's currency, settlement currency, rate table and date, then checked, and the
	 * amounts are recalculated from it.
	 */
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			this.initCurrencyAndExrateTable((Long) org.getPkValue());
		}

		Date bizDate = (Date) getModel().getValue("biztime");
		model.setValue("exratedate", bizDate);

		SetValueForBotpWBHelper.purInAfterCopyData(model);
		Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(
					getModel().getValue("currency"), getModel().getValue("settlecurrency"), 
					getModel().getValue("exratetable"), bizDate);
		if (exchangeRateMap != null) 
		{
			Object quoteType = exchangeRateMap.get("quoteType");
			Object exchangeRate = exchangeRateMap.get("exchangeRate");
			if (null != quoteType) {
				// A true quote type is stored as "1" and false as "0". A null quote type leaves
				// quotation unchanged, while exchangerate is still written even if it is null.
				getModel().setValue("quotation", ((Boolean) quoteType) ? "1" : "0");
			}
			getModel().setValue("exchangerate", exchangeRate);
		}
		// The looked-up rate, or null when there was no map, is passed to the check together with
		// the true flag.
		checkExchangeRate(true, exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"));

		// Recalculates as if the exchange rate had been edited, so every amount that depends on it
		// follows the newly set rate.
		this.getAlgorithm().calByChange("exchangerate");
		String appId = this.getView().getFormShowParameter().getAppId();
		DynamicObject bill = model.getDataEntity();
		//如果发票业务类型为空，设置默认
		InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
	}

	private void change4BizOrg(DynamicObject bizOrg) {

	}

	/***
	 * 库存组织 变化时，根据单据行的库存组织带出默认货主
	 * 
	 * @param rowIndex
	 */
	private void changeEntryReqOrg(DynamicObject newValue,int rowIndex) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("ownertype",rowIndex);
		// Only org-type owners are reset from the inventory scheme's default. Other owner types
		// keep the current owner.
		if("bos_org".equals(type)){
			Object defalutOwner = this.getInvSchemeService().getDefalutOwner(type,rowIndex);
			model.setValue("owner",defalutOwner,rowIndex);
		}
	}

	/**
	 * Rejects a discount amount below zero or above qty × unit price with tax, rounded to the
	 * settlement currency's amount precision (default 2); e.g. qty 3, price 10, tax rate 13 gives
	 * 33.90. qty, price and tax rate are read on the row.
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		IDataModel model = this.getModel();

		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		// An empty quantity counts as 0, so the limit becomes 0 and any positive discount amount
		// is rejected.
		BigDecimal qty = model.getValue("qty", rowIndex) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("qty", rowIndex);
		int amountPrecision = 2;
		DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
		if (currency != null) {
			amountPrecision = currency.getInt("amtprecision");
		}
		if (isTax) {
			BigDecimal taxPrice = model.getValue("priceandtax", rowIndex) == null ? BigDecimal.ZERO
					: (BigDecimal) model.getValue("priceandtax", rowIndex);
			amoutAndTax = qty.multiply(taxPrice).setScale(amountPrecision, RoundingMode.HALF_UP);
		} else {
			BigDecimal taxRate = model.getValue("taxrate", rowIndex) == null ? BigDecimal.ZERO
					: (BigDecimal) model.getValue("taxrate", rowIndex);
			BigDecimal price = model.getValue("price", rowIndex) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("price", rowIndex);
			// Dividing by 100 always gives a terminating decimal, so this exact divide does not
			// throw.
			amoutAndTax = qty.multiply(price)
					.multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"))))
					.setScale(amountPrecision, RoundingMode.HALF_UP);
		}
		// A rejected amount restores the old discountamount and shows a tip. An accepted one is
		// left for calByChange to recalculate with.
		if (discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("discountamount", oldValue, rowIndex);
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
			return;
		}

	}

	/**
	 * Checked only for tax-included bills. The tax amount must lie between 0 and the row's
	 * price-and-tax total. For example, a total of 113 with a tax amount of 120 restores the old
	 * value and shows a tip. Tax-excluded bills accept any value here.
	 */
	private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
		boolean taxAmountCheck = isTax
				&& (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
		if (taxAmountCheck) {
			model.setValue("taxamount", oldValue, rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("税额不能小于0且不能大于价税合计。",
					"PurInBillEditPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}

	}

	private void initCurrencyAndExrateTable(Long orgId) {
		IDataModel model = getModel();
		// A missing org, or a missing helper result, clears both the currency and the rate table
		// instead of keeping stale values.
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
		// The helper's map supplies the base currency and the rate table under these two keys.
		model.setValue("currency", map.get("baseCurrencyID"));
		Object exRateTableId = map.get("exchangeRateTableID");
		model.setValue("exratetable", exRateTableId);
	}

	/**
	 * Defaults for one added row. The settlement org is set first, then the supplier roles, then
	 * the cleared follow-up quantities, then the tax payer type.
	 */
	private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
			DynamicObject deliverSupplier) {
		setSettleOrg(rowIndex);
		setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier, rowIndex);
		setDefaultQty(rowIndex);
		setDefaultTaxPayerType(rowIndex);
	}

	/**
	 * The one-row version of initTaxPayerType, loading a single org from cache when the row has an
	 * org-type owner.
	 */
	private void setDefaultTaxPayerType(int rowIndex) {
		Object ownerType = this.getModel().getValue("ownertype", rowIndex);
		if ("bos_org".equals(ownerType)) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", rowIndex);
			if (owner != null) {
				Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
						"taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
				this.setTaxPayerType(rowIndex, owner, cacheOwners);
			}
		}

	}

	/**
	 * The settlement org is the company that getCompanyByOrg finds for the header business org.
	 * With no business org or no company found, the row keeps its value.
	 */
	private void setSettleOrg(int rowIndex) {
		DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
		if (bizOrg != null) {
			Object  settleOrgId = this.getCompanyByOrg((Long)bizOrg.getPkValue());
			if (settleOrgId != null) {
				this.getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
			}
		}

	}

	/**
	 * New rows start with the return and price-join quantities empty, whatever values the row was
	 * created with.
	 */
	private void setDefaultQty(int rowIndex) {
		IDataModel bill = this.getModel();
		bill.setValue("returnbaseqty", null, rowIndex);
		bill.setValue("returnqty", null, rowIndex);
		bill.setValue("remainreturnqty", null, rowIndex);
		bill.setValue("remainreturnbaseqty", null, rowIndex);
		bill.setValue("joinpriceqty", null, rowIndex);
		bill.setValue("remainjoinpriceqty", null, rowIndex);
	}

	/**
	 * Each role is written to the row even when null, which clears any value the new row carried.
	 */
	private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
			DynamicObject deliverSupplier, int rowIndex) {
		this.getModel().setValue("providersupplier", deliverSupplier == null ? null : deliverSupplier.getPkValue(),
				rowIndex);
		this.getModel().setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(),
				rowIndex);
		this.getModel().setValue("receivesupplier", receivingSupplier == null ? null : receivingSupplier.getPkValue(),
				rowIndex);
	}

	/**
	 * Applies only in unit-discount mode with a discount amount set. A tax-included price below
	 * the per-unit discount restores the old price. For example, with a discount of 5, a new price
	 * of 4 is rejected.
	 */
	protected void changePriceAndTax(int rowIndex,Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		String discountType = (String) model.getValue("discounttype",rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate",rowIndex);
		if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
			if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
				model.setValue("priceandtax", oldValue, rowIndex);
				this.getView()
						.showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，含税单价不能小于单位折扣额。",
								"PurInBillEditPlugin_8", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
	}

	/**
	 * The actual net price may not exceed the net price. An accepted value switches a row with no
	 * discount type to unit discount, so the difference can be treated as a discount.
	 */
	protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("实际单价不能大于单价",
					"PurInBillEditPlugin_9", "scmc-im-formplugin", new Object[0]));
			return;
		}

		this.setDefaultDiscountType(rowIndex);

	}

	/**
	 * The same rule as changeActualPrice, but against the tax-included price. The rollback goes
	 * through the plugin's own setValue with the false flag instead of the model.
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			this.setValue("actualtaxprice", oldValue, rowIndex, false);
			this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能大于含税单价。",
					"PurInBillEditPlugin_10", "scmc-im-formplugin", new Object[0]));
			return;
		}

		this.setDefaultDiscountType(rowIndex);
	}

	/**
	 * Switches the discount type to unit discount only when it is empty or NULL. The write happens
	 * inside beginInit and endInit, the cell is refreshed through BillViewHelper, and both
	 * discount fields are opened.
	 */
	private void setDefaultDiscountType(int i) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String discountType = (String) model.getValue("discounttype", i);
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();
			BillViewHelper.updateViewField(this.getView(), i, "discounttype");
			view.setEnable(Boolean.valueOf(true), i, new String[] { "discountrate" });
			view.setEnable(Boolean.valueOf(true), i, new String[] { "discountamount" });
		}

	}

	/**
	 * Runs only for web API imports that have a business org. The department is derived from the
	 * org when the source data gives none, or gives one without a number. Row fields are then
	 * cleaned, and the tax payer types are derived again at the end.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel)bill;

		boolean isFromWebApi = billModel.isFromWebApi();
		if (!isFromWebApi) {
			return;
		}

		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		if (bizOrg == null) {
			return;
		}

		Map<String, Object> sourceData = e.getSourceData();
		Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
		if (bizDept == null || StringUtils.isBlank((String) bizDept.get("number"))) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			this.changeBizDept(bizOrgId);
		}

		Object entryObj = sourceData.get("billentry");
		// For each imported entry that omits these keys, the field of its row is cleared.
		if (entryObj instanceof JSONArray) {
			// The position in the JSON array is used as the entry row index, so imported entries
			// are matched to rows in order from 0.
			JSONArray entry = (JSONArray) sourceData.get("billentry");
			for (int row = 0; row < entry.size(); row++) {
				Map<String, Object> map = (Map<String, Object>) entry.get(row);
				Object reqOrg = map.get("entryreqorg");
				if (reqOrg == null) {
					bill.setValue("entryreqorg", null, row);
				}
                
				Object outOwner = map.get("outowner");
				if (outOwner == null) {
					this.getModel().setValue("outowner", null, row);
				}
				Object outKeeper = map.get("outkeeper");
				if (outKeeper == null) {
					bill.setValue("outkeeper", null, row);
				}
				Object invType = map.get("invtype");
				if (invType == null) {
					bill.setValue("invtype", null, row);
				}
				Object outInvType = map.get("outinvtype");
				if (outInvType == null) {
					bill.setValue("outinvtype", null, row);
				}

			}
		}
		else {
			// When billentry is not a JSON array, the defaults come from the helper instead of
			// per-row clearing.
			SetValueForBotpWBHelper.purInSetValueByWabApi(bill);
		}

		this.initTaxPayerType();
	}
	
	/**
	 * 控制单据头的编辑状态
	 */
	@Override
	protected void setHeadEnable() {
		// The exchange rate is editable unless the base and settlement currencies are both set and
		// identical, because then the rate has only one meaningful value.
		super.setHeadEnable();
		IFormView view = this.getView();
		DynamicObject bill = this.getBill();
		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		boolean isEnable = currency == null || settleCurrency == null
				|| !currency.getPkValue().equals(settleCurrency.getPkValue());
		// 汇率根据结算货币和本位币是否相同
		view.setEnable(isEnable, new String[]{"exchangerate"});
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		if (isDraw) {
			view.setEnable((boolean) Boolean.FALSE,
					new String[] { "billtype", "settlecurrency", "bizorg", "supplier", "exchangerate", "exratetable",
							"transactepath" });
		} else {
			view.setEnable((boolean) Boolean.TRUE, new String[] { "supplier" });
		}

	}

	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		super.setBillEntryEnable(entry);
		DynamicObject bill = getBill();
		IFormView view = this.getView();
		int index = entry.getRowIndex();
	
		boolean isTax = bill.getBoolean("istax");
		boolean inputAmount = bill.getBoolean("inputamount");
		
		initPriceField(isTax, inputAmount, index);
		
		String discountType = (String) getModel().getValue("discounttype", index);
		
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(Boolean.valueOf(false), index, new String[] { "discountrate" });
			view.setEnable(Boolean.valueOf(false), index, new String[] { "discountamount" });
		}
		
		// 保管者仅在保管者类型为供应商或客户时可编辑
		String keeperType = entry.getDataEntity().getString("keepertype");
		if (keeperType != null) {
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType)
					|| "bd_customer".equalsIgnoreCase(keeperType);
			// This call and the one for outkeeper pass no row index, unlike the other calls in
			// this method.
			view.setEnable(Boolean.valueOf(isAccountOrg), new String[] {"keeper" });
		}
		
		String outKeeperType = entry.getDataEntity().getString("outkeepertype");
		if (outKeeperType != null) {
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType)
					|| "bd_customer".equalsIgnoreCase(outKeeperType);
			view.setEnable(Boolean.valueOf(isAccountOrg), new String[] { "outkeeper" });
		}
		
		DynamicObject warehouse = entry.getDataEntity().getDynamicObject("outwarehouse");
		if (warehouse != null) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			view.setEnable(Boolean.valueOf(isopenlocation), index, new String[] {"outlocation"});
		}else {
			view.setEnable(Boolean.valueOf(false), index, new String[] {"outlocation"});
		}
	
	}

	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		if (isDraw) {
			IFormView view = this.getView();
			int index = row.getRowIndex();
			view.setEnable(Boolean.FALSE, index,
					new String[] { "model", "unit", "ownertype", "owner", "entrysettleorg", "taxrate", "discounttype",
							"discountamount", "discountrate", "providersupplier" });
			IDataModel dataModel = view.getModel();
			Object srcbillentity = dataModel.getValue("srcbillentity");
			if("im_purinbill".equals(srcbillentity)) {
				
				view.setEnable(Boolean.FALSE, index,
						new String[] { "lotnumber","producedate","expirydate"});
			
			}
		}

	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		// Before any of these price or amount fields posts back, checkSettleCurrencyNotNull checks
		// that a settlement currency is set. That currency supplies the precision used by the
		// discount checks.
		switch (key) {
		case "price":
		case "priceandtax":
		case "actualprice":
		case "actualtaxprice":
		case "amount":
		case "taxamount":
		case "discountrate":
		case "amountandtax":
			this.checkSettleCurrencyNotNull(e);
			break;
		}

		
	}
	
}
