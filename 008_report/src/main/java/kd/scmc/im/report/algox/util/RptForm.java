/*
 * Drives the filter panel of inventory reports: it defaults and checks the inventory organization,
 * cascades clears between the group standard, group range and material range fields, and limits
 * each F7 lookup to rows that fit the current selections. A report plugin builds one instance
 * around its IReportView, may remap field keys through the setters, then calls register, initPage
 * and forwards its propertyChanged, beforeF7Select, click and closedCallBack events here. Before a
 * query, buildRptParam and setWhFilterBeforeQuery turn the panel state into organization, group,
 * material, auxiliary-property and warehouse filters. The permitted-organization list is computed
 * once and kept in the page cache under a fixed key so later lookups reuse it.
 */
package kd.scmc.im.report.algox.util;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.report.common.AnalyseReportConst;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

public class RptForm {
	/**
	 * Every read and write goes through this view's model, so one instance serves exactly one
	 * report page.
	 */
	private IReportView view;
	
	/**
	 * Field keys of the filter panel; the setters remap them so forms with other keys can reuse
	 * the same logic.
	 */
	private String orgCol ="invorg";
	private String groupStandardCol = "groupstandard";
	private String groupFromCol = "groupfrom";
	private String groupToCol = "groupto";
	private String materialTypeCol = "materialtype";
	private String materialFromCol = "materialfrom";
	private String materialToCol = "materialto";
	/**
	 * Keys with the repo prefix name report-side columns: filter-grid fields to hide, pair checks
	 * on key columns, and columns inside built QFilters.
	 */
	private String repoMaterialCol = "material";
	private String repoMaterialGroupCol = "materialgroup";
	private String repoOwnerCol = "owner";
	private String repoOwnerTypeCol = "ownertype";
	private String repoKeeperCol = "keeper";
	private String repoKeeperTypeCol = "keepertype";
	private String repoOrgCol = "org";
	private String repoAuxptyCol = "auxpty";
	private String repoNoUpdateCols = "noupdateinvfields";
	/**
	 * Group long numbers join levels with this separator, so "<longnumber>!%" matches only strict
	 * descendants of a group.
	 */
	private String longNumber = "longnumber";
	private String longNumberSplit = "!";
	/**
	 * Page-cache key holding the JSON list of permitted organization ids.
	 */
	private final static String CACHE_KEY_ORG_IDS = "hasPermissionOrg";
	public static final String _NO = ".number";
	public static final String NO = "number";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String bd_materialgroupdetail = "bd_materialgroupdetail";
	public static final String meta_material_group = "group";
	public static final String meta_material_standard = "standard";

	public void setRepoAuxptyCol(String repoAuxptyCol) {
		this.repoAuxptyCol = repoAuxptyCol;
	}

	public void setRepoMaterialCol(String repoMaterialCol) {
		this.repoMaterialCol = repoMaterialCol;
	}

	public void setRepoMaterialGroupCol(String repoMaterialGroupCol) {
		this.repoMaterialGroupCol = repoMaterialGroupCol;
	}

	public void setRepoOwnerCol(String repoOwnerCol) {
		this.repoOwnerCol = repoOwnerCol;
	}

	public void setRepoOwnerTypeCol(String repoOwnerTypeCol) {
		this.repoOwnerTypeCol = repoOwnerTypeCol;
	}

	public void setRepoKeeperCol(String repoKeeperCol) {
		this.repoKeeperCol = repoKeeperCol;
	}

	public void setRepoKeeperTypeCol(String repoKeeperTypeCol) {
		this.repoKeeperTypeCol = repoKeeperTypeCol;
	}

	public void setRepoOrgCol(String repoOrgCol) {
		this.repoOrgCol = repoOrgCol;
	}

	
	/**
	 * Hooks the form into the events this class handles. The filter-grid branch casts to
	 * AbstractFormPlugin, so a form implementing BeforeFilterF7SelectListener must also extend it
	 * and have a "commonfs" control.
	 */
	public void register(Object form) {
		if (form instanceof BeforeF7SelectListener) {
			FormUtils.addF7Listener((BeforeF7SelectListener) form, new String[] { orgCol,groupStandardCol,groupFromCol, 
					groupToCol, materialFromCol, materialToCol, "auxproperty", "auxdetailbd" });
		}
		
		if(form instanceof AbstractFormPlugin ) {
			((AbstractFormPlugin) form).addClickListeners("auxdetailbasebd");
		}
		
		if(form instanceof BeforeFilterF7SelectListener) {
			FilterGrid filterGrid = ((AbstractFormPlugin) form).getView().getControl("commonfs");			
			filterGrid.addBeforeF7SelectListener((BeforeFilterF7SelectListener) form);			
		}
	}
	
