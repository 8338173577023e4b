/*
 * Drives the filter panel and drill-downs of an inventory summary report form. The panel has three
 * organization scopes chosen by the radio field: A uses multiorghead, B uses the
 * owner-organization field with an owner type, and C uses the keeper-organization field with a
 * keeper type. Each scope switch shows one organization field and marks one field mandatory, and
 * verifyQuery enforces the same choice. Saved schemes are loaded through afterSetModelValue, which
 * strips organizations the user may not see, using a permission map cached in the page cache.
 * Clicks on report cells open base data, the lot master, serial-number pages or a receipt/issue
 * detail report that is prefilled from the clicked row. Two dialogs hand results back through
 * closedCallBack, keyed by the field key given when they were opened; the aux-detail dialog also
 * needs the row index that click stores under "clickIndex".
 */
package kd.scmc.im.report.invacc;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.report.common.AnalyseReportConst;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.helper.KeeperTypeViewHelper;
import kd.scmc.im.report.helper.OwnerTypeViewHelper;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 库存汇总表插件。
 */
public class InvAccRptPlugin extends AbstractReportFormPlugin
		implements HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * 有库存组织权限且启用库存组织
	 */
	protected static final String HAS_PERMISSION_AND_STARTED_INV_ORG = "HasPermissionAndStartedInvOrg";
	/**
	 * ischange
	 */
	protected static final String ORGF7 = "ischange";
	/** 所属组织主界面条件 */
	public static final String MULTIORGHEADBYOWNER = "multiorgheadbyowner";
	/** 保管组织主界面条件 */
	public static final String MULTIORGHEADBYKEEPER = "multiorgheadbykeeper";
	/** 单选框字段 */
	public static final String RADIOGROUPFIELD = "radiogroupfield";
	/** 按组织 */
	public static final String RADIOGROUPFIELD_A = "A";
	/** 按货主 */
	public static final String RADIOGROUPFIELD_B = "B";
	/** 按保管者 */
	public static final String RADIOGROUPFIELD_C = "C";
	/**
	 * 提示信息多行文本框标识
	 */
	public static final String IM_MULTITEXT = "im_multitext";
	/**批号主档基础资料*/
	public static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L;
	
	/**
	 * 列排序字段列表
	 */
	protected static List<String> headSortFieldList = Arrays.asList(new String[] {
			"material","materialnames","materialmodelnum","group","warehouse","location","invstatus","invtype",
			"unit","qty","reserveqty","avbbqty","baseunit","baseqty","reservoeqty","avbbaseqty","unit2nd","qty2nd","reserveunit2ndqty","avbbtndqty",
			"lotnum","project","producedate","expirydate", "org","ownertype","owner","keepertype","keeper","materialtype"});

	/**
	 * Holds the runtime class name, so a subclass sees its own name here rather than this class's.
	 */
	protected final String algo = getClass().getName();
	
	/**
	 * 获取当前用户的组织权限信息
	 */
	private Map<String, Object> getHasPermOrgIds() {
		// The permission map is stored in the page cache as a Base64 string under "hasPermOrgIds",
		// so the permission service is called once per page. Each later call deserializes a new
		// map from that string.
		String userHasPermOrgs = (String) getPageCache().get("hasPermOrgIds");
		if (userHasPermOrgs == null) {
			long userId = UserServiceHelper.getCurrentUserId();
			HasPermOrgResult permOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId);
			Map<String, Object> hasPermOrgMap = new HashMap<>(16);
			// 若permOrgResult为null则表示用户有所有组织的权限。
			if (permOrgResult == null) {
				hasPermOrgMap.put("hasAllPermOrgs", true);
			} else {
				// The "hasPermOrgs" list is only stored when the service returns a result. When it
				// returns null, the map holds only hasAllPermOrgs=true, and readers must not need
				// the list.
				hasPermOrgMap.put("hasAllPermOrgs", permOrgResult.hasAllOrgPerm());
				hasPermOrgMap.put("hasPermOrgs", permOrgResult.getHasPermOrgs());
			}
			// The page cache holds strings, so the map is serialized before it is stored and
			// deserialized on every return.
			userHasPermOrgs = SerializationUtils.serializeToBase64(hasPermOrgMap);
			getPageCache().put("hasPermOrgIds", userHasPermOrgs);
		}
		return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(userHasPermOrgs);
	}
	
	/*
	 * 注册事件处理程序
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hyperlink clicks on the report grid "reportlistap" are routed to hyperLinkClick.
		ReportList reportlist = this.getView().getControl("reportlistap");
		reportlist.addHyperClickListener(this);
		addItemClickListeners(new String[] { "toolbarap" });
		// Plain clicks on these two text fields go to click(), which opens the multi-line lot
		// dialog or the aux-detail picker.
		addClickListeners(new String[] {"lotnumberfrom","auxdetailbasebd"});
		// Every field listed here has its F7 selection pass through beforeF7Select, which narrows
		// the choices by the organization field of the current scope.
		FormUtils.addF7Listener(this,
				new String[] { "multiorghead", "accountownerfrom", "supplierownerfrom", "customerownerfrom", "ownerto",
						"accountkeeperfrom", "supplierkeeperfrom", "customerkeeperfrom", "keeperto",
						"materialgroupstandard", "materialgroupfrom", "materialgroupto", "materialnumberfrom",
						"materialnumberto", "warehousefrom", "warehouseto", "locationfrom", "locationto",
						"projectfrom", "projectto", "invstatushead", "ivntypehead", "multiorgheadbyowner","auxproperty","auxdetailbd",
						"configuredcodeto", "tracknumberto"});
		super.registerListener(e);
		// The "checksnmainfile" toolbar item is registered separately. Its operation result
		// arrives in afterDoOperation under the same key.
		addItemClickListeners(new String[] { "checksnmainfile" });
	}
	
	/**
	 * 序列号主档界面标识
	 */
	public static final String CHECKSNMAINFILE = "checksnmainfile";
	/**
	 * 补录序列号界面标识
	 */
	public static final String SUPPLEMENTSN = "supplement";
	
	/**
	 * 存货核算序列号主档
	 */
	public static final String PAGE_INVACCSNMAINFILE = "sbs_invaccsnmainfile";
	/**
	 * 补录库存序列号
	 */
	public static final String PAGE_SNSUPPLEMENT = "sbs_snsupplement";
	/**
	 * 库存汇总表ID
	 */
	public static final String INVACCID = "invaccid";


	/**
	 * Only the CHECKSNMAINFILE and SUPPLEMENTSN operate keys open a page. Each maps to one target
	 * form, and every other key is ignored after super has run.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()) {
		case CHECKSNMAINFILE:
			openSnInterface(PAGE_INVACCSNMAINFILE);
			break;
		case SUPPLEMENTSN:
			openSnInterface(PAGE_SNSUPPLEMENT);
		default:
			break;
		}
	}
	
	/**
	 * Works on the first selected report row only; with no selection it shows a tip and returns. A
	 * row without material is rejected as an invalid row. Missing aux property, unit, warehouse or
	 * location become 0L, so the target page always receives numeric ids. The org pk is read
	 * without a null check, so a row needs an org.
	 */
	public void openSnInterface(final String baseDataName) {
		ReportList reportList = this.getView().getControl("reportlistap");
		int[] selectedRows = reportList.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择数据后进行操作。", "InvAccRptPlugin_5", "scmc-im-report", new Object[0]));
			return;
		}
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(selectedRows[0]);
		Long id =rowData.getLong("id");
		DynamicObject material = rowData.getDynamicObject("material");
		if(material == null) {
			getView().showTipNotification(ResManager.loadKDString("无效行", "InvAccRptPlugin_8", "scmc-im-report", new Object[0]));
			return;
		}
		Long invorg = (Long) rowData.getDynamicObject("org").getPkValue();
		long materialId = (long)material.getPkValue();
		DynamicObject auxproperty = rowData.getDynamicObject("auxpty");
		long auxpty = auxproperty==null?0L:(long)auxproperty.getPkValue();
		DynamicObject unit = rowData.getDynamicObject("unit");
		long unitId = unit==null?0L:(long)unit.getPkValue();
		DynamicObject warehouse = rowData.getDynamicObject("warehouse");
		long warehouseId = warehouse == null ? 0L : (long) warehouse.getPkValue();
		DynamicObject location = rowData.getDynamicObject("location");
		long locationId = location == null ? 0L : (long) location.getPkValue();
		String lotnum = rowData.getString("lotnum");
		// The base quantity is passed as a long read from "baseqty".
		long qty = rowData.getLong("baseqty");
		final Map<String, Object> customParams = new HashMap<>();
		customParams.put("formId", baseDataName);
		customParams.put("billtype", baseDataName);
		customParams.put(INVACCID, id);
		customParams.put("material", materialId);
		customParams.put("auxpty", auxpty);
		customParams.put("unitid", unitId);
		customParams.put("warehouseid", warehouseId);
		customParams.put("locationid", locationId);
		customParams.put("qty", qty);
		customParams.put("lotnum", lotnum);
		customParams.put("invorg", invorg);

		// Looks up an existing supplement record whose invaccid equals this row's id. In the
		// supplement branch, a found record is opened by pk, so repeated use edits the same record
		// instead of creating a new one.
		DynamicObject snSupplement = BusinessDataServiceHelper.loadSingle(PAGE_SNSUPPLEMENT, "id",
				new QFilter[] { new QFilter(INVACCID, QCP.equals, id) });
		if (PAGE_SNSUPPLEMENT.equals(baseDataName)) {
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setCaption(ResManager.loadKDString("补录序列号","InvAccRptPlugin_7",  "scmc-im-report", new Object[0]));
			baseShowParameter.setFormId(PAGE_SNSUPPLEMENT);
			if (snSupplement != null) {
				Object pagePkValue = snSupplement.getPkValue();
				baseShowParameter.setPkId(pagePkValue);
			}
			baseShowParameter.setCustomParams(customParams);
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(baseShowParameter);
		} else {
			// The serial-number main-file page is opened from customParams alone, which carry the
			// target under "formId". No form id is set directly on this parameter.
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(ResManager.loadKDString("序列号","InvAccRptPlugin_6",  "scmc-im-report", new Object[0]));
			IFormView view = this.getView();
			view.showForm(formShowParameter);
		}

	}

	/**
	 * Raises the maxlength of lotnumberfrom to 8000 through control metadata. This lets the
	 * comma-joined lot list returned by the multi-line dialog fit in the field. The panel then
	 * starts in the organization scope: only multiorghead is visible, and the owner and keeper
	 * organization fields are hidden.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		HashMap<String, Object> prop = new HashMap(1);
		HashMap<String, Integer> editor = new HashMap(1);
		editor.put("maxlength", 8000);
		prop.put("item", editor);
		getView().updateControlMetadata("lotnumberfrom", prop);

		OwnerTypeViewHelper.setEnableUI(getModel(), getView()); 

		KeeperTypeViewHelper.setEnableUI(getModel(), getView()); 
         
		getView().setVisible(Boolean.FALSE, new String[] {  MULTIORGHEADBYKEEPER });

		getView().setVisible(Boolean.FALSE, new String[] {  MULTIORGHEADBYOWNER });

		getView().setVisible(Boolean.TRUE, new String[] {  "multiorghead" });
		
		// Sets which cells of the aux-property entry grid are enabled, matching the current model
		// values.
		AuxptyFilterHelper.setAuxEntryEnable(getModel(), getView());

	}

	/**
	 * Rows of the "auxentry" grid are restored from the scheme by AuxptyFilterHelper. For this
	 * reason afterSetModelValue skips that property.
	 */
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		AuxptyFilterHelper.loadOtherEntryFilter(scheme, getModel(), getView());
	}

	/**
	 * Saving the aux entry filter is delegated to AuxptyFilterHelper; the filterInfo argument is
	 * not passed on and super is not called.
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		AuxptyFilterHelper.setOtherEntryFilter(getModel(), getView());
	}

	/**
	 * Batch fill on the aux-property F7 is switched off before each selection. The helper then
	 * applies the organization scope of the current mode. Any radio value other than A or C,
	 * including B or null, uses the owner-organization field.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit auxproperty = this.getControl("auxproperty");
		auxproperty.setF7BatchFill(false);
		InvAccRptBeforeF7Select invAccRptBeforeF7Select = new InvAccRptBeforeF7Select(this.getView());
		// Mode A takes the organization scope from multiorghead, B from MULTIORGHEADBYOWNER and C
		// from MULTIORGHEADBYKEEPER.
		if (RADIOGROUPFIELD_A.equals(this.getView().getModel().getValue(RADIOGROUPFIELD))) {
			invAccRptBeforeF7Select.beforeF7Select(e, "multiorghead");
		} else if (RADIOGROUPFIELD_C.equals(this.getView().getModel().getValue(RADIOGROUPFIELD))) {
			invAccRptBeforeF7Select.beforeF7Select(e, MULTIORGHEADBYKEEPER);
		} else {
			invAccRptBeforeF7Select.beforeF7Select(e, MULTIORGHEADBYOWNER);
		}
	}
	
	/**
	 * Overrides the row-deletion hook with no action, so deleting a row runs no extra logic here.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	/**
	 * Re-applies the enable state of the aux entry grid so a newly added row follows the same
	 * rules as existing rows.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

		AuxptyFilterHelper.setAuxEntryEnable(getModel(), getView());
	}

	/**
	 * A new InvAccRptPropChanged bound to the current view handles each change, after super has
	 * run.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		InvAccRptPropChanged invAccRptPropChanged = new InvAccRptPropChanged(this.getView());
		invAccRptPropChanged.propertyChanged(e);
	}

	/**
	 * Adds three items to the query filter. The first is the custom parameter
	 * HAS_PERMISSION_AND_STARTED_INV_ORG under "orgIdsString", which is null if the form was
	 * opened without it. The second is the aux-property filter, and the third is the "queryzero"
	 * flag from the panel.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		queryParam.getFilter().addFilterItem("orgIdsString", this.getView().getFormShowParameter().getCustomParams()
				.get(HAS_PERMISSION_AND_STARTED_INV_ORG));

		AuxptyFilterHelper.addAuxptyFilter(queryParam, getModel());
		
		Boolean queryZero = (Boolean) getModel().getValue("queryzero");
		queryParam.getFilter().addFilterItem("queryzero", queryZero);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		ReportShowParameter showParameter = (ReportShowParameter) e.getSource();
		String formid = showParameter.getFormId();
		// The returned map signals denial with a Boolean.FALSE key whose value is the message. Any
		// FALSE entry cancels the opening and shows that message.
		Map<Boolean, String> hasPermission = ReportCommonFilterOrChangeOp.checkBillPermission(showParameter, formid);
		if (hasPermission.containsKey(Boolean.FALSE)) {
			e.setCancel(Boolean.TRUE);
			e.setCancelMessage(hasPermission.get(Boolean.FALSE));
		}
	}
	
	/**
	 * 初始化过滤面板
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Starts the organization field with its initial organizations, sets the default material
		// group standard, and then re-enables every "to" field. A new panel therefore starts
		// without the restrictions that afterSetModelValue may add.
		super.afterCreateNewData(e);
		
		// 初始化库存组织
		ReportCommonFilterOrChangeOp.initMultiOrg(getView(), "multiorghead");
		initStandard();
		handleResetButtonEvent();
	}
	
	/*
	 * 超链接事件处理
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The clicked column key chooses the action. "lotnum" opens the lot master and "qty" opens
		// the receipt/issue detail report. For other keys the cell value is cast to a
		// DynamicObject and its pk is read, and only "material" and "warehouse" then open a form.
		int rowIndex = evt.getRowIndex();
		ReportList reportList = (ReportList) evt.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		String key = (String) reportList.getEntryState().getState().get("fieldKey");
		if ("lotnum".equals(key)) {
			showLotForm(rowData);
		} else if ("qty".equals(key)) {
			showInvBillDetailRpt(rowData);
		} else {
			DynamicObject linkObject = (DynamicObject) rowData.get(key);
			Object pkValue = linkObject.getPkValue();
			if ("material".equals(key)) {// 物料
				showMaterialForm(pkValue);
			}
			if ("warehouse".equals(key)) {// 仓库
				showWareHouseForm(pkValue);
			}
		}

	}
	
	/**
	 * 将方案设置到过滤面板
	 *
	 */
	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// A null scheme leaves the panel unchanged. Organization fields are filtered by permission
		// before the other properties are copied.
		if (scheme == null) {
			return;
		}
		//处理查询方案中的库存组织
		setOrgByScheme(scheme, "multiorghead");
		setOrgByScheme(scheme, "multiorgheadbyowner");

		DataEntityPropertyCollection dataEntityPropertyCollection = scheme.getDataEntityType().getProperties();
		// 设置方案中的数据到过滤面板
		for (IDataEntityProperty property : dataEntityPropertyCollection) {
			String name = property.getName();
			// Both organization fields were already set by setOrgByScheme, so they are skipped
			// here. MULTIORGHEADBYKEEPER is not in this test, so it is copied unfiltered like any
			// other property.
			if (MULTIORGHEADBYOWNER.equals(name) || "multiorghead".equals(name)) {
				// 组织已由setOrgByScheme处理
			} else if (RADIOGROUPFIELD.equals(name)) {
				// The radio value is set first, and the scope switch is then applied by hand so
				// visibility and mandatory flags match the loaded mode.
				Object radioValue = scheme.get(RADIOGROUPFIELD);
				getModel().setValue(RADIOGROUPFIELD, radioValue);
				handleRadioGroupFieldChagneEvent(radioValue);
			} else if("auxentry".equals(name)) {//分录辅助
				continue;
			} else {
				DataChangeHelper.setValue(getModel(), name, scheme.get(name), false);
			}
		}
		// A "to" bound is disabled when its "from" multi-select holds more than one value. For
		// example, a scheme with two warehouses in warehousefrom disables warehouseto. These
		// checks only ever disable a field; handleResetButtonEvent re-enables them.
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObjectCollection materialGrpFrom = dataEntity.getDynamicObjectCollection("materialgroupfrom");
		if (materialGrpFrom.size() > 1) {
			getView().setEnable(Boolean.FALSE, new String[] { "materialgroupto" });
		}

		DynamicObjectCollection materiaNumFrom = dataEntity.getDynamicObjectCollection("materialnumberfrom");
		if (materiaNumFrom.size() > 1) {
			getView().setEnable(Boolean.FALSE, new String[] { "materialnumberto" });
		}

		DynamicObjectCollection warehouseFrom = dataEntity.getDynamicObjectCollection("warehousefrom");
		if (warehouseFrom.size() > 1) {
			getView().setEnable(Boolean.FALSE, new String[] { "warehouseto" });
		}
		DynamicObjectCollection locationFrom = dataEntity.getDynamicObjectCollection("locationfrom");
		if (locationFrom.size() > 1) {
			getView().setEnable(Boolean.FALSE, new String[] { "locationto" });
		}

		DynamicObjectCollection projectFrom = dataEntity.getDynamicObjectCollection("projectfrom");
		if (projectFrom.size() > 1) {
			getView().setEnable(Boolean.FALSE, new String[] { "projectto" });
		}
		// A null or empty lotnumberfrom disables lotnumberto, so a lot upper bound needs a lower
		// bound.
		Object lotNumberFrom = dataEntity.get("lotnumberfrom");
		if (lotNumberFrom == null || "".equals(lotNumberFrom)) {
			getView().setEnable(Boolean.FALSE, new String[] { "lotnumberto" });
		}
	}

	/**
	 * 设置表头字段可排序、可过滤
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		// Columns named in headSortFieldList get both sorting and filtering turned on. Other
		// columns keep what super set.
		super.setSortAndFilter(list);
		for (SortAndFilterEvent event : list) {
			if (headSortFieldList.contains(event.getColumnName())) {
				event.setSort(true);
				event.setFilter(true);
			}
		}
	}
	
	/**
	 * 根据查询方案的库存组织处理到页面
	 *
	 */
	private void setOrgByScheme(DynamicObject scheme, String orgKey) {
		// Filtering runs only when the scheme value is a collection and the user lacks
		// all-organization permission; otherwise the value is set as is. Null entries and entries
		// whose fbasedataid_id is not in the permitted list are removed. For example, a scheme
		// with orgs 101 and 102 and permitted ids [102, 103] keeps only 102.
		Object orgs = scheme.get(orgKey);

		// 当前用户有权限的组织
		Map<String, Object> hasPermOrgResult = getHasPermOrgIds();
		List<Long> hasPermOrgIds = (List<Long>) hasPermOrgResult.get("hasPermOrgs");
		if (orgs instanceof DynamicObjectCollection && !((Boolean) hasPermOrgResult.get("hasAllPermOrgs"))) {
			// 若用户有所有库存组织权限，则不用处理orgs；
			DynamicObjectCollection orgCollection = (DynamicObjectCollection) orgs;
			Iterator<DynamicObject> orgIterator = orgCollection.iterator();
			DynamicObject orgCopy = null;
			while (orgIterator.hasNext()) {
				DynamicObject org = orgIterator.next();
				// 删除可能的null值
				if (org == null) {
					orgIterator.remove();
					continue;
				}
				// The first non-null entry is kept even if it is removed later. It serves as the
				// carrier row when every entry turns out to be forbidden.
				if (orgCopy == null) {
					orgCopy = org;
				}
				Long pkValue = org.getLong("fbasedataid_id");
				// The permitted ids are Longs and getLong's result is boxed, so contains compares
				// by value.
				if (!hasPermOrgIds.contains(pkValue)) {
					orgIterator.remove();
				}
			}

			// When every entry was removed, the carrier row is refilled with whichever permitted
			// organization the cached query returns first, and the user is told to save the scheme
			// again. If no permitted organization matches, the collection stays empty. A scheme
			// whose collection had no non-null entry is left empty with no tip.
			if (orgCollection.isEmpty() && orgCopy != null) {
				QFilter bizOrgFilter = OrgUnitServiceHelper.getBizOrgFilter("05");
				bizOrgFilter.and("id", QCP.in, hasPermOrgIds);
				Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
						bizOrgFilter.toArray());
				if (!orgMap.isEmpty()) {
					DynamicObject org = orgMap.values().iterator().next();
					orgCopy.set("fbasedataid_id", org.getPkValue());
					orgCopy.set("fbasedataid", org);
					orgCollection.add(orgCopy);

					getView().showTipNotification(ResManager.loadKDString(
							"方案中存在无权限的库存组织，已修改为有权限的库存组织，请重新保存方案。",
							"InvAccRptPlugin_3", "scmc-im-report", new Object[0]));
				}

			}

			// The possibly trimmed collection is written back even when nothing was removed.
			getModel().setValue(orgKey, orgCollection);
		} else {
			getModel().setValue(orgKey, orgs);
		}
	}

	/**
	 * 按查询方式切换组织、货主类型、保管者类型的显示与必录
	 *
	 */
	private void handleRadioGroupFieldChagneEvent(Object radioValue) {

		// Each branch sets all three mandatory flags and all three visibilities, so after any
		// switch exactly one organization field is visible. B makes the owner type mandatory and C
		// makes the keeper type mandatory. Any other value, including A or null, shows
		// multiorghead and makes it mandatory.
		if (RADIOGROUPFIELD_B.equals(radioValue)) {
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("ownertypehead")))).setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, new String[] { MULTIORGHEADBYOWNER });//多所属按组织
			((MulBasedataEdit) (getView().getControl("multiorghead"))).setMustInput(false);
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("keepertypehead")))).setMustInput(false);
			getView().setVisible(Boolean.FALSE, new String[] { "multiorghead" });
			getView().setVisible(Boolean.FALSE, new String[] { MULTIORGHEADBYKEEPER });
		} else if (RADIOGROUPFIELD_C.equals(radioValue)) {
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("keepertypehead")))).setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, new String[] { MULTIORGHEADBYKEEPER });
			((MulBasedataEdit) (getView().getControl("multiorghead"))).setMustInput(false);
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("ownertypehead")))).setMustInput(false);
			getView().setVisible(Boolean.FALSE, new String[] { "multiorghead" });
			getView().setVisible(Boolean.FALSE, new String[] { MULTIORGHEADBYOWNER });
		} else {
			((MulBasedataEdit) (getView().getControl("multiorghead"))).setMustInput(true);
			getView().setVisible(Boolean.TRUE, new String[] { "multiorghead" });
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("ownertypehead")))).setMustInput(false);
			((ItemClassTypeEdit) ((ItemClassTypeEdit) (getView().getControl("keepertypehead")))).setMustInput(false);
			getView().setVisible(Boolean.FALSE, new String[] { MULTIORGHEADBYKEEPER });
			getView().setVisible(Boolean.FALSE, new String[] { MULTIORGHEADBYOWNER });

		}
	}

	/**
	 * 查询校验
	 *
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		// Only the radio mode of the submitted filter is checked. Mode A requires at least one
		// organization in multiorghead. Modes B and C return the owner or keeper check, and any
		// other mode value passes.
		FilterInfo filter = queryParam.getFilter();
		// 当选择按组织时,库存组织为必录项,不允许为空
		if (RADIOGROUPFIELD_A.equals(filter.getValue(RADIOGROUPFIELD))) {
			DynamicObjectCollection org = filter.getDynamicObjectCollection("multiorghead");

			if (org == null || org.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString( "库存组织必须有值",
						"InvAccRptPlugin_1", "scmc-im-report", new Object[0]));

				return false;
			}
			// 当选择按货主时,货主类型为必录项,不允许为空,当从和至至少填写一项,不允许全为空
		} else if (RADIOGROUPFIELD_B.equals(filter.getValue(RADIOGROUPFIELD))) {

			return checkOwnerFromTo(filter);
			// 当选择按保管者时,保管者类型为必录项,不允许为空。当从和至至少填写一项,不允许全为空
		} else if (RADIOGROUPFIELD_C.equals(filter.getValue(RADIOGROUPFIELD))) {

			return checkKeeperFromTo(filter);

		}

		return true;
	}

	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent e) {
		// Display text of filter fields is formatted by the shared report helper.
		ReportCommonFilterOrChangeOp.formatDisplayFilterField(e);
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// Only TextEdit sources are handled; any other click source falls through after super.
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			if ("lotnumberfrom".equals(key)) {
				showLotnumber(key);
			} else if ("auxdetailbasebd".equals(key)) {
				// Uses the first selected row of "auxentry", so at least one row must be selected.
				// Its index is stored in the page cache because closedCallBack runs in a later
				// request and must know which row to fill.
				EntryGrid entryGrid = this.getView().getControl("auxentry");
				int[] selectRows = entryGrid.getSelectRows();
				this.getPageCache().put("clickIndex", String.valueOf(selectRows[0]));
				AuxptyFilterHelper.showAuxBaseForm(key, selectRows[0],this.getView(), getModel(), this);
			}
		}
	}
	
	/**
	 * 批号多行文本框加载事件处理  
	 *
	 */
	private void showLotnumber(final String actionId) {
		// Opens the multi-line text dialog as a modal with the field's current value as "params".
		// The field key is used as the callback action id, so closedCallBack can route the result
		// back to this field.
		final IFormView view = getView();
		Object value = getModel().getValue(actionId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);// 模态窗口
		parameter.setFormId(IM_MULTITEXT);
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the field key passed when the dialog opened, which selects the branch
		// below.
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		switch (actionId) {
		case "lotnumberfrom":
			if (returnDataObj instanceof Map) {
				Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
				String value = String.valueOf(returnData.get("content"));
				String operateType = String.valueOf(returnData.get("operateType"));
				// The value is written only when the dialog returns a map with operateType
				// "btnok"; any other close leaves the field unchanged. Line breaks become commas,
				// so "L01\nL02" is stored as "L01,L02".
				if ("btnok".equals(operateType)) {
					value = value.replaceAll("\n", ",");
					getModel().setValue(actionId, value);
				}
			}
			break;
		case "auxdetailbasebd":
			// Reads the row index saved by click() so the helper writes the returned aux value
			// into the row the user started from.
			String clickIndex = this.getPageCache().get("clickIndex");
			AuxptyFilterHelper.handleClosedCallBack(returnDataObj, getModel(), clickIndex);
			break;
		}
	}

	/**
	 * 重置按钮事件处理：启用各“至”字段
	 */
	private void handleResetButtonEvent() {
		// Re-enables the "to" fields that afterSetModelValue may have disabled, plus
		// configuredcodeto and tracknumberto, so each range has both ends editable again.
		this.getView().setEnable(Boolean.TRUE, new String[] { "materialgroupto" });
		this.getView().setEnable(Boolean.TRUE, new String[] {  "materialnumberto" });
		this.getView().setEnable(Boolean.TRUE, new String[] {  "warehouseto" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "locationto" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "projectto" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "lotnumberto" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "configuredcodeto" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "tracknumberto" });

	}

	/**
	 * 初始化物料分类标准
	 *
	 */
	private void initStandard() {
		// Fills the material group standard with the shared default id from AnalyseReportConst.
		getModel().setValue("materialgroupstandard", AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID);
	}

	/**
	 * 校验货主是否满足非空条件
	 */
	private boolean checkOwnerFromTo(FilterInfo filter) {
		// Owner type must be bos_org, bd_customer or bd_supplier; any other value, including null,
		// fails with the type tip. For a known type, the check passes when the type's own "from"
		// field or ownerto holds a value. Otherwise it fails with the from/to tip.
		DynamicObject ownerto = filter.getDynamicObject("ownerto");

		if ("bos_org".equals(filter.getString("ownertypehead"))) {
			DynamicObjectCollection accountownerfrom = filter.getDynamicObjectCollection("accountownerfrom");
			if (accountownerfrom != null || ownerto != null) {
				return true;
			}
		} else if ("bd_customer".equals(filter.getString("ownertypehead"))) {
			DynamicObjectCollection customerownerfrom = filter.getDynamicObjectCollection("customerownerfrom");
			if (customerownerfrom != null || ownerto != null) {
				return true;
			}
		} else if ("bd_supplier".equals(filter.getString("ownertypehead"))) {
			DynamicObjectCollection supplierownerfrom = filter.getDynamicObjectCollection("supplierownerfrom");
			if (supplierownerfrom != null || ownerto != null) {
				return true;
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("货主类型不能为空",
					"InvAccRptPlugin_2", "scmc-im-report", new Object[0]));
			return false;
		}
		getView().showTipNotification(ResManager.loadKDString("货主从和货主至不能同时为空",
				"InvAccRptPlugin_0", "scmc-im-report", new Object[0]));
		return false;

	}
	
	/**
	 * 校验保管者是否满足非空条件
	 */
	private boolean checkKeeperFromTo(FilterInfo filter) {
		// Applies the same rules as the owner check to the keeper fields. A known keeper type
		// needs its type-specific "from" value or keeperto, and an unknown or empty type fails at
		// once.
		DynamicObject keeperto = filter.getDynamicObject("keeperto");

		if ("bos_org".equals(filter.getString("keepertypehead"))) {
			DynamicObjectCollection accountkeeperfrom = filter.getDynamicObjectCollection("accountkeeperfrom");
			if (accountkeeperfrom != null || keeperto != null) {
				return true;
			}
		} else if ("bd_customer".equals(filter.getString("keepertypehead"))) {
			DynamicObjectCollection customerkeeperfrom = filter.getDynamicObjectCollection("customerkeeperfrom");
			if (customerkeeperfrom != null || keeperto != null) {
				return true;
			}
		} else if ("bd_supplier".equals(filter.getString("keepertypehead"))) {
			DynamicObjectCollection supplierkeeperfrom = filter.getDynamicObjectCollection("supplierkeeperfrom");
			if (supplierkeeperfrom != null || keeperto != null) {
				return true;
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("保管者类型不能为空",
					"InvAccRptPlugin_2", "scmc-im-report", new Object[0]));
			return false;
		}
		getView().showTipNotification(ResManager.loadKDString("保管者从和保管者至不能同时为空",
				"InvAccRptPlugin_0", "scmc-im-report", new Object[0]));
		return false;

	}

	/**
	 * Returns the pk of the "orgfield" value, or null when that field is empty.
	 */
	protected Object getOrgId() {
		DynamicObject org = (DynamicObject) getModel().getValue("orgfield");
		if (org == null) {
			return null;
		}
		return org.getPkValue();
	}

	/**
	 * 仓库超链接
	 *
	 */
	private void showWareHouseForm(Object pkValue) {
		// Opens the warehouse card read-only in a new main tab.
		createBaseDataView(pkValue, "bd_warehouse");

	}

	/**
	 * 物料超链接
	 *
	 */
	private void showMaterialForm(Object pkValue) {
		// Opens the material card read-only in a new main tab.
		createBaseDataView(pkValue, "bd_material");

	}

	/**
	 * 批号主档超链接
	 */
	private void showLotForm(DynamicObject rowData) {
		// Does nothing further unless the lot master file is in use. A row with an empty lot
		// number is ignored without a tip. The lookup matches lot number, material and the fixed
		// master file type DEFAULT_MASTERFILETYPEID. When the uniqueness setting is 3 or 4, it
		// must also match the creating organization, taken from the row's org.
		boolean useLotMainFile = LotMainFileHelper.isUseLotMainFile();
		if (useLotMainFile) {
			String lotnum = rowData.getString("lotnum");
			if (StringUtils.isNotEmpty(lotnum)) {
				Object materialid = rowData.getDynamicObject("material").getPkValue();
				Object orgid = rowData.getDynamicObject("org").getPkValue();
				int unqCtrl = LotMainFileHelper.getUnqctrl();
				QFilter filter = new QFilter("number", "=", lotnum).and("material", "=", materialid).and("masterfiletype", "=", DEFAULT_MASTERFILETYPEID);
				if (unqCtrl == 3 || unqCtrl == 4) {
					filter.and("createorg", "=", orgid);
				}
				// queryOne yields one row or null. A null result gives the not-found tip instead
				// of an empty card.
				DynamicObject lot = QueryServiceHelper.queryOne("bd_lot", "id", filter.toArray());
				if (lot != null) {
					Object lotid = lot.getLong("id");
					createBaseDataView(lotid, "bd_lot");
				} else {
					getView().showTipNotification(ResManager.loadKDString("查询不到批号主档","InvAccRptPlugin_9", "scmc-im-report", new Object[0]));
				}
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("未启用批号主档", "InvAccRptPlugin_10", "scmc-im-report", new Object[0]));
		}
	}

	/**
	 * 基础资料视图
	 *
	 */
	private void createBaseDataView(Object pkValue, String entityid) {
		// Shared opener for base data. It shows the record by pk in view status, as a new main tab
		// inside "tabap", with the same parent form as this report and no app id.
		final IFormView view = getView();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setPkId(pkValue);
		parameter.getOpenStyle().setTargetKey("tabap");
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 以新页签打开
		parameter.setAppId(null);

		parameter.setFormId(entityid);
		getView().showForm(parameter);
	}
	
	/**
	 * 显示库存收发明细表
	 */
	private void showInvBillDetailRpt(final DynamicObject rowData) {
		// The row's values are first written into this report's own query filter. That query
		// parameter is then handed to the detail report, which gets the marker key
		// "hyperlinkFromInvAccRpt" and, when present, the row's aux property pk.
		ReportShowParameter rsp = new ReportShowParameter();
		this.setInvBillReportFilterValue(rowData);
		
		rsp.setQueryParam(this.getQueryParam());
		Map<String, Object> customParams = rsp.getCustomParams();
		customParams.put("hyperlinkFromInvAccRpt", "hyperlinkFromInvAccRpt");
		DynamicObject auxpty = rowData.getDynamicObject("auxpty");
		if(auxpty != null) {
			customParams.put("auxpty", rowData.getDynamicObject("auxpty").getPkValue());
		}
		rsp.setFormId("im_invbillreport");
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(rsp);
	}

	@Override
	public void packageData(PackageDataEvent evt) { 
		// A row without material gets no link on its qty cell. hyperLinkClick therefore never
		// reaches the detail report for such rows.
		DynamicObject rowData = evt.getRowData();
		DynamicObject material = rowData.getDynamicObject("material");
		String fieldKey = ((ReportColumn) evt.getSource()).getFieldKey();
		if (material == null && "qty".equals(fieldKey)) {
			evt.getNoLinkKey().add("qty");
		}
	}
	
	
	/**
	 * 设定库存收发明细表查询过滤值
	 * @param rowData
	 */
	private void setInvBillReportFilterValue(final DynamicObject rowData) {
		// Overwrites filter items with the clicked row's values. The organization goes into both
		// multiorghead and orghead. Row fields that are null add nothing, so earlier filter values
		// for those keys stay in place.
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		DynamicObject orgHyperLink = rowData.getDynamicObject("org");
		if(orgHyperLink != null) {
			filterInfo.addFilterItem("multiorghead", orgHyperLink.getPkValue());
			filterInfo.addFilterItem("orghead", orgHyperLink.getPkValue());
		}
		// 当前系统时间减6天，即：该日向前追溯7日内的日期，作为业务日期从
		Date date = new Date();
		// For example, a click made on day N gives startdate N−6 and enddate N, a seven-day window
		// that includes today. The time of day is kept, since the current Date is used.
		filterInfo.addFilterItem("startdate", DateUtils.addDay(date, -6));
	
		filterInfo.addFilterItem("enddate", date);
		
		//设置所属者和保管者
		addOwnerKeeperInfo(rowData, filterInfo, "ownertype", "owner");
		addOwnerKeeperInfo(rowData, filterInfo, "keepertype", "keeper");
		
		
		
		//设置库存类型、库存状态
		addBaseDataInfo(rowData, filterInfo, "invtype", "ivntypehead");
		addBaseDataInfo(rowData, filterInfo, "invstatus", "invstatushead");
		//设置物料类型
		filterInfo.addFilterItem("materialtypehead", rowData.get("materialtype"));
		//设置物料分类、物料、仓库、仓位、项目、配置号、跟踪号
		addDynamicObjectInfo(rowData, filterInfo, "group", "materialgroupfrom", "materialgroupto");
		addDynamicObjectInfo(rowData, filterInfo, "material", "materialnumberfrom", "materialnumberto");
		addDynamicObjectInfo(rowData, filterInfo, "warehouse", "warehousefrom", "warehouseto");
		addDynamicObjectInfo(rowData, filterInfo, "location", "locationfrom", "locationto");
		addDynamicObjectInfo(rowData, filterInfo, "project", "projectfrom", "projectto");
		addDynamicObjectInfo(rowData, filterInfo, "configuredcode", "configuredcodefrom", "configuredcodeto");
		addDynamicObjectInfo(rowData, filterInfo, "tracknumber", "tracknumberfrom", "tracknumberto");

		String lotNumberLink = rowData.getString("lotnum");
		// The lot number becomes both bounds only when it is non-empty.
		if(lotNumberLink != null && !lotNumberLink.isEmpty()) {
			filterInfo.addFilterItem("lotnumberfrom", lotNumberLink);
			filterInfo.addFilterItem("lotnumberto", lotNumberLink);
		}
		
	}
	
	/**
	 * 查询库存里的基础信息，将动态对象的值赋值到对应的过滤面板中
	 * @param rowData
	 * @param filterInfo
	 * @param rowDataKey
	 * @param rptFromKey
	 * @param rptToKey
	 */
	private void addDynamicObjectInfo(final DynamicObject rowData, FilterInfo filterInfo, String rowDataKey, String rptFromKey, String rptToKey) {
		// Sets the same object as both bounds of the range, for example warehousefrom =
		// warehouseto = the row's warehouse. A null row value leaves both keys untouched.
		DynamicObject materialGroupTypeLink = rowData.getDynamicObject(rowDataKey);
		if(materialGroupTypeLink != null) {
			filterInfo.addFilterItem(rptFromKey, materialGroupTypeLink);
			filterInfo.addFilterItem(rptToKey, materialGroupTypeLink);
		}
	}
	
	/**
	 * Single-value variant: copies the row's base data object into one filter key, skipping null.
	 */
	private void addBaseDataInfo(final DynamicObject rowData, FilterInfo filterInfo, String rowDataKey, String rptKey) {
		DynamicObject invTypeLink = rowData.getDynamicObject(rowDataKey);
		if(invTypeLink != null) {
			filterInfo.addFilterItem(rptKey, invTypeLink);
		}
	}
	
	/**
	 * A key of "owner" selects owner-side filter names; any other key selects keeper-side names.
	 * With a non-empty type, the "to" field and the type header are always set, plus one
	 * type-specific "from" field. For example, type bd_supplier with key "keeper" sets keeperto,
	 * keepertypehead=bd_supplier and supplierkeeperfrom. An unrecognized type sets only the first
	 * two.
	 */
	private void addOwnerKeeperInfo(final DynamicObject rowData, FilterInfo filterInfo, String type, String key) {
		String ownerTypeHeadLink = rowData.getString(type);
		boolean isOwner = "owner".equals(key);
		if(ownerTypeHeadLink != null && !ownerTypeHeadLink.isEmpty()) {//所属者/保管者类型是否为null 不为null，执行下面代码
			DynamicObject ownerLink = rowData.getDynamicObject(key);//得到owner/keeper的值
			filterInfo.addFilterItem(isOwner ? "ownerto":"keeperto", ownerLink);
			filterInfo.addFilterItem(isOwner ? "ownertypehead":"keepertypehead", ownerTypeHeadLink);
			switch(ownerTypeHeadLink) {
				case  "bos_org":
					filterInfo.addFilterItem(isOwner ? "accountownerfrom":"accountkeeperfrom", ownerLink);
					break;
				case  "bd_supplier":
					filterInfo.addFilterItem(isOwner ? "supplierownerfrom":"supplierkeeperfrom", ownerLink);
					break;
				case  "bd_customer":
					filterInfo.addFilterItem(isOwner ? "customerownerfrom":"customerkeeperfrom", ownerLink);
					break;
				default:
					break;
			}
		}
	}
}
