/*
 * Runs a stock-balance query page opened from a parent bill and hands the balance rows the user
 * selects back to that bill. preOpenForm admits only users with started inventory orgs, and
 * afterCreateNewData turns the caller's "param" custom parameter into preset header values and an
 * initial QFilter on the "billlistap" list. Each later header change rebuilds the filter through
 * queryInventory, which combines header values, expand filters, warehouse isolation and
 * auxiliary-property filters before refreshing the list. A custom list data provider overwrites
 * each fetched page with reserved and available quantities, and confirming returns the selected
 * balance ids. Values shared between events (last filter, expand filter, plugin name, field keys,
 * kit result, clicked aux row) live in the page cache, not in instance fields.
 */
package kd.scmc.im.formplugin.acc.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.plugin.operation.IQueryMaterialFilterPlugin;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.invquery.DefaultInvQueryExpand;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

/**
 * Also serves as the F7 listener for the header org, warehouse, location, unit, owner and keeper
 * fields; registerListener attaches it and beforeF7Select dispatches on the field name.
 */
public class QueryMaterialInvAccPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Application id passed with org function "05" to AppParam in getWarehouseIds to read the
	 * warehouse isolation parameter for the selected org.
	 */
	private final String IMAPP_ID = "=9Q86DR2P+Q";
	
	/**
	 * Header keys end in "_h"; dealKey builds them from balance field names, so "warehouse" maps
	 * to WAREHOUSE_H.
	 */
	public static final String ORG_H = "org_h";

	public static final String WAREHOUSE_H = "warehouse_h";

	public static final String LOCATION_H = "location_h";
	public static final String OWNER_H = "owner_h";
	public static final String KEEPER_H = "keeper_h";
	public static final String OWNERTYPE_H = "ownertype_h";
	public static final String KEEPERTYPE_H = "keepertype_h";
	public static final String PRODUCEDATE_H = "producedate_h";
	public static final String EXPIRYDATE_H = "expirydate_h";
	public static final String BTN_OK = "btnok";
	
	public static final String AUXENTRY = "auxentry";
	public static final String AUXPROPERTY = "auxproperty";
	public static final String AUXDETAILBD = "auxdetailbd";
	public static final String AUXDETAILBASEBD = "auxdetailbasebd";
	public static final String AUXDETAILBASEBDID= "auxdetailbasebdid";
	public static final String AUXDETAILTXT= "auxdetailtxt";
	
	/**
	 * A change to any of these aux-entry properties reruns the query in propertyChanged.
	 */
	protected static final List<String> AUXPTYPROPERTYLIST =Arrays.asList(AUXPROPERTY,AUXDETAILBASEBD,AUXDETAILBASEBDID,AUXDETAILBD,AUXDETAILTXT);
	
    /**
     * getQFilter skips these header quantity fields, so quantity values never become equality
     * conditions on the list.
     */
    protected static final List<String> QTYLIST=Arrays.asList("avbqty_h","qty_h","baseqty_h","lockbaseqty_h","avbbaseqty_h","lockqty_h","qty2nd_h","lockqty2nd_h","avbqty2nd_h");
    /**
     * Single-material mirror of the multi-select "material_h". propertyChanged does not requery on
     * it because materialChange sets it as a side effect. The unit F7 and the aux enable state
     * read it.
     */
    private final String MATERIAL_H1="material_h1";
    private final String AUXPTY_H="auxpty_h";
    private final String UNIT_H="unit_h";
    
	private static Log logger = LogFactory.getLog(QueryMaterialInvAccPlugin.class);
	
	/**
	 * Upper bound on selected rows in returnData; selecting 2001 rows shows a tip and returns
	 * nothing.
	 */
	private static Integer MAX_SIZE = 2000;
	/**
	 * Field names on the balance list rows that the data provider and mergeReverseSp overwrite
	 * with reserved and available quantities.
	 */
	private static final String FILED_INVID = "invid";
	private static final String FILED_LOCKQTY = "lockqty";
	private static final String FILED_LOCKBASEQTY = "lockbaseqty";
	private static final String FILED_LOCKQTY2ND = "lockqty2nd";
	private static final String FILED_AVBQTY = "avbqty";
	private static final String FILED_AVBBASEQTY = "avbbaseqty";
	private static final String FILED_AVBQTY2ND = "avbqty2nd";

	@Override
	public void initialize() {
		// The list data provider and filter listener are registered before the list is pointed at
		// the balance entity. InvAccConst.getBalTb also names the entity that returnData queries,
		// so list rows and returned ids come from the same table.
		super.initialize();
		addExecutionListDataProvider();
		String balTb = InvAccConst.getBalTb();
		BillList billList = this.getControl("billlistap");
		billList.setBillFormId(balTb);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String formid = showParameter.getFormId();

		// Opening from the form designer is refused before any org lookup is done.
		if ("ide_formdesigner".equals(showParameter.getParentFormId())) {
			e.setCancel(true);
			e.setCancelMessage(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getIDEDESIGNER_OPEN_INVACCQUERY()));
			return;
		}
		
		// First check: any org the user may use for this form and app. Second check: those among
		// them whose inventory is started. Each empty result cancels the open with its own
		// message.
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper
				.getPermissionOrgsByAppId(formid, showParameter.getAppId());
		if (permissionOrgs.isEmpty()) {
			e.setCancel(true);
			e.setCancelMessage(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return;
		}

		List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(permissionOrgs);
		if (orgs == null || orgs.isEmpty()) {
			e.setCancel(true);
			e.setCancelMessage(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			return;
		}else {
			// The permitted ids travel as a JSON string custom param. The org F7 in beforeF7Select
			// and setWarehouseFilter read them back; getLongOrgIds accepts both Integer and Long
			// elements.
			List<Long> idList = new ArrayList<>(orgs.size());
			for (Map<String, String> org : orgs) {
				Long orgId = Long.valueOf(org.get("id"));
				idList.add(orgId);
			}
			
			showParameter.getCustomParams().put("HasPermissionAndStartedInvOrg", SerializationUtils.toJsonString(idList));
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnquery", BTN_OK,AUXDETAILBASEBD);
		FormUtils.addF7Listener(this, AUXPROPERTY,AUXDETAILBD);
		OrgEdit orgEdit = this.getView().getControl(ORG_H);
		if (orgEdit != null) {
			orgEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit warehouseEdit = this.getView().getControl(WAREHOUSE_H);
		if (warehouseEdit != null) {
			warehouseEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit locationEdit = this.getView().getControl(LOCATION_H);
		if (locationEdit != null) {
			locationEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit unit = this.getView().getControl(UNIT_H);
		if (unit != null) {
			unit.addBeforeF7SelectListener(this);
		}
		BasedataEdit owner = this.getView().getControl(OWNER_H);
		if (owner != null) {
			owner.addBeforeF7SelectListener(this);
		}
		BasedataEdit keeper = this.getView().getControl(KEEPER_H);
		if (keeper != null) {
			keeper.addBeforeF7SelectListener(this);
		}
		// The last filter applied by afterCreateNewData or queryInventory is reapplied to the list
		// whenever listeners are registered again. An empty cached string means no filter is
		// restored.
		String lastQFilterStr = (String) this.getPageCache().get("lastQFilter");
		if (lastQFilterStr != null && !lastQFilterStr.isEmpty()) {
			QFilter lastQFilter = QFilter.fromSerializedString(lastQFilterStr);
			BillList billList = this.getControl("billlistap");
			billList.getFilterParameter().setQFilters(Collections.singletonList(lastQFilter));
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();

		IDataModel bill = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (fieldKey) {
		case ORG_H:
			// Limits the org F7 to the started, permitted orgs stored by preOpenForm.
			String pkSet = (String) this.getView().getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");
			showParameter.getListFilterParameter().setFilter(
					new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
			break;

		case LOCATION_H:
			setLocationFilter(e, bill, showParameter);
			break;

		case WAREHOUSE_H:
			setWarehouseFilter(e, showParameter);
			break;

		case OWNER_H:
			setOwnerFilter(e, bill, showParameter);
			break;

		case KEEPER_H:
			setKeeperFilter(e, bill, showParameter);
			break;
		case UNIT_H:
			setUnitFilter(bill, showParameter);
			break;
		case AUXPROPERTY:
			AuxptyFilterHelper.beforeAuxProperty(showParameter);
			break;
		case AUXDETAILBD:
			AuxptyFilterHelper.beforeAuxpropertydetail(showParameter, getView());
			break;

		default:
			break;
		}

	}

	/**
	 * Limits the unit F7 to the assist units of the single material in MATERIAL_H1, with base unit
	 * id 0 when the material has none. With no single material no filter is set; materialChange
	 * disables the unit field when several materials are chosen.
	 */
	private void setUnitFilter(IDataModel model, ListShowParameter showParameter) {
        DynamicObject material=(DynamicObject) model.getValue(MATERIAL_H1);
        if(null!=material) {
        	 Long materialId=(Long) material.getPkValue();
        	  DynamicObject baseUnit=material.getDynamicObject("baseunit");
              Long srcmuId=baseUnit==null?0L:(Long) baseUnit.getPkValue();
              List<Long> unitIds=BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
              QFilter qFilter=new QFilter("id", "in", unitIds);
              showParameter.getListFilterParameter().setFilter(qFilter);
        }
       
	}

	/**
	 * 控件值变化事件
	 */

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		// No-op changes return early. A change from null to null still passes this check, because
		// the equality test runs only for a non-null new value.
		if (null != newValue && newValue.equals(oldValue)) {
			return;
		}
		int rowIndex = valueSet[0].getRowIndex();
		String propName = e.getProperty().getName();

		switch (propName) {
		case "material_h":
			materialChange(newValue);
			break;

		case PRODUCEDATE_H:
		case EXPIRYDATE_H:
			dateChange(propName, newValue);
			break;

		case WAREHOUSE_H:
			// A location belongs to a warehouse, so changing the warehouse clears the location
			// before the requery below.
			this.getModel().setValue(LOCATION_H, null);
			break;

		case AUXPROPERTY:
			AuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, getView());
			break;

		case AUXDETAILBASEBD:
			// Clears the stored id paired with the aux base text so it no longer refers to the
			// previous selection.
			this.getModel().setValue(AUXDETAILBASEBDID, "", rowIndex);
			break;
		default:
			break;
		}
		
		// Every property change except MATERIAL_H1 reruns the query. The aux-list branch is
		// checked first but leads to the same call.
		if (AUXPTYPROPERTYLIST.contains(propName)) {
			queryInventory();
		} else if (!propName.equals(MATERIAL_H1)){
			queryInventory();
		}

	}

	/**
	 * Keeps production date no later than expiry date in the two pickers. Clearing either date
	 * resets the other picker's bound to 1900-01-01 or 2999-12-31.
	 */
	private void dateChange(String propName, Object newValue) {
		if (PRODUCEDATE_H.equals(propName)) {
			DateEdit dateEdit = this.getView().getControl(EXPIRYDATE_H);
			if (newValue == null) {
				dateEdit.setMinDate(DateUtils.getDateBySpecifyValue(1900, 1, 1));
			} else {
				dateEdit.setMinDate((Date) newValue);
			}
		} else if (EXPIRYDATE_H.equals(propName)) {
			DateEdit dateEdit = this.getView().getControl(PRODUCEDATE_H);
			if (newValue == null) {
				dateEdit.setMaxDate(DateUtils.getDateBySpecifyValue(2999, 12, 31));
			} else {
				dateEdit.setMaxDate((Date) newValue);
			}
		}
	}

	/**
	 * "material_h" is multi-select. With more than one material, MATERIAL_H1, aux and unit are
	 * cleared and the aux and unit fields are disabled. With exactly one, that material is
	 * mirrored into MATERIAL_H1 and aux is enabled only if the material uses aux properties. With
	 * none, MATERIAL_H1 is cleared and aux is disabled. A value that is not a collection just
	 * re-enables aux and unit.
	 */
	private void materialChange(Object newValue) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		if (!(newValue instanceof DynamicObjectCollection)) {
			  view.setEnable(true, new String[] {AUXPTY_H,UNIT_H});
			return;
		}
		DynamicObjectCollection materialList = (DynamicObjectCollection) newValue;
		if (materialList.size() > 1) {
			  model.setValue(MATERIAL_H1, null);
		      model.setValue(AUXPTY_H, null);
		      model.setValue(UNIT_H,null);// 不支持多物料过滤辅助属性
		      view.setEnable(false, new String[] {AUXPTY_H,UNIT_H});
		} else if(materialList.size() == 1){
			DynamicObject baseData = materialList.get(0).getDynamicObject("fbasedataid");
			  model.setValue(MATERIAL_H1, baseData);
			  view.setEnable(true, new String[] {UNIT_H});
			view.setEnable(baseData.getBoolean("isuseauxpty"), new String[] {AUXPTY_H});

		} else {
			  model.setValue(MATERIAL_H1, null);
			  view.setEnable(true, new String[] {UNIT_H});
			view.setEnable(false, new String[] {AUXPTY_H});
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		AuxptyFilterHelper.setAuxEntryEnable(this.getModel(),this.getView());
		// Without the caller's "param" the page keeps no filter and no cached field keys, so
		// getQFilter later returns only the nonzero-quantity condition.
		JSONObject param = (JSONObject) this.getView().getFormShowParameter().getCustomParam("param");
		if (param == null) {
			return;
		}
		dealBtn(param);
		
		// A non-blank kit result is cached so the OK click shows it instead of returning data.
		String kitResult =param.getString("kitResult");
		getPageCache().put("kitResult", kitResult);
		List<Long> warehouseIds = new ArrayList<>(16);
		// Keeps only balance rows where at least one of base, main or second quantity is nonzero.
		// getQFilter starts from the same condition.
		QFilter qFilter = new QFilter("baseqty", "<>", 0);
		qFilter.or(new QFilter("qty", "<>", 0));
		qFilter.or(new QFilter("qty2nd", "<>", 0));
		JSONObject field = param.getJSONObject("qfilterfield");
		if (field != null && field.size() > 0) {
			// Owner and keeper types come first, so initControl can skip those keys.
			qFilter = dealKeeperOwner(field, qFilter);
			Map<String, Object> resultMap = initControl(param, qFilter, warehouseIds);
			qFilter = (QFilter) resultMap.get("qFilter");
			warehouseIds = (List<Long>) resultMap.get("warehouseIds");

		}
		JSONArray allFieldKey = new JSONArray();
		// mapparam.fielddata lists the balance metadata keys the caller exposes. They are cached
		// as "allfieldkey" so getQFilter reads header values for exactly these keys.
		JSONArray fieldDatas = param.getJSONObject("mapparam").getJSONArray("fielddata");
		int size = fieldDatas.size();
		for (int i = 0; i < size; i++) {
			JSONObject fieldData = fieldDatas.getJSONObject(i);
			allFieldKey.add(fieldData.getString("metadatakey"));
		}

		this.getPageCache().put("allfieldkey", allFieldKey.toJSONString());

		// 仓库过滤放在获取过滤的最后一步
		qFilter = addWarehouseFilter(warehouseIds, qFilter);
		boolean containOrgFilter = containOrgFilter(qFilter);
		IFormView view = this.getView();
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		String formId = parentView.getEntityId();
		// Only the transfer-apply parent gets this fallback. The containOrgFilter check keeps an
		// explicit org condition from initControl from being widened.
		if (formId.equals("im_transapply") && !containOrgFilter) {
			// 调拨申请未带组织过滤时，按有权限的组织过滤
			Object[] hasPermission = NewInvOrgHelper.getHasPermission(formId, view.getFormShowParameter().getAppId());
			qFilter.and("org", "in", hasPermission);
		}
		// The expand filter is cached so queryInventory can reapply it on each requery.
		String expandQFilterStr = param.getString("expandQFilter");
		if (expandQFilterStr != null) {
			QFilter expandQFilter = QFilter.fromSerializedString(expandQFilterStr);
			qFilter.and(expandQFilter);
			this.getPageCache().put("expandQFilter", expandQFilterStr);
		}
		String pluginName = param.getJSONObject("mapparam").getJSONObject("settingparam").getString("filterpluginname");
		this.getPageCache().put("filterpluginName", pluginName);
		// The plugin name is cached first, so executePlugin runs with the same extension on every
		// later requery.
		QFilter filter2 = executePlugin(pluginName, qFilter);
		BillList billList = this.getControl("billlistap");
		billList.getFilterParameter().setQFilters(Collections.singletonList(filter2));
		// Caches the final filter so registerListener can restore it on later requests.
		putLastFilterCache(filter2);

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// New aux-entry rows get the enable state from the helper, the same call as in
		// afterCreateNewData.
		AuxptyFilterHelper.setAuxEntryEnable(this.getModel(),this.getView());
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Removing an aux row changes the aux-property filter, so the list is requeried.
		queryInventory();
	}
	
	// 执行插件
	private QFilter executePlugin(String pluginName, QFilter currentFilter) {
		
		QFilter qFilter=currentFilter;
		PluginProxy<IInvQueryExpand> pluginProxy = PluginProxy.create(new DefaultInvQueryExpand(),
				IInvQueryExpand.class, "SCMC_IM_INVQUERY_FILTERANDRETURN");
		List<QFilter> expandFilters = pluginProxy
				.callAfter(expand -> ((IInvQueryExpand) expand).getExpandFilterFromQueryView(getView()));
		if (expandFilters != null && !expandFilters.isEmpty()) {
			for (QFilter expandFilter : expandFilters) {
				if (expandFilter != null) {
					qFilter = qFilter.and(expandFilter);
				}
			}
		}
		if (StringUtils.isEmpty(pluginName)) {
			return qFilter;
		}
		try {
			@SuppressWarnings("rawtypes")
			Class pluginClass = Class.forName(pluginName);
			IQueryMaterialFilterPlugin getFilterPlugin = (IQueryMaterialFilterPlugin) pluginClass.newInstance();
			return getFilterPlugin.getExpandFilter(this.getView(), qFilter);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {

			// A class that cannot be found or instantiated becomes a business exception that names
			// the class and the required interface.
			throw new KDBizException(String
					.format(ResManager.loadKDString("插件【%1$s】不存在或者该插件没有实现接口【%2$s】,请检查元数据库存查询配置",
							"QueryMaterialInvAccPlugin_4", "scmc-im-formplugin", new Object[0]), pluginName,
							"kd.bos.ext.scmc.plugin.operation.IQueryMaterialFilterPlugin"));
		}

	}

	/**
	 * Sets the header owner and keeper types from the caller's values, defaulting to "bos_org"
	 * when the key is absent. A blank caller value is written to the header but adds no filter.
	 * Example: with only ownertype = V, the filter gains ownertype = V and keepertype_h becomes
	 * "bos_org" with no keeper condition.
	 */
	private QFilter dealKeeperOwner(JSONObject field, QFilter qFilter) {
		Set<String> keySet = field.keySet();
		String wonerTypeKey = this.dealKey("ownertype");
		if (keySet.contains("ownertype")) {
			Object ownerTypeValue = field.get("ownertype");
			this.getModel().setValue(wonerTypeKey, ownerTypeValue);
			if (StringUtils.isNotBlank(ownerTypeValue)) {
				qFilter = qFilter == null ? new QFilter("ownertype", "=", ownerTypeValue)
						: qFilter.and(new QFilter("ownertype", "=", ownerTypeValue));
			}

		} else {
			this.getModel().setValue(wonerTypeKey, "bos_org");
		}

		String keeperTypeKey = this.dealKey("keepertype");
		if (keySet.contains("keepertype")) {
			Object keeperTypeValue = field.get("keepertype");
			this.getModel().setValue(keeperTypeKey, keeperTypeValue);
			if (StringUtils.isNotBlank(keeperTypeValue)) {
				qFilter = qFilter == null ? new QFilter("keepertype", "=", keeperTypeValue)
						: qFilter.and(new QFilter("keepertype", "=", keeperTypeValue));
			}
		} else {
			this.getModel().setValue(keeperTypeKey, "bos_org");
		}
		return qFilter;

	}

	/**
	 * Shows and presets a header field for each caller field, adding an equality condition for
	 * each non-blank value. Fields without a header control are skipped. Org is always preset,
	 * disabled and filtered. Other fields are preset only when the parent's current entry rows are
	 * known and number at most one. The filter and the possibly replaced warehouse list are both
	 * returned, because both are reassigned here.
	 */
	private Map<String, Object> initControl(JSONObject param, QFilter qFilter, List<Long> warehouseIds) {
		JSONObject field = param.getJSONObject("qfilterfield");
		Set<Map.Entry<String, Object>> fieldEntries = field.entrySet();
		IFormView view = this.getView();
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		int[] currRows = BillViewHelper.getCurrentRowIndexs(parentView, "billentry");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Map.Entry<String, Object> fieldMap : fieldEntries) {
			String key = fieldMap.getKey();
			String headKey = this.dealKey(key);
			this.getView().setVisible(Boolean.TRUE, new String[] { headKey });
			if (this.getControl(headKey) == null) {
				continue;
			}
			if("auxpty".equals(key)) {
				Object auxptyId = fieldMap.getValue();
				if (null != auxptyId) {
					// A non-null aux property id filters the list and fills the aux entry,
					// skipping the generic handling below. A null id falls through to it.
					qFilter = qFilter.and(new QFilter(key, "=", auxptyId));
					AuxptyFilterHelper.bindAuxptyEntryById(auxptyId,this.getModel(),this.getView());
					continue;
				}
			}
			

			if (key.equals("ownertype") || key.equals("keepertype")) {
				continue;
			}

			Object value = null;
			// Dates arrive as "yyyy-MM-dd HH:mm:ss" strings. A parse failure is logged and leaves
			// the value null, so no date condition or preset is made.
			if (key.equals("expirydate") || key.equals("producedate")) {
				try {
					Object fieldValue = fieldMap.getValue();
					if (fieldValue != null) {
						value = dateFormat.parse((String) fieldValue);
					}
				} catch (ParseException ex) {
					logger.warn("库存查询日期转换异常：" + fieldMap.getValue());
				}
			} else {
				value = fieldMap.getValue();
			}
			// When the caller sets "isDraw", the material field is locked to the caller's value.
			if ("material".equals(key)&&param.getBoolean("isDraw")) {
				this.getView().setEnable(Boolean.FALSE, new String[] { headKey });
			}
			if ("org".equals(key)) {
				this.getView().setEnable(Boolean.FALSE, new String[] { headKey });
				this.getModel().setValue(headKey, value);
				if (null != value) {
					qFilter = qFilter == null ? new QFilter(key, "=", value)
							: qFilter.and(new QFilter(key, "=", value));
				}
			} else if (null != currRows && currRows.length <= 1) {
				if (WAREHOUSE_H.equals(headKey)) {
					warehouseIds = getWarehouseIds();
					// When isolation returns a warehouse list and the caller's warehouse is not in
					// it, the header is cleared and no warehouse condition is added;
					// addWarehouseFilter later restricts to the list. With isolation off the list
					// is null and the value is used as given.
					if (warehouseIds != null && !warehouseIds.contains(value)) {
						this.getModel().setValue(headKey, null);
					} else if (StringUtils.isNotBlank(value)) {
						this.getModel().setValue(headKey, value);
						qFilter = qFilter == null ? new QFilter(key, "=", value)
								: qFilter.and(new QFilter(key, "=", value));
					}

				} else if (StringUtils.isNotBlank(value)) {
					if("material_h".equals(headKey)) {
						 // "material_h" is multi-select, so the single id is wrapped in an array
						 // and also mirrored into MATERIAL_H1.
						 Object[] materials= new Object[]{value};
						 this.getModel().setValue(headKey,materials );
						 this.getModel().setValue(MATERIAL_H1, materials[0]);
					}else {
						 this.getModel().setValue(headKey, value);
					}                
                 
					qFilter = qFilter == null ? new QFilter(key, "=", value) : qFilter.and(new QFilter(key, "=", value));
				}

			}

		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("qFilter", qFilter);
		resultMap.put("warehouseIds", warehouseIds);
		return resultMap;
	}

	/**
	 * Searches the nested conditions joined onto the filter for property "org"; transfer-apply
	 * parents use the result in afterCreateNewData.
	 */
	private boolean containOrgFilter(QFilter qFilter) {
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		for (QFilter.QFilterNest qFilterNest : nests) {
			String property = qFilterNest.getFilter().getProperty();
			if (property.equals("org")) {
				return true;
			}
		}
		return false;

	}

	/**
	 * ANDs "warehouse in ids" unless an earlier condition already filters on warehouse. Example:
	 * ids [1,2] with an existing warehouse = 1 leaves the filter unchanged. A null or empty list
	 * adds nothing.
	 */
	private QFilter addWarehouseFilter(List<Long> warehouseIds, QFilter qFilter) {
		if (warehouseIds == null || warehouseIds.isEmpty()) {
			return qFilter;
		}
		if (null == qFilter) {
			qFilter = new QFilter("warehouse", "in", warehouseIds);
			return qFilter;
		}
		boolean hasWarehouseFilter = false;
		List<QFilter.QFilterNest> nests = qFilter.getNests(false);
		for (QFilter.QFilterNest nest : nests) {
			String property = nest.getFilter().getProperty();
			if ("warehouse".equals(property)) {
				hasWarehouseFilter = true;
				break;
			}
		}
		if (!hasWarehouseFilter) {
			qFilter = qFilter.and("warehouse", "in", warehouseIds);
		}
		return qFilter;
	}

	// 获取有权限的仓库

	private List<Long> getWarehouseIds() {

		Object org = this.getModel().getValue("org_h");
		if (org == null) {
			return null;
		}
		Long orgId = ((DynamicObject) org).getLong("id");

			AppParam appParam = new AppParam(IMAPP_ID, "05", orgId, 0L);
			Object warehouseIsolate = SystemParamServiceHelper.loadAppParameterFromCache(appParam,
					"fwarehouseisolate");
			// Only a Boolean true parameter value turns isolation on; a missing or non-Boolean
			// value counts as off.
			if (warehouseIsolate instanceof Boolean && (Boolean) warehouseIsolate) {
				// 获取控制仓库范围的仓库
				List<DynamicObject> warehouses = WareHouseIsolateHelper
						.getWarehouseByUserIdAndOrgId(UserServiceHelper.getCurrentUserId(), Collections.singletonList(orgId), null);
				if (warehouses.isEmpty()) {
					return null;
				}
				List<Long> warehouseIds = new ArrayList<>(warehouses.size());
				for (DynamicObject warehouseObj : warehouses) {
					warehouseIds.add(Long.parseLong(warehouseObj.getPkValue().toString()));
				}
				return warehouseIds;
			}
		return null;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The parent status check runs after afterCreateNewData's dealBtn, so its catch branch can
		// make OK visible again.
		checkParentModelStatus();
		setAuxptyEnable();
	}

	private void setAuxptyEnable() {
		IFormView view=this.getView();
		Object value=view.getModel().getValue(MATERIAL_H1);
		if(value instanceof DynamicObject) {
			DynamicObject material=(DynamicObject)value;
			// The aux field follows the single material's "isuseauxpty" flag and is disabled when
			// MATERIAL_H1 holds no material.
			view.setEnable(material.getBoolean("isuseauxpty"), new String[] {AUXPTY_H});
		}else {
			view.setEnable(false, new String[] {AUXPTY_H});
		}
		
	}

	@Override
	public void click(EventObject e) {
		Control c = (Control) e.getSource();
		String key = c.getKey();
		if (StringUtils.isNotBlank(key)) {
			if (BTN_OK.equals(key)) {
				// A cached kit result blocks the return and is shown as a tip instead.
				String kitResult=getPageCache().get("kitResult");
				if(StringUtils.isNotBlank(kitResult)) {
					this.getView().showTipNotification(kitResult);
					return;
				}
				
				returnData();
			}else if(AUXDETAILBASEBD.equals(key)){
				  EntryGrid entryGrid = (EntryGrid) this.getView().getControl(AUXENTRY);
				  int[] selectRows= entryGrid.getSelectRows();
				  // Requires at least one selected aux row. The index is cached because
				  // closedCallBack needs it after the aux base popup closes and this event's state
				  // is gone.
				  this.getPageCache().put("clickIndex", String.valueOf(selectRows[0]));
				  AuxptyFilterHelper.showAuxBaseForm(key, selectRows[0], this.getView(),this.getModel(),this);
			}

		}

	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId=closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		switch (actionId) {
		// Writes the popup's returned value into the aux row recorded at click time.
		case AUXDETAILBASEBD:
			String clickIndex=this.getPageCache().get("clickIndex");
			AuxptyFilterHelper.handleClosedCallBack(returnDataObj,this.getModel(),clickIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the selected balance ids to the parent and closes the page. Selected keys are
	 * re-queried against the balance table, so only ids still present are returned; if none
	 * remain, a tip asks for a refresh.
	 */
	private void returnData() {

		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows != null && selectedRows.size() > MAX_SIZE) {
			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("选择的数据的行数，超过最大行数（%1$s）限制，请重新选择数据。",
											"QueryMaterialInvAccPlugin_1", "bos-ext-scmc", new Object[0]),
									MAX_SIZE));
			return;
		}
		if (selectedRows != null && selectedRows.size() > 0) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", primaryKeyValues);
			DynamicObjectCollection invAccColl = QueryServiceHelper.query(InvAccConst.getBalTb(), "id",
					filter.toArray());
			List<Long> invAccIds = null;
			if (invAccColl != null && !invAccColl.isEmpty()) {
				invAccIds = invAccColl.stream().map(invAcc -> invAcc.getLong("id")).collect(Collectors.toList());
			}

			if (invAccIds == null || invAccIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("选中的数据有误，请刷新再试。",
						"QueryMaterialInvAccPlugin_0", "scmc-im-formplugin", new Object[0]));
				return;
			}
			JSONObject returnData = new JSONObject();
			JSONObject param = (JSONObject) this.getView().getFormShowParameter().getCustomParam("param");
			Map<String,Object> mapParam = (Map<String,Object>)param.get("mapparam");
			// The caller's mapparam is sent back with "isDraw" added.
			mapParam.put("isDraw", param.getBoolean("isDraw"));
			returnData.put("mapparam", mapParam);
			Map<String,Object> settingParam = (Map<String,Object>)mapParam.get("settingparam");
			String returnType = (String) settingParam.get("returntype");
			// Return type "null" sends null, "single" sends only the first found id, and "multi"
			// sends all. Any other type sends mapparam without data. Example: three rows selected
			// with "single" sends [first id].
			if ("null".equals(returnType)) {
				returnData = null;
			} else if ("single".equals(returnType)) {
				returnData.put("data", (new Long[] { invAccIds.get(0) }));
			} else if ("multi".equals(returnType)) {
				returnData.put("data", (invAccIds.toArray(new Long[0])));
			}
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"QueryMaterialInvAccPlugin_1", "scmc-im-formplugin", new Object[0]));
		}
	}

	/**
	 * Rebuilds the list filter in a fixed order: header values, the cached expand filter, the
	 * extension and plugin stages, the isolation warehouse list when no warehouse is chosen, then
	 * aux-property filters. The result is cached before the list is refreshed with its selection
	 * cleared.
	 */
	private void queryInventory() {

		QFilter qFilter = getQFilter();

		String expandQFilterStr = (String) this.getPageCache().get("expandQFilter");
		if (expandQFilterStr != null) {
			QFilter expandQFilter = QFilter.fromSerializedString(expandQFilterStr);
			qFilter.and(expandQFilter);
		}
		String pluginName = (String) this.getPageCache().get("filterpluginName");

		QFilter filter = executePlugin(pluginName, qFilter);
		BillList billList = this.getControl("billlistap");
		if(this.getModel().getValue(WAREHOUSE_H)==null) {           
        	List<Long> warehouseIds = getWarehouseIds();
    		if(warehouseIds!=null) {
    			filter = filter.and("warehouse", "in", warehouseIds);
    		} 
       }
		List<QFilter> auxptyFilterList = AuxptyFilterHelper.getAuxptyFilter(null, this.getModel());
		// A null aux filter list means no balance can match, so a filter that is always false ('1'
		// != '1') leaves the list empty.
		if(null==auxptyFilterList) {
			filter = new QFilter("'1'", "!=", "1");
		}else if(!auxptyFilterList.isEmpty()) {
			for (QFilter auxptyFilter : auxptyFilterList) {
				filter = filter.and(auxptyFilter);
			}
		}
		
		billList.getFilterParameter().setQFilters(Collections.singletonList(filter));
		putLastFilterCache(filter);
		billList.clearSelection();
		billList.refresh();

	}

	/**
	 * Builds equality or "in" conditions from the current header values for the cached field keys.
	 * Conditions use the balance field name, not the header key. Example: material_h holding ids
	 * 10 and 11 gives material in [10,11]; one material gives material = 10.
	 */
	private QFilter getQFilter() {

		IDataModel model = this.getModel();
		JSONArray fieldKey = JSONArray.parseArray((String) this.getPageCache().get("allfieldkey"));
		QFilter qFilter = new QFilter("baseqty", "<>", 0);
		qFilter.or(new QFilter("qty", "<>", 0));
		qFilter.or(new QFilter("qty2nd", "<>", 0));

		if (fieldKey == null) {
			return qFilter;
		}

		int count = fieldKey.size();
		for (int i = 0; i < count; i++) {
			String key = fieldKey.getString(i);
			String headKey = this.dealKey(key);
			if(QTYLIST.contains(headKey)) {
				continue;
			}
			IDataEntityProperty property = model.getProperty(headKey);
			if (property == null) {
				continue;
			}
			Object value = model.getValue(headKey);
			List<Object> valueList =new ArrayList<>(16);
			if (value instanceof DynamicObject) {
				// 物料、组织、仓库、仓位、批号、货主、保管者
				Object id = ((DynamicObject) value).get("id");
				// An empty base-data reference carries id 0L and is skipped rather than filtered.
				if (id instanceof Long && id.equals(0L)) {
					continue;
				}
				valueList.add(id);
			} else if (value instanceof DynamicObjectCollection) {
				// 物料多选
				valueList=getMaterialIdList(value);
				if(valueList.isEmpty()) {
					continue;
				}
			} else {
				valueList.add(value);
			}

			// Blank scalar values and empty id lists add no condition.
			if (StringUtils.isNotBlank(value)&&!valueList.isEmpty()) {
				// 多值时按 in 过滤
				boolean isList = valueList.size() > 1;
				if (null == qFilter) {
					qFilter = new QFilter(key, isList ? "in" : "=", isList ? valueList : valueList.get(0));  // NOSONAR
				} else {
					qFilter = qFilter.and(key, isList ? "in" : "=", isList ? valueList : valueList.get(0)); // NOSONAR
				}

			}
		}

		return qFilter;
	}

	/**
	 * Collects the ids of the chosen materials from the multi-select rows, skipping rows without
	 * base data and ids equal to 0.
	 */
	private List<Object> getMaterialIdList(Object value) {
		DynamicObjectCollection materialList = (DynamicObjectCollection) value;
		List<Object> materialIdList = new ArrayList<>(materialList.size());
		for (DynamicObject material : materialList) {
			DynamicObject baseData = material.getDynamicObject("fbasedataid");
			if (baseData == null) {
				continue;
			}
			Object materialId = baseData.get("id");
			if (materialId instanceof Long && !materialId.equals(0L)) {
				materialIdList.add(materialId);
			}
		}
		return materialIdList;
	}

	/**
	 * "material" becomes "material_h".
	 */
	private String dealKey(String key) {
		return key + "_h";
	}

	/**
	 * Inverse of dealKey: "warehouse_h" becomes "warehouse". A key without "_h" makes indexOf
	 * return -1 and substring throw.
	 */
	private String subDealKey(String key) {
		return key.substring(0, key.indexOf("_h"));
	}

	/**
	 * The location F7 needs a chosen warehouse. Without one the user gets a tip and the F7 is
	 * cancelled; otherwise WarehouseHelper builds the location filter from the warehouse.
	 */
	protected void setLocationFilter(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		DynamicObject warehouse = (DynamicObject) bill.getValue(WAREHOUSE_H);
		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择仓库信息。",
					"QueryMaterialInvAccPlugin_4", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * Limits the warehouse F7 to warehouses of the header org, or of all permitted started orgs
	 * when no org is chosen. Orgs are split by isolation: for isolated orgs only the user's
	 * assigned warehouses are allowed, for others all warehouses are. Example: isolated org A and
	 * open org B give all of B's warehouses plus the user's warehouses in A, with duplicates
	 * removed through the set.
	 */
	protected void setWarehouseFilter(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_H);
		List<Object> orgIds = new ArrayList<>();
		if (org == null) {
			String pkSet = (String) this.getView().getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");
			orgIds = pkSet != null && !pkSet.isEmpty() ? (List<Object>) SerializationUtils.fromJsonString(pkSet, List.class)
					: orgIds;
		} else {

			orgIds.add(org.getPkValue());
		}
		List<Long> isolateOrgList = new ArrayList<>(orgIds.size());
		List<Long> notIsolateOrgList = new ArrayList<>(orgIds.size());
		List<Long> LongOrgIds =getLongOrgIds(orgIds);
		WareHouseIsolateHelper.buildIsolateList(LongOrgIds, isolateOrgList, notIsolateOrgList);
		List<Long> wareHouseIds = new ArrayList<>(16);
		if (!isolateOrgList.isEmpty() && notIsolateOrgList.isEmpty()) {
			// 控制仓库
			List<DynamicObject> warehouses = WareHouseIsolateHelper
					.getWarehouseByUserIdAndOrgId(UserServiceHelper.getCurrentUserId(), isolateOrgList, null);
			for (DynamicObject warehouse : warehouses) {
				wareHouseIds.add(warehouse.getLong("id"));
			}

		} else if (!isolateOrgList.isEmpty()) {
			// 全部仓库+控制仓库
			List<Long> AllWarehouse = WarehouseHelper.getAllWarehouse(new ArrayList<>(notIsolateOrgList));
			Set<Long> warehouseIdSet = new HashSet<>(AllWarehouse);
			List<DynamicObject> warehouses = WareHouseIsolateHelper
					.getWarehouseByUserIdAndOrgId(UserServiceHelper.getCurrentUserId(), isolateOrgList, null);
			for (DynamicObject warehouse : warehouses) {
				warehouseIdSet.add(warehouse.getLong("id"));
			}
			wareHouseIds.addAll(warehouseIdSet);

		} else if (!notIsolateOrgList.isEmpty()) {
			// 全部仓库
			wareHouseIds = WarehouseHelper.getAllWarehouse(new ArrayList<>(notIsolateOrgList));
		} else {
			// Reached when neither list received an org, for example when the org id list is
			// empty.
			wareHouseIds = WarehouseHelper.getAllWarehouse(orgIds);
		}
		List<QFilter> filterList = new ArrayList<>(1);
		filterList.add(new QFilter("id", "in", wareHouseIds));
		showParameter.getListFilterParameter().setQFilters(filterList);

	}

	/**
	 * Ids deserialized from JSON may be Integer; they are widened to Long so the isolation helpers
	 * receive a uniform list.
	 */
	private List<Long> getLongOrgIds(List<Object> orgIds) {
		List<Long> LongOrgIds=new ArrayList<>(orgIds.size());
		if(orgIds.isEmpty()) {
			return LongOrgIds;
		}
		for (Object orgId : orgIds) {
			if(orgId instanceof Integer) {
				LongOrgIds.add(Long.parseLong(orgId.toString()));
			}else {
				LongOrgIds.add((Long)orgId);
			}
			
		}
		return LongOrgIds;
	}

	private void setKeeperFilter(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		String keeperType = (String) bill.getValue(KEEPERTYPE_H);
		// When the keeper type is "bos_org", the keeper F7 gets the org function id "05" as a
		// custom param.
		if ("bos_org".equals(keeperType)) {
			showParameter.setCustomParam("orgFuncId", "05");
		}

	}

	private void setOwnerFilter(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		String ownerType = (String) bill.getValue(OWNERTYPE_H);
		// When the owner type is "bos_org", the owner F7 gets the org function id "10", unlike the
		// keeper's "05".
		if ("bos_org".equals(ownerType)) {
			showParameter.setCustomParam("orgFuncId", "10");
		}

	}

	/**
	 * Installs two list hooks. A filter listener adds the aux-property conditions to every list
	 * query, using the same always-false rule as queryInventory when the helper returns null. A
	 * data provider overlays quantities on each fetched page.
	 */
	private void addExecutionListDataProvider() {

		BillList list = (BillList) this.getView().getControl("billlistap");
		if (list == null) {
			return;
		}
		list.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				List<QFilter> auxptyFilterList = AuxptyFilterHelper.getAuxptyFilter(null, QueryMaterialInvAccPlugin.this.getModel());
				if(null==auxptyFilterList) {
					setFilterEvent.getQFilters().add(new QFilter("'1'", "!=", "1"));
				}else if(!auxptyFilterList.isEmpty()) {
					
					for (QFilter auxptyFilter : auxptyFilterList) {
						setFilterEvent.getQFilters().add(auxptyFilter);
					}
				}
				
			}
		});
		list.addCreateListDataProviderListener(new CreateListDataProviderListener() {

			@Override
			public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
				e.setListDataProvider(new ListDataProvider() {
					@Override
					public DynamicObjectCollection getData(int start, int limit) {
						// After the default page fetch, ReserveHelper is queried with the same
						// filters, and each result row whose id is on the page overwrites that
						// row's available and reserved quantities. Result rows for ids not on this
						// page are ignored.
						DynamicObjectCollection cols = super.getData(start, limit);
						List<QFilter> qFilters = this.getQFilters();
						DataSet invaccAvbbaseqty = ReserveHelper.getInvaccAvbbaseqty(qFilters.toArray(new QFilter[0]));
						DataEntityPropertyCollection properties = cols != null && !cols.isEmpty()
								? cols.getDynamicObjectType().getProperties()
								: null;
						while (invaccAvbbaseqty.hasNext()) {
							Row row = invaccAvbbaseqty.next();
							for (DynamicObject co : cols) {
								if (co.get("id").equals(row.get("id"))) {

									setListField(properties, co, FILED_AVBQTY, row.get("avbbqty"));
									setListField(properties, co, FILED_AVBBASEQTY, row.get("avbbaseqty"));
									setListField(properties, co, FILED_AVBQTY2ND, row.get("avbbtndqty"));
									setListField(properties, co, FILED_LOCKQTY, row.get("reserveqty"));
									setListField(properties, co, FILED_LOCKBASEQTY, row.get("reservebaseqty"));
									setListField(properties, co, FILED_LOCKQTY2ND, row.get("reserveunit2ndqty"));
									break;

								}
							}
						}

						// Runs after the ReserveHelper overlay so supply-plan reserves are added
						// on top of it.
						mergeReverseSp(cols);
						return cols;
					}
				});
			}
		});
	}

	/**
	 * Writes only when the list's row type has that property, so lists without one of the quantity
	 * columns skip it.
	 */
	protected void setListField(DataEntityPropertyCollection properties, DynamicObject co, String listQty,
			Object value) {
		if (properties.containsKey(listQty)) {
			co.set(listQty, value);
		}
	}

	/**
	 * Hides OK when the return type is blank or "null", when the parent's current entry rows are
	 * unknown or more than one, or when the parent status is null, "B" or "C". If the settings
	 * cannot be parsed, an error is shown and OK is hidden.
	 */
	private void dealBtn(JSONObject param) {
	    JSONObject mapparam = param.getJSONObject("mapparam");
        if(null == mapparam) {
            return ;
        }
        JSONObject settingParm = mapparam.getJSONObject("settingparam");
        if(null == settingParm) {
			return;
		}

		IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        DynamicObject parentEntity = (DynamicObject) parentView.getModel().getDataEntity();
        String status = parentEntity.getString("billstatus");
		int[] currRows = BillViewHelper.getCurrentRowIndexs(parentView, "billentry");
		try {
            Map<String, String> setting = (Map<String, String>) JSONUtils.cast(settingParm.toJSONString(), Map.class);
            String returntype = (String) setting.get("returntype");
            boolean typeIsNull = StringUtils.isBlank(returntype) || "null".equals(returntype);
            boolean isOneRow = null == currRows || currRows.length > 1;
			boolean isSubmitOrAudit = null == status || "C".equals(status)
					|| "B".equals(status);
            if (typeIsNull || isOneRow || isSubmitOrAudit) {
                view.setVisible(Boolean.FALSE, new String[] { BTN_OK });
            }
        } catch (IOException e) {
			this.getView().showErrorNotification(IMStringUtils.append(
					ResManager.loadKDString("解析参数时异常：", "QueryMaterialInvAccPlugin_3", "scmc-im-formplugin", new Object[0]),
					e.getMessage()));
            view.setVisible(Boolean.FALSE, new String[] { BTN_OK });
            logger.error(e);
        }
	}

	/**
	 * Hides OK when the parent's billstatus is "D". Any exception while reading the parent status
	 * makes OK visible.
	 */
	private void checkParentModelStatus() {
		try {
			// 父单据状态为 D 时隐藏确定按钮
			IFormView view = this.getView();
	        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			IDataModel parentModel = parentView.getModel();
			String status = (String) parentModel.getValue("billstatus");
			if ("D".equals(status)) {
				this.getView().setVisible(false, new String[] { "btnok" });
			}
		} catch (Exception ex) {
			this.getView().setVisible(true, new String[] { "btnok" });
		}

	}

	/**
	 * A null filter is cached as an empty string, which registerListener treats as nothing to
	 * restore.
	 */
	private void putLastFilterCache(QFilter filter) {
		if (filter != null) {
			this.getPageCache().put("lastQFilter", filter.toSerializedString());
		} else {
			this.getPageCache().put("lastQFilter", "");
		}
	}

	/**
	 * Only when the supply-chain parameter is on, reserves from msmod_reserve_bal_sp are added to
	 * the page. Their invid holds the balance row id. Sums are taken per invid, added to each
	 * row's lock quantities, and available quantities are then recomputed. Example: qty 100 and
	 * lockqty 20 after the ReserveHelper overlay, plus reserve rows summing to 15, give lockqty 35
	 * and avbqty 65.
	 */
	private void mergeReverseSp(DynamicObjectCollection cols) {
		if (cols == null || cols.isEmpty() || !SupplyChainParameterHelper.getScmParam()) {
			return;
		}
		List<Long> invIdList = cols.stream().map(invAcc -> invAcc.getLong("id")).collect(Collectors.toList());
		QFilter spFilter = new QFilter(FILED_INVID, "in", invIdList);
		// 预留表中 invid 对应余额表的 id
		DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("QueryMaterialInvAccPlugin.mergeReverseSp", "msmod_reserve_bal_sp",
				"invid,baseqty as lockbaseqty,qty as lockqty,qty2nd as lockqty2nd",
				spFilter.toArray(), null);
		if (!spReserveDataSet.hasNext()) {
			return;
		}

		spReserveDataSet = spReserveDataSet.groupBy(new String[] { FILED_INVID }).sum(FILED_LOCKBASEQTY)
				.sum(FILED_LOCKQTY).sum(FILED_LOCKQTY2ND).finish();
		DataEntityPropertyCollection properties = cols.getDynamicObjectType().getProperties();
		while (spReserveDataSet.hasNext()) {
			Row row = spReserveDataSet.next();
			for (DynamicObject invAcc : cols) {
				if (row.getLong(FILED_INVID).equals(invAcc.getLong("id"))) {
					setMergeQty(properties, invAcc, row, FILED_LOCKQTY);
					setMergeQty(properties, invAcc, row, FILED_LOCKBASEQTY);
					setMergeQty(properties, invAcc, row, FILED_LOCKQTY2ND);
					setAvbMergeQty(properties, invAcc);
					break;
				}
			}
		}

	}

	/**
	 * Adds the grouped reserve sum to the row's value, treating a null on either side as zero.
	 */
	protected void setMergeQty(DataEntityPropertyCollection properties, DynamicObject co, Row row, String qtyFiled) {
		if (properties.containsKey(qtyFiled)) {
			BigDecimal lockQty = co.getBigDecimal(qtyFiled) != null ? co.getBigDecimal(qtyFiled) : BigDecimal.ZERO;
			BigDecimal lockQtySp = row.getBigDecimal(qtyFiled) != null ? row.getBigDecimal(qtyFiled) : BigDecimal.ZERO;
			co.set(qtyFiled, lockQty.add(lockQtySp));
		}
	}

	/**
	 * Recomputes each available quantity as stock minus the merged lock for the main, base and
	 * second units. This replaces the values set by the ReserveHelper overlay. Each field is
	 * skipped if the list lacks it.
	 */
	protected void setAvbMergeQty(DataEntityPropertyCollection properties, DynamicObject co) {
		if (properties.containsKey(FILED_AVBQTY)) {
			BigDecimal qty = co.getBigDecimal("qty") != null
					? co.getBigDecimal("qty")
					: BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal(FILED_LOCKQTY) != null ? co.getBigDecimal(FILED_LOCKQTY)
					: BigDecimal.ZERO;
			co.set(FILED_AVBQTY, qty.subtract(lockQty));
		}

		if (properties.containsKey(FILED_AVBBASEQTY)) {
			BigDecimal qty = co.getBigDecimal("baseqty") != null
					? co.getBigDecimal("baseqty")
					: BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal(FILED_LOCKBASEQTY) != null ? co.getBigDecimal(FILED_LOCKBASEQTY)
					: BigDecimal.ZERO;
			co.set(FILED_AVBBASEQTY, qty.subtract(lockQty));
		}

		if (properties.containsKey(FILED_AVBQTY2ND)) {
			BigDecimal qty = co.getBigDecimal("qty2nd") != null
					? co.getBigDecimal("qty2nd")
					: BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal(FILED_LOCKQTY2ND) != null ? co.getBigDecimal(FILED_LOCKQTY2ND)
					: BigDecimal.ZERO;

			co.set(FILED_AVBQTY2ND, qty.subtract(lockQty));

		}
	}
}