	/**
	 * 设置辅助属性的过滤方案
	 * @param scheme
	 */
	public void loadOtherEntryFilter(DynamicObject scheme){
		// Restores the auxiliary-property entry rows of a saved filter scheme into the model.
		AuxptyFilterHelper.loadOtherEntryFilter(scheme, view.getModel(), view);
	}	
	
	/**
	 * 保存表体的过滤条件到数据实体
	 * @param entrys
	 */
	public void saveEntryFilter(String ... entrys){
		// With a null varargs array nothing is copied; otherwise each named entry collection is
		// written onto the data-entity field of the same name.
		if(entrys == null){
			return;
		}
		
		DynamicObject data = view.getModel().getDataEntity();
		
		for(String entry : entrys){
			data.set(entry, view.getModel().getEntryEntity(entry));
		}
	}
	
	/**
	 * 初始化界面
	 * @param rmCols
	 */
	public void initPage(Set<String> rmCols) {
		// The organization is set before the rest is initialised.
		initOrg();
		removeFilterGridCols(rmCols);
		this.initAuxpty();
	}
	/**
	 * 初始化辅助属性
	 */
	private void initAuxpty() {
		AuxptyFilterHelper.setAuxEntryEnable(view.getModel(),view);
	}
	

	/**
	 * Routes a changed field to its handler. The new value and row index come from the first
	 * change only, which is all the auxiliary-property handlers need. For groupfrom and groupto,
	 * changeContainLowerGrp runs after the handler, because changedGroupFrom may first rewrite
	 * groupto.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (name == null) {
			return;
		}
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		if(name.equals("showkeycols")){
			changedShowKeyCols();
		}else if(name.equals("sumkeycols")){
			changedSumKeyCols();
		}else if (name.equals(orgCol)) {
			changedInvOrg(e);
		} else if (name.equals(groupStandardCol)) {
			changedGroupStandard();
		} else if (name.equals(groupFromCol)) {
			changedGroupFrom(e);
			changeContainLowerGrp();
		} else if (name.equals(groupToCol)) {
			changedGroupto();
			changeContainLowerGrp();
		} else if (name.equals(materialFromCol)) {
			changedMaterialFrom(e);
		}else if(name.equals("auxproperty")){
			AuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, view);
		}else if(name.equals("auxdetailbasebd")){
			AuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, view.getModel());
		}
		
	}

	/**
	 * Adds lookup filters per field key; keys with no branch open their F7 unfiltered.
	 */
	public void beforeF7Select(BeforeF7SelectEvent f7) {
		String name = f7.getProperty().getName();
		if (name == null) {
			return;
		}
		if (name.equals(orgCol)) {
			selectInvOrg(f7);
		} else if (name.equals(groupStandardCol)) {
			selectGroupStandard(f7);
		} else if (name.equals(groupFromCol)) {
			selectGroupFrom(f7);
		}else if (name.equals(groupToCol)) {
			selectGroupTo(f7);
		}else if (name.equals(materialFromCol)) {
			selectMaterialFrom(f7);
		}else if (name.equals(materialToCol)) {
			selectMaterialTo(f7);
		}else if(name.equals("auxproperty")){
			ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
			AuxptyFilterHelper.beforeAuxProperty(showParameter);
		}else if(name.equals("auxdetailbd")){
			ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
			AuxptyFilterHelper.beforeAuxpropertydetail(showParameter, view);	
		}
	}
	
	/**
	 * Only warehouse lookups in the common filter grid are limited, to warehouses of the inventory
	 * organizations now chosen.
	 */
	public void beforeF7Select(BeforeFilterF7SelectEvent f7 , IDataModel model) {
		String entityId = f7.getRefEntityId();
		if("bd_warehouse".equals(entityId)) {
			DynamicObjectCollection invOrg = model.getDataEntity().getDynamicObjectCollection("invorg");
			selectWarehouse(f7,invOrg);
		}
		
	}
	
	private void selectWarehouse(BeforeFilterF7SelectEvent f7 , DynamicObjectCollection invOrg) {
		// With no organization chosen the warehouse F7 stays unfiltered.
		if(invOrg.isEmpty()) {
			return;
		}
		List<Long> warehouseIds = WareHouseIsolateHelper.getWarehouseIds(invOrg, "", false);
		f7.getQfilters().add(new QFilter("id", "in", warehouseIds));	
	}
	
