/*
 * Runs the real-time inventory balance report page. verifyQuery packs the page conditions into a
 * RealBalRptParam stored under its class name, and beforeQuery reads that same entry back, so
 * verifyQuery must run first. Most field, filter, F7 and click events go to one RptForm helper,
 * created lazily and bound to this view. The rest of the code opens other pages from a selected
 * report row: hyperlinks to base data, the lot master file, the detail report or reservation
 * records; the serial-number pages; and tail-difference adjustment bills. Reservation and detail
 * filters are rebuilt by mapping report columns to the fields of the target entity.
 */
package kd.scmc.im.report.algox.realbal;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.RealBalTailDiffAdjustHelper;
import kd.scmc.im.report.algox.detail.OpenDetailParam;
import kd.scmc.im.report.algox.util.RptForm;
import kd.scmc.im.report.algox.util.RptUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 即时库存报表插件，基于通用报表插件
 */
public final class RealBalRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener, HyperLinkClickListener {

	/**
	 * Key of the check box that, when ticked, fills the summary and quantity column fields from
	 * the report configuration and locks them. Its value at query time also decides whether the
	 * adjust-in and adjust-out buttons are shown.
	 */
	private static final String QUERY_TAIL_DIFF = "querytaildiff";

	/**
	 * 报表列头可过滤的列
	 **/
	private static final Set<String> HEADFILTER_SET = Stream.of("material", "materialgroup", "material_ref_name", "material_ref_modelnum",
			"warehouse", "location", "invstatus", "invtype", "unit", "baseunit", "unit2nd", "qty", "qty_lock", "qty_avb", "baseqty", "baseqty_lock",
			"baseqty_avb", "qty2nd", "qty2nd_lock", "qty2nd_avb", "lotnumber", "project", "producedate", "expirydate", "org", "ownertype", "keepertype")
			.collect(Collectors.toCollection(HashSet::new));

	/**
	 * 检测序列号主档
	 */
	private static final String CHECKSNMAINFILE = "checksnmainfile";

	/**
	 * 补录序列号
	 */
	private static final String SUPPLEMENTSN = "supplement";

	/**
	 * Form id opened by the check-serial-master-file operation through a generic form show
	 * parameter.
	 */
	private static final String PAGE_INVACCSNMAINFILE = "sbs_invaccsnmainfile";

	/**
	 * Form id opened by the supplement-serial operation. openSnInterface also queries it to find
	 * an existing record for the selected inventory id, whichever operation was chosen.
	 */
	private static final String PAGE_SNSUPPLEMENT = "sbs_snsupplement";

	/**
	 * 默认的主档类型ID
	 */
	private static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L;