	/**
	 * 仓库过滤用
	 */
	public void setWhFilterBeforeQuery(ReportQueryParam queryParam, IDataModel model, String commFilterKey) {
		// Narrows the report query to warehouses of the selected organizations. With no ids the
		// query is left untouched. Otherwise the "warehouse in" condition becomes the common
		// filter under commFilterKey when none exists, or is ANDed into the existing one.
		List<Long> whIds = warehouseBeforeQuery(queryParam, model, commFilterKey);
		if (whIds.isEmpty()) {
			return;
		}
		FilterInfo filter = queryParam.getFilter();
		QFilter commonFilter = filter.getCommFilter(commFilterKey);
		QFilter warehouseFilter = new QFilter("warehouse","in",whIds);
		if(commonFilter == null) {
			filter.getCommFilter().put(commFilterKey,warehouseFilter);
		}else {
			commonFilter.and(warehouseFilter);
		}
	}
	
	/**
	 * Returns a new empty list when no organization is chosen or the helper yields null or
	 * nothing, so callers only test isEmpty.
	 */
	public List<Long> warehouseBeforeQuery(ReportQueryParam queryParam , IDataModel model, String commFilterKey) {
		DynamicObjectCollection invOrg = model.getDataEntity().getDynamicObjectCollection("invorg");
		if(invOrg.isEmpty()) {
			return new ArrayList<Long>();
		}
		List<Long> warehouseIds = WareHouseIsolateHelper.getWarehouseIds(invOrg, "", false);
		if(warehouseIds == null || warehouseIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		return warehouseIds;
		
	}
	
	
	public RptForm(IReportView view) {
		this.view = view;
	}

	public void setOrgCol(String orgCol) {
		this.orgCol = orgCol;
	}

	public void setGroupStandardCol(String groupStandardCol) {
		this.groupStandardCol = groupStandardCol;
	}

	public void setGroupFromCol(String groupFromCol) {
		this.groupFromCol = groupFromCol;
	}

	public void setGroupToCol(String groupToCol) {
		this.groupToCol = groupToCol;
	}

	public void setMaterialFromCol(String materialFromCol) {
		this.materialFromCol = materialFromCol;
	}

	public void setMaterialToCol(String materialToCol) {
		this.materialToCol = materialToCol;
	}

	public void setMaterialTypeCol(String materialTypeCol) {
		this.materialTypeCol = materialTypeCol;
	}

	
	/**
	 * Only the first id is applied, so the field starts with one organization; null or an empty
	 * list clears it.
	 */
	public void initOrg(List<Long> orgIds) {
		Object[] ids = null;
		if(orgIds != null && orgIds.size() > 0) {
			ids = new Object[] { orgIds.get(0) };
		}
		IDataModel model = view.getModel();
		model.setValue(orgCol, ids);
	}


	public void initOrg() {
		// getHasPermissionOrg puts the login organization first when it is permitted, so that
		// organization becomes the default.
		List<Long> orgIds = getHasPermissionOrg();
		initOrg(orgIds);
	}

	/**
	 * 用户有权限的组织，当前登录的组织被放在列表的第一位。<br>
	 * 注意：如果没有取到权限组织，那么返回的集合只含 0
	 * @return
	 */
	private List<Long> getHasPermissionOrg() {
		// Result on the first call: every permitted id in service order, with the login
		// organization swapped into slot 0. Example: service [5, 9, 7] with login 7 gives [7, 9,
		// 5]. If the login organization is absent or already first, order is kept. A null service
		// result gives [0]; an empty one gives []. Either result is cached, and later calls read
		// the cached JSON.
		List<Long> ids = null;
		String idStr = view.getPageCache().get(CACHE_KEY_ORG_IDS);
		if(StringUtils.isBlank(idStr)) {
			ids = new ArrayList<Long>();

			Long orgId = RequestContext.getOrCreate().getOrgId();	
			List<Map<String, String>> allPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(view.getModel().getDataEntityType().getName(), "05");
			
			if(allPermissionOrgs != null) {
				int orgIdIdx = -1;
				Long tempId = null;
				
				int len = allPermissionOrgs.size();
				for (int i = 0; i < len; i++) {
					tempId = Long.valueOf(allPermissionOrgs.get(i).get("id"));
					ids.add(tempId);
					if(orgId.equals(tempId)) {
						orgIdIdx = i;
					}
				}
				// A swap, not a shift: set returns the old first id, which then fills the slot the
				// login organization left.
				if(orgIdIdx > 0) {
					tempId = ids.set(0, orgId);
					ids.set(orgIdIdx, tempId);
				}
			}else {
				ids.add(0L);
			}
			
			view.getPageCache().put(CACHE_KEY_ORG_IDS, SerializationUtils.toJsonString(ids));
		}else {
			ids = SerializationUtils.fromJsonStringToList(idStr, Long.class);
		}
		return ids;
	}

	/**
	 * Limits the organization F7 to the same permitted list used for the default.
	 */
	public void selectInvOrg(BeforeF7SelectEvent f7) {
		List<Long> orgIds = getHasPermissionOrg();
		F7Utils.addF7Filter(f7, new QFilter(ID, "in", orgIds));
	}
	
	
	
	/**
	 * Keeps owner/ownertype and keeper/keepertype together in the summary key columns. Each check
	 * runs on the string the previous one returned. If the write below re-fires this handler, the
	 * second pass finds both pairs present, every check returns null and nothing more is written.
	 */
	public void changedSumKeyCols() {
		IDataModel model = view.getModel();
		String colsStr = (String)model.getValue("sumkeycols");
		if(StringUtils.isBlank(colsStr)) {
			return;
		}
		
		String addOwnerType = checkCoupleItem(colsStr, repoOwnerCol, repoOwnerTypeCol);
		if(addOwnerType != null) {
			colsStr = addOwnerType;
		}
		
		String addkeeperType = checkCoupleItem(colsStr, repoKeeperCol, repoKeeperTypeCol);
		if(addkeeperType != null) {
			colsStr = addkeeperType;
		}
		
		//只要有一个不为null，那么就要更新界面
		if(addOwnerType != null || addkeeperType != null) {
			model.setValue("sumkeycols", colsStr);
		}
	}
	
	/**
	 * Same pairing as changedSumKeyCols, plus adding the material column whenever the
	 * material-group column is listed.
	 */
	public void changedShowKeyCols() {
		IDataModel model = view.getModel();
		String colsStr = (String)model.getValue("showkeycols");
		if(StringUtils.isBlank(colsStr)) {
			return;
		}
		
		String addOwnerType = checkCoupleItem(colsStr, repoOwnerCol, repoOwnerTypeCol);
		if(addOwnerType != null) {
			colsStr = addOwnerType;
		}
		
		String addkeeperType = checkCoupleItem(colsStr, repoKeeperCol, repoKeeperTypeCol);
		if(addkeeperType != null) {
			colsStr = addkeeperType;
		}
		
		//当物料分类不为null时，物料就一定有值
		String addMaterial = checkCoupleItem(colsStr, repoMaterialGroupCol, repoMaterialCol);
		if(addMaterial != null) {
			colsStr = addMaterial;
		}
		
		//只要有一个不为null，那么就要更新界面
		if(addOwnerType != null || addkeeperType != null || addMaterial != null) {
			model.setValue("showkeycols", colsStr);
		}		
	}
	
	/**
	 * Inserts addVal right after hasVal when hasVal is listed and addVal is not, and returns null
	 * otherwise. Example: "owner,material" with owner/ownertype gives "owner,ownertype,material,",
	 * whose trailing comma is always appended. Matching uses exact items split on commas, with no
	 * trimming.
	 */
	private String checkCoupleItem(String str, String hasVal,String addVal) {
		String[] items = str.split(",");
		int hasValIdx = -1;;
		int addValIdx = -1;
		for (int i = 0; i < items.length; i++) {
			if(items[i].equals(hasVal)) {
				hasValIdx = i;
			}else if(items[i].equals(addVal)) {
				addValIdx = i;
			}
		}
		
		if(hasValIdx > -1 && addValIdx == -1) {
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",", items)  + ",";
		}
		return null;
	}

	public List<Long> getOrgIds() {
		return RptUtil.getBaseDataLongIds(view, orgCol);
	}

	/**
	 * Without an inventory organization the F7 is cancelled. Otherwise the bd service returns the
	 * set of group-standard ids usable by the chosen organizations for bd_material.
	 */
	public void selectGroupStandard(BeforeF7SelectEvent f7) {
		// 1.先判断是否有库存组织，有则过滤
		if (RptUtil.isNull(view, orgCol)) {
			f7.setCancel(true);
			return;
		}
		List<Long> orgIds = getOrgIds();
		Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupStandardByOrgs", new Object[] { "bd_material", orgIds, true });
		F7Utils.addF7Filter(f7, new QFilter(ID, "in", ids));

	}

	public void selectGroupFrom(BeforeF7SelectEvent f7) {
		this.selectGroup(f7);
	}
	
	public void selectGroupTo(BeforeF7SelectEvent f7) {
		// The "to" lookup gets the same group filter as "from", then is bounded below by the
		// chosen "from" number.
		this.selectGroup(f7);
		this.appendFromNoFs(f7, groupFromCol);
	}
	
	private void selectGroup(BeforeF7SelectEvent f7) {
		DynamicObject data = view.getModel().getDataEntity();
		
		// Both organization and group standard are required; missing either cancels the lookup.
		if(RptUtil.isNull(view, orgCol) || RptUtil.isNull(view, groupStandardCol)) {
			f7.setCancel(true);
			return;
		}
		
		List<Long> orgIds = getOrgIds();
		Object groupStandardId = data.getDynamicObject(groupStandardCol).getPkValue(); 
		// The bd service builds the group filter for the chosen organizations and standard; the
		// standard id also goes to the list form as a custom parameter.
		QFilter fs = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs", new Object[] { "bd_material", orgIds, groupStandardId,false });
	
		F7Utils.addF7Filter(f7, fs);
		
		ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
		showParameter.setCustomParam("groupStandard", groupStandardId);
	}
	