	/**
	 * Created on first use by getRptForm and reused afterwards, so every delegated event works on
	 * the same helper and view.
	 */
	private RptForm localRptForm;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the helper lets it attach its own listeners to this view's controls. The
		// hyperlink listener added next sends cell clicks in the report grid to hyperLinkClick.
		getRptForm().register(this);
		ReportList reportlist = (ReportList) getView().getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}

	private RptForm getRptForm() {
		// Lazy creation, because the view is only asked for here, when the first event needs the
		// helper.
		if (localRptForm == null) {
			localRptForm = new RptForm(this.getView());
		}
		return localRptForm;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IReportView view = this.getView();
		// A query with no inventory organization or no grouping standard is refused before any
		// parameter is built.
		if (RptUtil.isNull(view, "invorg") || RptUtil.isNull(view, "groupstandard")) {
			return false;
		}
		ReportQueryParam param = this.getQueryParam();
		RealBalRptParam reportParam = buildReportParms();
		// Stored under the parameter class name. beforeQuery reads the same key, so the two keys
		// must match.
		param.getCustomParam().put(RealBalRptParam.class.getName(), reportParam);
		return true;
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// The helper works out the warehouse ids the query may use for the report entity. They are
		// put on the parameter built in verifyQuery.
		List<Long> warehouseIds = getRptForm().warehouseBeforeQuery(queryParam, getModel(), "im_real_bal_repo");

		RealBalRptParam rptParam = (RealBalRptParam) queryParam.getCustomParam().get(RealBalRptParam.class.getName());
		rptParam.setWareHouseIds(warehouseIds);

		// 启用总量预留且强控时，校验汇总依据维度
		boolean aggregate = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "getAggregate");
		Map<String, Boolean> totalAggQty = (Map<String, Boolean>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "totalAggQty");
		Map<String, String> controLevel = (Map<String, String>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "controLevel");
		// The dimension check runs only when the reservation service reports aggregation on, total
		// aggregation on for "showreport" and the control level "strongcon" for "showreport". Any
		// missing key in those maps would fail on unboxing.
		if (aggregate && totalAggQty.get("showreport").booleanValue() && "strongcon".equals(controLevel.get("showreport"))) {
			checkDim();
		}
		Boolean queryTailDiff = (Boolean)this.getModel().getValue(QUERY_TAIL_DIFF);
		// The adjust buttons make sense only for tail-difference rows, so they follow the check
		// box state at each query.
		if (queryTailDiff) {
			this.getView().setVisible(true, "bar_adjustin", "bar_adjustout");
		} else {
			this.getView().setVisible(false, "bar_adjustin", "bar_adjustout");
		}
	}

	private void checkDim() {
		// The summary columns are a comma list. Empty items, as in "material,,warehouse", are
		// dropped, leaving [material, warehouse].
		String showKeycols = (String)this.getModel().getValue("showkeycols");
		if (StringUtils.isNotEmpty(showKeycols)) {
			String[] showKeycolArr = showKeycols.split(",");
			List<String> showKeycolList = new ArrayList<String>(showKeycolArr.length);
			for (String value : showKeycolArr) {
				if (StringUtils.isNotEmpty(value)) {
					showKeycolList.add(value);
				}
			}
			List<String> aggregateField = (List<String>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "getAggregateField");
			// Maps each report column to its source column in the real-balance data block. An
			// empty map means no such block is configured, which is reported as an error.
			Map<String, String> repoColSrcColMap = getShowKeyMap();
			if (repoColSrcColMap.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("没有配置即时库存数据源。", "InvAccRptPlugin_12", "scmc-im-report", new Object[0]));
			}
			Map<String, String> colMap = (Map<String, String>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "colsBillMap");
			List<String> aggDimList = new ArrayList<String>(aggregateField.size());
			// Each aggregate field of the reservation service is turned into a source column
			// through colMap, so both lists hold names from the same source space.
			for (String colString : aggregateField) {
				String dim = colMap.get(colString);
				aggDimList.add(dim);
			}
			List<String> invDimList = new ArrayList<String>(showKeycolList.size());
			for (String showKey : showKeycolList) {
				String dim = repoColSrcColMap.get(showKey);
				invDimList.add(dim);
			}
			// Every summary column's source column must be one of the aggregate dimensions. For
			// example, if warehouse maps to a source column that no aggregate field maps to, the
			// query is stopped with an error. An unmapped column adds null, and that passes only
			// if aggDimList holds null too.
			if (!aggDimList.containsAll(invDimList)) {
				throw new KDBizException(ResManager.loadKDString("启用总量预留时，即时库存报表汇总依据不允许包含非总量预留维度，请修改汇总依据。", "InvAccRptPlugin_11", "scmc-im-report", new Object[0]));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The helper sets up the page while hiding the available, locked and id columns from the
		// filter grid.
		this.getRptForm().initPage(getRemoveFilterGridCols());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// 仅获取尾差库存字段单独处理
		if (QUERY_TAIL_DIFF.equals(name)) {
			// The tail-difference check box has its own handler and skips the helper's generic
			// handling.
			changeQueryTailDiff(e);
			return;
		}
		getRptForm().propertyChanged(e);
	}

	/**
	 * 勾选仅获取尾差库存：按报表配置将计算类型为A的列设为汇总依据、计算类型为B的列设为展示数量列，并将两者设为不可编辑。
	 * 反选：将汇总依据及展示数量列恢复为可编辑。
	 * @param e
	 */
	private void changeQueryTailDiff(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read, taken as the new boolean value of the check box.
		Object newValue = changeSet[0].getNewValue();
		// 反选
		if ((boolean) newValue == false) {
			// Unticking only unlocks the two column fields. The values written while it was ticked
			// stay.
			getView().setEnable(true, "showkeycols");
			getView().setEnable(true, "showqtycols");
			return;
		}
		// 选中
		ReportConf reportConf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());

		// The loop builds two comma lists in configuration order. For columns x(A), y(B) and z(A),
		// showkeycols becomes "x,z" and showqtycols "y". The counters i and j only decide whether
		// a comma goes first.
		StringBuilder showKeyBuilder = new StringBuilder();
		StringBuilder showQtyBuilder = new StringBuilder();
		List<BigTableColConf> bigTableColConfs = reportConf.getBigTableColConf();
		int i = 0;
		int j = 0;
		for (BigTableColConf colConf : bigTableColConfs) {
			if ("A".equals(colConf.getCalType())) {
				if (i > 0) {
					showKeyBuilder.append(",");
				}
				showKeyBuilder.append(colConf.getCol());
				i++;
			}
			if ("B".equals(colConf.getCalType())) {
				if (j > 0) {
					showQtyBuilder.append(",");
				}
				showQtyBuilder.append(colConf.getCol());
				j++;
			}

		}
		getModel().setValue("showkeycols",showKeyBuilder.toString());
		getModel().setValue("showqtycols", showQtyBuilder.toString());
		getView().setEnable(false, "showkeycols");
		getView().setEnable(false, "showqtycols");

		ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
		// The grid selects a row by default, so a row is already selected for the adjust
		// operations once data shows.
		reportList.setDefaultSelectRow(true);
	}

	/**
	 * A fresh parameter object is filled by the helper from the current page values on each
	 * verified query.
	 */
	private RealBalRptParam buildReportParms() {
		RealBalRptParam param = new RealBalRptParam();
		getRptForm().buildRptParam(param);
		return param;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent f7) {
		getRptForm().beforeF7Select(f7);
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent f7) {
		getRptForm().beforeF7Select(f7, getModel());
	}

	/**
	 * 获取初始化页面时过滤表格中要移除的字段集合。
	 **/
	private Set<String> getRemoveFilterGridCols() {
		// These columns are hidden from the initial filter grid. The list is passed to the
		// helper's page setup in afterCreateNewData.
		Set<String> removedPros = new HashSet<>();
		removedPros.add("qty_avb");
		removedPros.add("qty2nd_avb");
		removedPros.add("baseqty_avb");
		removedPros.add("qty_lock");
		removedPros.add("qty2nd_lock");
		removedPros.add("baseqty_lock");
		removedPros.add("id");
		return removedPros;
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		getRptForm().loadOtherEntryFilter(scheme);
	}

	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		// The FilterInfo argument is not used. The helper saves the auxiliary-property entry from
		// the model instead.
		getRptForm().saveEntryFilter("auxentry");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		getRptForm().closedCallBack(evt);
	}

	@Override
	public void click(EventObject evt) {
		getRptForm().click(evt, this);
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		super.setSortAndFilter(list);
		// Columns in HEADFILTER_SET get a filter on their column header. Other columns keep
		// whatever the base class set.
		for (SortAndFilterEvent event : list) {
			if (HEADFILTER_SET.contains(event.getColumnName())) {
				event.setFilter(true);
			}
		}
	}

	/**
	 * 按钮点击逻辑
	 * 
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The operation keys are matched after the operation has run. Each serial operation opens
		// its own page from the one selected row.
		switch (operateKey) {
			case CHECKSNMAINFILE:
				openSnInterface(PAGE_INVACCSNMAINFILE);
				break;
			case SUPPLEMENTSN:
				openSnInterface(PAGE_SNSUPPLEMENT);
				break;
			default:
				break;
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// The adjust operations are handled in the before event: the bill page is built and shown
		// from the selected rows.
		if ("adjustin".equals(operateKey) || "adjustout".equals(operateKey)) {
			buildOtherInOutBill(operateKey, args);
		} else if ("adjustin_setting".equals(operateKey) || "adjustout_setting".equals(operateKey)) {
			openSettingForm(operateKey, args);
		}
	}

	private void openSettingForm(String opKey, BeforeDoOperationEventArgs args) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_taildiffadjust_setting");
		// The operation key is passed on so the settings form can tell the inbound setting from
		// the outbound one. The caption is chosen the same way.
		showParameter.setCustomParam("opkey", opKey);
		showParameter.setCaption("adjustin_setting".equals(opKey) ? 
				ResManager.loadKDString("尾差调整入库设置","RealBalTailDiffAdjustHelper_10", "scmc-im-report", new Object[0]) :
				ResManager.loadKDString("尾差调整出库设置","RealBalTailDiffAdjustHelper_11", "scmc-im-report", new Object[0])
				);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void buildOtherInOutBill(String opKey, BeforeDoOperationEventArgs args) {
		// 1. 获取勾选行
		ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
		int[] selectedRows = reportList.getEntryState().getSelectedRows();
		// 校验用户数据的合法性
		DynamicObject commonMapConfig = RealBalTailDiffAdjustHelper.checkData(args, selectedRows);
		if (commonMapConfig == null) {
			return;
		}
		// 2. 根据映射配置，获取其他入/出库单字段值
		Map<String, String> colsMapping = RealBalTailDiffAdjustHelper.getMapping(commonMapConfig);
		// 3.构建参数并弹窗
		BillShowParameter showParameter = RealBalTailDiffAdjustHelper.buildAdjustBill(reportList, colsMapping, opKey);
		// The builder may return null, and then no bill page is opened.
		if (showParameter != null) {
			getView().showForm(showParameter);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// 设置辅助属性分录的可编辑状态
		AuxptyFilterHelper.setAuxEntryEnable(getModel(), getView());
	}

	private void openSnInterface(String baseDataName){
		ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
		int[] selectedRows = reportList.getEntryState().getSelectedRows();
		IReportListModel reportModel =  reportList.getReportModel();
		// Exactly one selected row is required: none or more than one shows a tip and stops.
		if (selectedRows.length == 0){//校验 是否勾选数据
			getView().showTipNotification( ResManager.loadKDString("请选择数据后进行操作。", "InvAccRptPlugin_5", "scmc-im-report", new Object[0]));
			return;
		}
		if (selectedRows.length > 1){//校验 是否选择1行数据
			getView().showTipNotification( ResManager.loadKDString("只能选择一行数据进行操作。", "InvAccRptPlugin_13", "scmc-im-report", new Object[0]));
			return;
		}
		DynamicObject rowData = reportModel.getRowData(selectedRows[0]);
		// A selected index with no row data is treated the same as no selection.
		if (rowData == null){
			getView().showTipNotification(ResManager.loadKDString("请选择数据后进行操作。", "InvAccRptPlugin_5", "scmc-im-report", new Object[0]));
			return;
		}
		// The row must have all these columns, which means the summary columns must include them.
		// Otherwise the serial pages could not get their parameters.
		if (!rowData.containsProperty("id")
				|| !rowData.containsProperty("material")
				|| !rowData.containsProperty("auxpty")
				|| !rowData.containsProperty("unit")
				|| !rowData.containsProperty("warehouse")
				|| !rowData.containsProperty("location")
				|| !rowData.containsProperty("baseqty")
				|| !rowData.containsProperty("lotnumber")
				|| !rowData.containsProperty("org")){//校验 是否包含物料、库存id、辅助属性、单位、仓库、仓位、批号、基本数量、库存组织
			getView().showTipNotification( ResManager.loadKDString("请勾选汇总依据中的即时库存ID、物料、辅助属性、计量单位、仓库、仓位、基本数量、批号和库存组织字段。", "RealBalRptForm_1", "scmc-im-report", new Object[0]));
			return;
		}else{
		    //--------将序列号需要的参数进行赋值--START--------
			Long id = rowData.getLong("id");
			DynamicObject material = rowData.getDynamicObject("material");
			Long invorg = (Long) (rowData.getDynamicObject("org")).getPkValue();//库存组织
			// Base data that is empty in the row is passed as id 0, not null. The organization, by
			// contrast, is read without a null check.
			long materialId = material == null ? 0 : ((Long) material.getPkValue()).longValue();
			DynamicObject auxproperty = rowData.getDynamicObject("auxpty");
			long auxpty = auxproperty == null ? 0 : ((Long) auxproperty.getPkValue()).longValue();
			DynamicObject unit = rowData.getDynamicObject("unit");
			long unitId = unit == null ? 0 : ((Long) unit.getPkValue()).longValue();
			DynamicObject warehouse = rowData.getDynamicObject("warehouse");
			long warehouseId = warehouse == null ? 0 : ((Long) warehouse.getPkValue()).longValue();
			DynamicObject location = rowData.getDynamicObject("location");
			long locationId = location == null ? 0 : ((Long) location.getPkValue()).longValue();
			String lotnum = rowData.getString("lotnumber");
			long qty = rowData.getLong("baseqty");
			// The same map goes to both serial pages. "formId" is also the key the generic form
			// show parameter reads to choose the form to open.
			Map<String, Object> stringObjectHashMap = new HashMap<>();
			stringObjectHashMap.put("formId",baseDataName);
			stringObjectHashMap.put("billtype",baseDataName);
			stringObjectHashMap.put("invaccid", id);
			stringObjectHashMap.put("material", materialId);
			stringObjectHashMap.put("auxpty", auxpty);
			stringObjectHashMap.put("unitid", unitId);
			stringObjectHashMap.put("warehouseid", warehouseId);
			stringObjectHashMap.put("locationid", locationId);
			stringObjectHashMap.put("qty", qty);
			stringObjectHashMap.put("lotnum", lotnum);
			stringObjectHashMap.put("invorg", invorg);
			// An existing supplement record is looked up by the row's inventory id. It only
			// matters on the supplement branch.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PAGE_SNSUPPLEMENT, "id",new QFilter[] { new QFilter("invaccid", "=", id) });
			if (PAGE_SNSUPPLEMENT.equals(baseDataName)){//补录序列号
				BaseShowParameter baseShowParameter = new BaseShowParameter();
				baseShowParameter.setCaption( ResManager.loadKDString("补录序列号", "InvAccRptPlugin_7", "scmc-im-report", new Object[0]));
				baseShowParameter.setFormId(PAGE_SNSUPPLEMENT);
				// With an existing record, that record opens. Without one, the page opens with no
				// primary key and the custom parameters to fill it.
				if (dynamicObject != null){
					Object pagePkValue = dynamicObject.getPkValue();//如果已经有数据了则打开单据数据
					baseShowParameter.setPkId(pagePkValue);
				}
				baseShowParameter.setCustomParams(stringObjectHashMap);
				baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(baseShowParameter);
			}else{//检测序列号主档
				FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(stringObjectHashMap);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCaption(ResManager.loadKDString("序列号", "InvAccRptPlugin_6", "scmc-im-report", new Object[0]));
				getView().showForm(formShowParameter);
			}
		//-------将序列号需要的参数进行赋值--END----
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String key = e.getFieldName();
		DynamicObject row = RptUtil.getRptRowData(e);
		// Material and warehouse open their base data. Lot number goes to the lot master file,
		// quantity to the detail report, and the locked base quantity to the reservation records.
		// Other columns do nothing.
		if ("material".equals(key)) {
			createBaseDataView(row.getDynamicObject(key).getPkValue(), "bd_material");
		} else if ("lotnumber".equals(key)) {
			showLotForm(row);
		} else if ("qty".equals(key)) {
			showDetailRpt(e);
		} else if ("warehouse".equals(key)) {
			createBaseDataView(row.getDynamicObject(key).getPkValue(), "bd_warehouse");
		} else if ("baseqty_lock".equals(key)) {
			openReserveView(row);
		}
	}

	/**
	 * 锁定数量超链接至预留记录列表
	 */
	private void openReserveView(DynamicObject rowData) {
		ReportQueryParam param = this.getQueryParam();
		Map<String, QFilter> commFilter = param.getFilter().getCommFilter();
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
		String showKeycols = (String)this.getModel().getValue("showkeycols");
		// Called without an empty check, so the summary columns must have a value when the locked
		// quantity link is clicked.
		String[] showKeycolArr = showKeycols.split(",");
		List<String> showKeycolList = new ArrayList<String>(showKeycolArr.length);
		for (String value : showKeycolArr) {
			if (StringUtils.isNotEmpty(value)) {
				showKeycolList.add(value);
			}
		}
		//获取即时库存和总量预留的字段映射
		Map<String, String> repoColSrcColMap = getShowKeyMap();
		// colMap turns a source column into a reservation field name. Reservation fields carry an
		// "s_" prefix, checked below against invFieldMap.
		Map<String, String> colMap =  (Map<String, String>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "colsMap");
		// 总量预留的字段Map
		Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
		// Only reservations against the real-balance object are listed. Each later condition
		// narrows this filter with "and".
		QFilter fs = new QFilter("bal_obj", "=", "im_inv_realbalance");
		//	存放此时的库存组织
		List<Object> orgId = new ArrayList<>(filterItems.size());
		// The selected inventory organizations become an "in" condition on the reservation field
		// mapped from the report's org column.
		for (FilterItemInfo filterItem : filterItems) {
			if ("invorg".equals(filterItem.getPropName())) {
				DynamicObjectCollection value = (DynamicObjectCollection) filterItem.getValue();
				for (DynamicObject dynamicObject : value) {
					orgId.add(dynamicObject.getPkValue());
				}
				fs.and(new QFilter("s_" + colMap.get(repoColSrcColMap.get("org")), "in", orgId));
			}
		}

		// 判断是否有过滤条件
		if (commFilter.size() > 0) {
			QFilter qFilter = commFilter.get("im_real_bal_repo");
			// 对于过滤条件中的key做转换
			if (qFilter != null) {
				// 判断这个字段的key是否在总量预留中找到，这里是多对一
				String newFild = ArrToString(qFilter, colMap, repoColSrcColMap, invFieldMap);
				// 在总量预留中找不到对应字段时，将条件替换为恒真条件
				if (StringUtils.isEmpty(newFild)) {
					// A condition with no reservation field becomes the always-true 1 = 1. This
					// keeps the and/or structure of the filter while dropping that condition.
					qFilter.__setProperty("1");
					qFilter.__setCP("=");
					qFilter.__setValue(1);
				} else {
					qFilter.__setProperty("s_" + newFild);
				}
				// Nested conditions are mapped the same way, each one on its own. Without this,
				// they would keep report column names that do not exist in the reservation entity.
				List<QFilter.QFilterNest> nests = qFilter.getNests(true);
				for (QFilter.QFilterNest nest : nests) {
					QFilter filter = nest.getFilter();
					String newFilds = ArrToString(filter, colMap, repoColSrcColMap, invFieldMap);
					if (StringUtils.isEmpty(newFilds)) {
						filter.__setProperty("1");
						filter.__setCP("=");
						filter.__setValue(1);
					} else {
						filter.__setProperty("s_" + newFilds);
					}
				}
				fs.and(qFilter);
			}
		}
		/* 构建点显示列的条件进行过滤 */
		for (String showKey : showKeycolList) {
			// 获取显示列所对应的总量预留的字段名
			String recordFiled = colMap.get(repoColSrcColMap.get(showKey));
			// 若字段在总量预留中有对应，即在总量预留中找到了，且此字段不为空
			if (invFieldMap.containsKey("s_" + recordFiled) && StringUtils.isNotEmpty(recordFiled)) {
				// 获取行数据
				Object showObj = rowData.get(showKey);
				// Base data matches by primary key, empty values match 0, and plain values match
				// as they are. So each reservation record must agree with the clicked row on every
				// mapped dimension.
				if (showObj instanceof DynamicObject) {
					long pkValue = (long) ((DynamicObject) showObj).getPkValue();
					fs.and(new QFilter("s_" + recordFiled, "=", pkValue));
				} else if (showObj == null) {
					fs.and(new QFilter("s_" + recordFiled, "=", 0));
				} else {
					fs.and(new QFilter("s_" + recordFiled, "=", showObj));
				}
			}
		}
		// 按仓库过滤
		ReportQueryParam queryParam = this.getQueryParam();
		List<Long> warehouseIds = getRptForm().warehouseBeforeQuery(queryParam, getModel(), "im_real_bal_repo");
		// Adding 0 also lets through reservations with no warehouse. The list the helper returns
		// is changed here.
		warehouseIds.add(0L);
		fs.and(new QFilter("s_warehouse", "in", warehouseIds));
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		showParameter.setBillFormId("msmod_reserve_record");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The list opens in a new main tab with its filter panels hidden, so the user cannot drop
		// the built filter.
		showParameter.getListFilterParameter().setFilter(fs);
		getView().showForm(showParameter);
	}

	/**
	 * @return 获取即时库存的字段名到业务单据的字段名的映射
	 */
	private Map<String, String> getShowKeyMap() {
		// 即时库存报表配置
		ReportConf reportConf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
		List<SrcBlockConf> srcBlockConf = reportConf.getSrcBlockConf();
		Map<String, String> showKeyMap = new HashMap<>(16);
		// The first source block whose entity is real balance wins. Without one, an empty map
		// comes back, which checkDim reports as missing configuration.
		for (int i = 0; i < srcBlockConf.size(); i++) {
			SrcBlockConf srcBlock = srcBlockConf.get(i);
			if ("im_inv_realbalance".equals(srcBlock.getSrcEntity())) {
				return srcBlockConf.get(i).getRepoColSrcColMap();
			}
		}
		return showKeyMap;
	}

	/**
	 * 将即时库存的字段名为总量预留的字段名做转换
	 *
	 * @param qFilter
	 *            即时库存的过滤条件
	 * @param colMap
	 *            业务单据字段名到总量预留的字段名映射
	 * @param repoColSrcColMap
	 *            即时库存的字段名到业务单据的字段名的映射
	 * @param invFieldMap
	 *            总量预留的字段Map
	 * @return 转换后的字段名，总量预留中无对应字段时返回null
	 */
	private String ArrToString(QFilter qFilter, Map<String, String> colMap, Map<String, String> repoColSrcColMap,
			Map<String, IDataEntityProperty> invFieldMap) {
		// 获取过滤条件的key值
		String[] split = qFilter.getProperty().split("\\.");
		// 获得总量预留中的字段名
		String recordFild = colMap.get(repoColSrcColMap.get(split[0]));
		// If either map lookup finds nothing, the name checked is "s_null". That fails unless the
		// reservation entity has such a field.
		if (!invFieldMap.containsKey("s_" + recordFild)) {
			// 即时库存有这个字段，总量预留没有
			return null;
		}
		split[0] = recordFild;
		// 将特殊字段名拼接起来，用于结构化赋值，返回结果
		return StringUtils.join(split, ".");
	}

	/**
	 * 数量超链接至明细报表
	 */
	private void showDetailRpt(HyperLinkClickEvent e) {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("im_detail_rpt");
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		OpenDetailParam param = buildOpenDetailParam(e);
		// The parameter goes as a JSON string under the class name, so the detail report must read
		// it back with the same key and type.
		rsp.setCustomParam(OpenDetailParam.class.getName(), SerializationUtils.toJsonString(param));
		getView().showForm(rsp);
	}

	private OpenDetailParam buildOpenDetailParam(HyperLinkClickEvent e) {
		OpenDetailParam param = new OpenDetailParam();
		RptForm rptForm = getRptForm();
		DynamicObject data = this.getModel().getDataEntity();

		// 库存组织
		param.setOrgId(rptForm.getOrgIds());
		// 业务、财务日期
		Date now = new Date();
		// The default date range is the last seven days including today. For example, a click on
		// the 10th gives the 4th to the 10th. A row with both produce and expiry dates replaces it
		// later.
		param.setDateFrom(DateUtils.addDays(now, -6));
		param.setDateTo(now);
		// 维度
		param.setGroupStandard(data.getDynamicObject("groupstandard").getLong("id"));
		param.setGroupFrom(RptUtil.getBaseDataObjIds(this.getView(), "groupfrom"));
		DynamicObject baseData = data.getDynamicObject("groupto");
		if (baseData != null) {
			param.setGroupTo(baseData.getPkValue());
		}
		param.setMaterialFrom(RptUtil.getBaseDataObjIds(this.getView(), "materialfrom"));
		baseData = data.getDynamicObject("materialto");
		if (baseData != null) {
			param.setMaterialTo(baseData.getPkValue());
		}
		param.setMaterialType(data.getString("materialtype"));
		// 展示数量列
		param.setShowQtys(data.getString("showqtycols"));
		// 公共过滤条件
		FilterGrid grid = (FilterGrid) this.getControl("commonfs");
		// The live filter condition of the common filter grid is taken. reBuildReportParms adds
		// the row's dimension conditions to it.
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		param.setCondition(condition);
		// 重新构建过滤条件
		reBuildReportParms(param, e);
		return param;
	}

	private void reBuildReportParms(OpenDetailParam param, HyperLinkClickEvent e) {
		DynamicObject rowData = RptUtil.getRptRowData(e);
		String lineType = rowData.getString("linetype");
		Set<String> dimCols = null;
		// A detail row, or a row with no line type, takes its dimensions from the summary columns.
		// A summary row takes them from the subtotal columns. Any other line type adds no
		// dimensions.
		if (lineType == null || "0".equals(lineType)) {// 明细行
			dimCols = ReportUtil.parseCombColVal(getModel(), "showkeycols");
		} else if ("1".equals(lineType)) {// 汇总行
			dimCols = ReportUtil.parseCombColVal(getModel(), "sumkeycols");
		} else {
			dimCols = Collections.emptySet();
		}

		// Each dimension handled on its own is removed from the set, so the generic loop below
		// does not add it again as a filter row.
		dimCols.remove("id");
		// 库存组织
		if (dimCols.remove("org")) {
			DynamicObject org = rowData.getDynamicObject("org");
			if (org != null) {
				List<Long> orgId = param.getOrgId();
				// The helper's organization list is cleared and refilled, so the detail report is
				// limited to the clicked row's organization.
				orgId.clear();
				orgId.add(org.getLong("id"));
			}
		}

		if (dimCols.remove("materialgroup")) {// 物料分组
			DynamicObject group = rowData.getDynamicObject("materialgroup");
			if (group != null) {
				List<Object> groupIds = param.getGroupFrom();
				groupIds.clear();
				Object id = group.getPkValue();
				groupIds.add(id);
				param.setGroupTo(id);
			}
		}
		if (dimCols.remove("material")) {// 物料
			DynamicObject material = rowData.getDynamicObject("material");
			if (material != null) {
				List<Object> materialIds = param.getMaterialFrom();
				materialIds.clear();
				Object id = material.getPkValue();
				materialIds.add(id);
				param.setMaterialTo(id);
			}
		}
		// If the row has an auxiliary-property dimension, that single id is used. Otherwise the
		// auxiliary-property filter entered on this page is passed on instead.
		if (dimCols.remove("auxpty")) {// 物料辅助属性
			DynamicObject auxpty = rowData.getDynamicObject("auxpty");
			if (auxpty != null) {
				param.setAuxptyId(auxpty.getLong("id"));
			}
			param.setAuxptyInfos(null);
		} else {
			param.setAuxptyId(null);
			param.setAuxptyInfos(getAuxptyInfos());
		}
		Date producedate = rowData.getDate("producedate");
		Date expirydate = rowData.getDate("expirydate");
		// Produce and expiry dates replace the default date range only when both are present.
		if (producedate != null && expirydate != null) {
			param.setDateFrom(producedate);
			param.setDateTo(expirydate);
		}

		// 公共过滤
		FilterGrid grid = (FilterGrid) this.getControl("commonfs");
		MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
		FilterCondition condition = param.getCondition();

		Object obj = null;
		IDataEntityProperty pro = null;
		SimpleFilterRow filterRow = null;
		String dimColName = null;
		boolean isBaseData = false;
		for (String dimCol : dimCols) {
			filterRow = new SimpleFilterRow();
			filterRow.setLogic("0");
			obj = rowData.get(dimCol);
			// Properties are looked up on the filter grid's entity, not on the report row.
			// Flexible properties are skipped because the auxiliary property is already handled.
			pro = type.findProperty(dimCol);
			if (pro instanceof FlexProp) {
				continue;// 跳过辅助属性，
			}
			isBaseData = (pro instanceof BasedataProp);// 是否是基础资料字段
			// Base data is compared by its number, so for example warehouse becomes
			// "warehouse.number", and the value is read from the row with the same path.
			dimColName = isBaseData ? (dimCol + ".number") : dimCol;
			if (obj == null) {
				filterRow.setFieldName(dimColName);
				// An empty value becomes an is-null condition, chosen by property type. A set
				// value becomes one equality row.
				filterRow.setCompareType(getIsNull(pro));
			} else {
				filterRow.setFieldName(dimColName);
				filterRow.setCompareType(getEqual(pro));
				List<FilterValue> vals = new ArrayList<>(1);
				FilterValue fVal = new FilterValue();
				Object val = rowData.get(dimColName);
				// Dates are formatted with the property's own date format, so the filter value is
				// a string.
				if (pro instanceof DateTimeProp && val instanceof Date) {
					val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
				}
				fVal.setValue(val);
				vals.add(fVal);

				filterRow.setValue(vals);
			}
			condition.getFilterRow().add(filterRow);
		}
	}

	/**
	 * 转换物料辅助属性分录
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getAuxptyInfos() {
		DynamicObjectCollection entry = this.getModel().getEntryEntity("auxentry");
		List<Map<String, Object>> infos = new ArrayList<>(entry.size());
		Map<String, Object> info = null;
		DynamicObject auxproperty = null;
		// Each auxiliary-property entry row becomes one map. Base data ids in the multi-select
		// detail become a JSON array string, or null when the helper returns null.
		for (DynamicObject row : entry) {
			info = new HashMap<>(8);
			auxproperty = row.getDynamicObject("auxproperty");
			info.put("auxproperty", auxproperty == null ? null : auxproperty.getPkValue());
			info.put("auxdetailbasebd", row.getString("auxdetailbasebd"));
			info.put("auxdetailbasebdid", row.getString("auxdetailbasebdid"));
			info.put("auxdetailtxt", row.getString("auxdetailtxt"));
			List<Object> baseDataIds = RptUtil.getBaseDataIds(row.getDynamicObjectCollection("auxdetailbd"));
			info.put("auxdetailbd", baseDataIds == null ? null : JSON.toJSONString(baseDataIds));
			infos.add(info);
		}
		return infos;
	}

	/**
	 * Item-class properties get the item-class null test, item-class type properties the combo-box
	 * null test, and all others the plain null test.
	 */
	private String getIsNull(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		} else if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.COMBOBOXISNULL.getId();
		} else {
			return CompareTypeEnum.ISNULL.getId();
		}
	}

	/**
	 * This follows the same property-type split as getIsNull, using the item-class, check-box or
	 * plain equality type.
	 */
	private String getEqual(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		} else if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.CHECKBOXEQUAL.getId();
		} else {
			return CompareTypeEnum.EQUAL.getId();
		}
	}

	/**
	 * 批号超链接至批号主档
	 */
	private void showLotForm(DynamicObject rowData) {
		if (!LotMainFileHelper.isUseLotMainFile()) {
			this.getView().showTipNotification(ResManager.loadKDString("未启用批号主档", "InvAccRptPlugin_10", "scmc-im-report", new Object[0]));
			return;
		}
		String showKeyCols = (String) this.getModel().getValue("showkeycols"); // 汇总依据
		DynamicObject materialDy = rowData.getDynamicObject("material");
		if (materialDy == null) {
			// The tip tells why the material is missing: either it is not among the summary
			// columns, or the row's value is empty.
			if (!showKeyCols.contains("material")) {
				this.getView().showTipNotification(ResManager.loadKDString("查询批号时，汇总依据中必须选中“物料”。", "InvAccRptPlugin_16", "scmc-im-report", new Object[0]));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("查询批号时，当前选中行的“物料”字段不能为空。", "InvAccRptPlugin_17", "scmc-im-report", new Object[0]));
			}
			return;
		}

		String lotnum = rowData.getString("lotnumber");
		Object materialid = materialDy.getPkValue();
		int unqCtrl = LotMainFileHelper.getUnqctrl();

		// A lot master record is matched by lot number, material and the fixed default master file
		// type.
		QFilter filter = new QFilter("number", "=", lotnum).and("material", "=", materialid).and("masterfiletype", "=",
				DEFAULT_MASTERFILETYPEID);
		// 唯一值范围包含组织时，需按创建组织过滤
		if (unqCtrl == 3 || unqCtrl == 4) {
			IDataEntityProperty orgProp = rowData.getDataEntityType().getProperties().get("org");
			// The org property is looked up on the row's entity type. If it is missing, a tip is
			// shown chosen by whether the summary columns name the organization.
			if (orgProp == null) {
				if (!showKeyCols.contains("org")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("批号唯一值范围配置包含组织时，汇总依据中必须选中“库存组织”。", "InvAccRptPlugin_14", "scmc-im-report", new Object[0]));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("批号唯一值范围配置包含组织时，当前选中行的“库存组织”字段不能为空。", "InvAccRptPlugin_15",
							"scmc-im-report", new Object[0]));
				}
				return;
			}
			Object orgid = rowData.getDynamicObject("org").getPkValue();
			filter.and("createorg", "=", orgid);
		}
		// Only the id is queried. With no match, a tip is shown and nothing opens.
		DynamicObject lot = QueryServiceHelper.queryOne("bd_lot", "id", filter.toArray());
		if (lot == null) {
			this.getView().showTipNotification(ResManager.loadKDString("查询不到批号主档", "InvAccRptPlugin_9", "scmc-im-report", new Object[0]));
			return;
		}
		Object lotid = lot.getLong("id");
		createBaseDataView(lotid, "bd_lot");
	}

	private void createBaseDataView(Object pkValue, String entityid) {
		IFormView view = this.getView();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setPkId(pkValue);
		parameter.getOpenStyle().setTargetKey("tabap");
		parameter.setParentFormId(view.getFormShowParameter().getFormId());
		parameter.setStatus(OperationStatus.VIEW);
		// Pages open read-only. Material opens in a modal window, and warehouse and lot records
		// open in a new main tab.
		parameter.getOpenStyle().setShowType("bd_material".equals(entityid) ? ShowType.Modal : ShowType.MainNewTabPage);
		parameter.setAppId(null);
		parameter.setFormId(entityid);
		this.getView().showForm(parameter);
	}
}