	/**
	 * Prepares the material F7: custom params carry the group standard (the constant default when
	 * none is chosen) and either the organizations or an isShowAllNoOrg flag. The tree is filtered
	 * by the group range on id/number, and the list by materials in the chosen groups.
	 */
	public void selectMaterial(BeforeF7SelectEvent f7) {
		DynamicObject data = view.getModel().getDataEntity();
		List<Long> orgIds = getOrgIds();
		DynamicObject groupStandard = data.getDynamicObject(groupStandardCol);
		Object groupStandardId = groupStandard==null? AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID :groupStandard.getPkValue();
		//必须要设置为类型为ListShowParameter，否则不能获取其他参数
		ListShowParameter showParameter = (ListShowParameter)f7.getFormShowParameter();
		Map<String,Object> params = new HashMap<String,Object>(1);
		params.put("groupStandard", groupStandardId);
		
		if (orgIds.isEmpty()) {
			params.put("isShowAllNoOrg", "true");
			showParameter.setCustomParams(params);
		} else {
			params.put("useOrgs", orgIds); 
			showParameter.setCustomParams(params);
		}
		
		List<QFilter> treeFs = showParameter.getTreeFilterParameter().getQFilters();
		QFilter groupFs = this.getGroupFs();
		if(groupFs != null) {
			treeFs.add(groupFs);
		}
		
	
		QFilter fs = this.getMaterialFsByGroup();
		F7Utils.addF7Filter(f7, fs);
	}
	
	/**
	 * Range on the group tree's own id and number columns, built from the current group fields.
	 */
	private QFilter getGroupFs() {
		GroupCol info = this.getGroupCol();
		return info.buildFromToFs(ID, NO);
	}
	
	/**
	 * For a range "to" lookup: one "from" value limits choices to numbers at or above it; several
	 * "from" values add the always-false "1 = 2", so nothing can be chosen, matching
	 * changedFromTo, which disables "to" in that case.
	 */
	private void appendFromNoFs(BeforeF7SelectEvent f7, String fromCol) {
		DynamicObject data = view.getModel().getDataEntity();
		DynamicObjectCollection fromDatas = data.getDynamicObjectCollection(fromCol);
	
		if(fromDatas.size() == 1) {
			String no = fromDatas.get(0).getDynamicObject("fbasedataid").getString(NO);
			F7Utils.addF7Filter(f7, new QFilter(NO, ">=", no));
		}else if(fromDatas.size() > 1){
			F7Utils.addF7Filter(f7, new QFilter("1", "=", 2));
		}
	}

	public void selectMaterialFrom(BeforeF7SelectEvent f7) {
		this.selectMaterial(f7);
	}
	
	public void selectMaterialTo(BeforeF7SelectEvent f7) {
		this.selectMaterial(f7);
		this.appendFromNoFs(f7, materialFromCol);
	}
	
	
	/**
	 * Material filter for the chosen groups, including lower groups when that box is ticked. A
	 * bare "group" property is renamed to "group.id" to compare against the material's group
	 * reference.
	 */
	private QFilter getMaterialFsByGroup() {		
		GroupCol info = this.getGroupCol();
		this.appendLowerGrpId2Info(info);
		QFilter fs = this.buildGroupFs(info, meta_material_group);
		
		if(fs != null && meta_material_group.equals(fs.getProperty())) {
			fs.__setProperty(meta_material_group + ".id");
		}
		
		
		//非默认分类标准，且有分组过滤时，那么过滤一下物料分组明细表
		if(fs != null  && ! info.isGroupStandardId()) {
			int maxRowCount = 5000;
			DataSet idData =  QueryServiceHelper.queryDataSet("getMaterialFsByGroup", 
					bd_materialgroupdetail, "material", fs.toArray(), null,maxRowCount);
		
			List<Object> ids = new ArrayList<Object>(maxRowCount);
			for (Row idInfo : idData) {
				ids.add( idInfo.getLong("material"));
			}
			
			if(ids.size() >= maxRowCount) {
				return null;
			}
			return new QFilter(ID, "in", ids);
		}else {
			return fs;
		}
		
	}
	
	/**
	 * Snapshot of the group selection: the chosen standard or the constant default, the
	 * "from"/"to" numbers and the "from" ids. Callers may add more ids to the returned object.
	 */
	public GroupCol getGroupCol() {
		FromToCol fsInfo = this.getFromToCol(groupFromCol, groupToCol);
		GroupCol info = new GroupCol();
		
		DynamicObject data = view.getModel().getDataEntity();
		DynamicObject groupStandard = data.getDynamicObject(groupStandardCol);
		info.setGroupStandardId(groupStandard == null ? AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID.longValue() :groupStandard.getLong(ID));
		info.setNoFrom(fsInfo.getNoFrom());
		info.setNoTo(fsInfo.getNoTo());
		info.setIds(fsInfo.getIds());
		return info;
	}
	
	/**
	 * 根据过滤列获取范围【从】，【至】，到info
	 * @return
	 */
	public FromToCol getFromToCol(String fromCol, String toCol) {
		// The first "from" row supplies noFrom and the "to" field supplies noTo; every "from" row
		// contributes its primary key to ids. Rows carry the base data in "fbasedataid".
		FromToCol info = new FromToCol();
		DynamicObject data = view.getModel().getDataEntity();
		DynamicObjectCollection fromDatas = data.getDynamicObjectCollection(fromCol);
		
		List<Object> ids = new ArrayList<Object>(fromDatas.size());
		DynamicObject from = null,tempDaseData = null;
		int i = 0;
		for (DynamicObject baseData : fromDatas) {
			tempDaseData = baseData.getDynamicObject("fbasedataid");
			ids.add(tempDaseData.getPkValue());
			if(i++ == 0) {
				from = tempDaseData;
			}
		}
		
		info.setNoFrom(from != null? from.getString(NO) : null);
		
		DynamicObject to = data.getDynamicObject(toCol);
		info.setNoTo(to != null?to.getString(NO) :  null );
		
		//如果只有一个分组时，只根据【从】/【至】过滤，清空id
		if(ids.size() == 1 && info.getNoTo() == null || ids.size() ==1 && to != null && !ids.get(0).equals(to.getPkValue())) {
			ids.clear();
		}
		info.setIds(ids);
		return info;
	}
	
	/**
	 * When isGroupStandardId() is true, the range applies to the given column and its number.
	 * Otherwise rows must have the chosen standard, ANDed with the range on group/group.number
	 * when one exists.
	 */
	public QFilter buildGroupFs(GroupCol info,String materialGroupCol) {
		QFilter fs = null;
		if(info.isGroupStandardId()) {
			fs = info.buildFromToFs(materialGroupCol, materialGroupCol + _NO);
		}else {//用标准分组
			fs = new QFilter(meta_material_standard,"=",info.getGroupStandardId());
			QFilter groupFs =  info.buildFromToFs(meta_material_group, meta_material_group + _NO);
			if(groupFs != null) {
				fs.and(groupFs);
			}
		}
		return fs;
	}
	
	//组织应该不能为空
	public void changedInvOrg(PropertyChangedArgs e) {
		IDataModel model = view.getModel();
		ChangeData[] valueSet = e.getChangeSet();
		// An empty organization selection is undone by writing the old value back, with an error
		// notice.
		DynamicObjectCollection newValue = (DynamicObjectCollection)valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		
		if(newValue == null || newValue.size() == 0) {
			model.setValue("invorg", oldValue);	
			view.showErrorNotification(ResManager.loadKDString("库存组织不能为空。",
					"ReportCommonFilterOrChangeOp_0", "scmc-im-report"));
			return;
		}

		// A new organization resets the standard to a fixed id and clears both range pairs, since
		// earlier picks were filtered for the old organizations. The common filter grid is also
		// reset, dropping warehouse conditions tied to them.
		model.setValue(groupStandardCol, 730148448254487552L);//设置默认默认值
		model.setValue(groupFromCol, null);
		model.setValue(groupToCol, null);
		model.setValue(materialFromCol, null);
		model.setValue(materialToCol, null);
		
		FilterGrid filterGrid = (FilterGrid)view.getControl("commonfs");
	    filterGrid.SetValue(new FilterCondition());
	}
	
	/**
	 * Groups and materials were filtered by the old standard, so both ranges are cleared.
	 */
	public void changedGroupStandard() {
		IDataModel model = view.getModel();
		model.setValue(groupFromCol, null);
		model.setValue(groupToCol, null);
		model.setValue(materialFromCol, null);
		model.setValue(materialToCol, null);
	}
	
	public void changedGroupFrom(PropertyChangedArgs e) {
		IDataModel model = view.getModel();
		// Syncs the group "to" field first, then clears materials, which depend on the group
		// range.
		this.changedFromTo(e, groupToCol);
		model.setValue(materialFromCol, null);
		model.setValue(materialToCol, null);
	}
	
	public void changedGroupto() {
		IDataModel model =  view.getModel();
		//选择至后，物料（从）、物料（至）应为空
		model.setValue(materialFromCol, null);
		model.setValue(materialToCol, null);
	}

	
	/**
	 * Enables "include lower groups" exactly where getFromToCol keeps group ids: several "from"
	 * groups, or one that equals "to". Otherwise the box is disabled and unticked, so
	 * appendLowerGrpId2Info never adds descendants to a number-only range. A missing "to" compares
	 * as 0 and so never matches.
	 */
	private void changeContainLowerGrp() {
		IDataModel model = view.getModel();
		DynamicObject data = model.getDataEntity();
		DynamicObjectCollection groupFrom =  data.getDynamicObjectCollection(this.groupFromCol);
		DynamicObject groupTo =  data.getDynamicObject(groupToCol);
		
		if(groupFrom.size() > 1) {
			view.setEnable(Boolean.TRUE, "containlowergrp");
		}else if(groupFrom.size() == 1) {
			Long groupFromId = groupFrom.get(0).getLong("fbasedataid_id");
			Long groupToId = groupTo == null ? 0L: groupTo.getLong(ID);
			if(groupFromId.equals(groupToId)) {
				view.setEnable(Boolean.TRUE, "containlowergrp");
			}else {
				view.setEnable(Boolean.FALSE, "containlowergrp");
				view.getModel().setValue("containlowergrp", Boolean.FALSE);
			}
		}else {
			view.setEnable(Boolean.FALSE, "containlowergrp");
			view.getModel().setValue("containlowergrp", Boolean.FALSE);
		}
	}
	
	public void changedMaterialFrom(PropertyChangedArgs e) {
		this.changedFromTo(e,this.materialToCol);
	}
	
	/**
	 * A single "from" is copied into "to" and "to" stays editable; several disable "to" and clear
	 * it; none re-enables "to" and clears it.
	 */
	public void changedFromTo(PropertyChangedArgs e, String to) {
		ChangeData[] datas = e.getChangeSet();
		DynamicObjectCollection newValue = (DynamicObjectCollection)datas[0].getNewValue();
		 if(newValue == null || newValue.size() == 0) {
			view.setEnable(Boolean.TRUE, to);
			view.getModel().setValue(to, null);
		}else {
			if(newValue.size() == 1) {
				view.setEnable(Boolean.TRUE, to);
				view.getModel().setValue(to, ((DynamicObject)newValue.get(0))
						.getDynamicObject("fbasedataid").getPkValue());
			}else {
				view.setEnable(Boolean.FALSE, to);
				view.getModel().setValue(to, null);
			}	
		}
	}

	/**
	 * Fills the report parameter in a fixed order: organizations, groups, materials, auxiliary
	 * properties.
	 */
	public void buildRptParam(RptParam reportParam) {
		reportParam.setOrgs(this.getOrgIds());
		this.setMaterialGroupInfo(reportParam);		
		this.setMaterialInfo(reportParam);
		this.setAuxptyInfo(reportParam);
	}
	

	private void setAuxptyInfo(RptParam param) {
		List<Object> auxptyIds = AuxptyFilterHelper.getAuxptyIds(view.getModel());
		 param.setAuxptyIds(auxptyIds);
	}

	/**
	 * The material filter uses the report's material column and its number. The onlyMaterialIdFs
	 * flag is set when explicit ids remain after getFromToCol's clearing rule.
	 */
	private void setMaterialInfo(RptParam reportParam) {
		FromToCol fsInfo = getFromToCol(materialFromCol,materialToCol);
		QFilter materialFs = fsInfo.buildFromToFs(repoMaterialCol, repoMaterialCol + _NO);
		if(fsInfo.getIds().size() > 0) {
			reportParam.setOnlyMaterialIdFs(true);
		}
		reportParam.setMaterialFs(materialFs);
		// 物料类型
		reportParam.setMaterialtypes(ReportUtil.parseCombColVal(view.getModel(), this.materialTypeCol));
	}

	/**
	 * selectedGroup is computed after lower-group ids are appended, so ticking that box with
	 * chosen groups marks groups as selected.
	 */
	private void setMaterialGroupInfo(RptParam reportParam) {
		GroupCol info = this.getGroupCol();	
		//当前实际存在标准
		reportParam.setDefStander(info.isGroupStandardId());
		this.appendLowerGrpId2Info(info);
		QFilter fs = this.buildGroupFs(info, repoMaterialGroupCol);		
		reportParam.setSelectedGroup(info.getIds().size() > 0);
		reportParam.setMaterialGroupFs(fs);
	}
	
	/**
	 * Adds the ids of every group whose long number starts with a "from" group's long number plus
	 * the separator, within the chosen or default standard. Example: "01" matches "01!02" and
	 * "01!02!05" but not "010". Nothing is added when the box is unticked or no "from" group
	 * exists.
	 */
	private void appendLowerGrpId2Info(GroupCol info) {
		DynamicObject data = view.getModel().getDataEntity();
		boolean containLowerGrp = data.getBoolean("containlowergrp");
		if(!containLowerGrp) {
			return;
		}
		DynamicObjectCollection groupFroms = data.getDynamicObjectCollection(this.groupFromCol); 
		
		QFilter longNumFilter = null;
		for (DynamicObject group : groupFroms) {
			String longNum = group.getDynamicObject("fbasedataid").getString(longNumber);
			if(longNumFilter == null) {
				longNumFilter = new QFilter(longNumber, "like", longNum + longNumberSplit + "%");
			}else {
				longNumFilter.or(longNumber, "like", longNum + longNumberSplit + "%");
			}
		}
		
		QFilter[] qfs = new QFilter[2];
		DynamicObject groupStandard = data.getDynamicObject(groupStandardCol);
		Long standardId = groupStandard==null? AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID.longValue() : groupStandard.getLong("id");
		qfs[0] = new QFilter("standard","=",standardId);
		qfs[1] = longNumFilter;
		if(longNumFilter == null) {
			return;
		}
		
		Map<Object, DynamicObject> lowerGrpMap = BusinessDataServiceHelper.
				loadFromCache("bd_materialgroup", qfs);
		 
		for (DynamicObject lowerGrp : lowerGrpMap.values()) {
			Long lowerGrpId = lowerGrp.getLong(ID);
			info.getIds().add(lowerGrpId);
		}
		
	}
	

	/**
	 * Hides filter-grid columns whose field name, before its first dot, is in the removal set
	 * ("material.number" matches "material"). The five fixed columns are always added first, and
	 * needPros then takes keys back out. A non-null removedPros passed in is modified in place.
	 */
	public void removeFilterGridCols(Set<String> removedPros, Set<String> needPros) {
		removedPros = removedPros == null ? new HashSet<String>(4) : removedPros;
		// org 已显示，不用再显示了
		removedPros.add(this.repoOrgCol);
		removedPros.add(this.repoAuxptyCol);
		//物料分组、物料、且没用基础的分类
		removedPros.add(this.repoMaterialGroupCol);
		removedPros.add(this.repoMaterialCol);
		removedPros.add(this.repoNoUpdateCols);
		
		if(needPros != null) {
			removedPros.removeAll(needPros);
		}
		
		FilterGrid filterGrid = (FilterGrid) view.getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String)info.get("fieldName");
			if (!removedPros.contains(fieldName.split("\\.")[0])) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	public void removeFilterGridCols(Set<String> removedPros) {
		this.removeFilterGridCols(removedPros, null);
	}

	//----------------------------辅助属性处理关闭事件------------------------------------
	
	public void closedCallBack(ClosedCallBackEvent evt){
		// Only the auxiliary-detail picker is handled; its returned data goes to the current
		// auxentry row, passed as a string index.
		String actionId = evt.getActionId();
		Object returnDataObj = evt.getReturnData();
		switch(actionId){
			case "auxdetailbasebd":
				int idx = view.getModel().getEntryCurrentRowIndex("auxentry");
				AuxptyFilterHelper.handleClosedCallBack(returnDataObj, view.getModel(),idx+"");
				break;
		}
	}
	
	
	//----------------------启用辅助属性下拉表的值类型------------------------------
	public void click(EventObject evt,IFormPlugin plugin){
		// Only a click on the auxdetailbasebd text field opens the auxiliary base-data form for
		// the current auxentry row.
		Object source = evt.getSource();
		if(source instanceof TextEdit){
			TextEdit textEdit = (TextEdit)source;
			String key = textEdit.getKey();
			if("auxdetailbasebd".equals(key)) {
				int idx = view.getModel().getEntryCurrentRowIndex("auxentry");
				AuxptyFilterHelper.showAuxBaseForm(key, idx, view, view.getModel(), plugin);
			}
		}
	}
	
}
