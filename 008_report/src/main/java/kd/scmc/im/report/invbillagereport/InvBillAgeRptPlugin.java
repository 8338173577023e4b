/*
 * Drives the query form of an inventory age report. At open it checks the user's permitted,
 * stock-enabled inventory organizations and stores their ids in a custom parameter, and on new
 * data it fills defaults for organization, end date, age groups and material group standard. Two
 * entry grids carry extra filters: entry1 holds bill type, business type and inventory scheme
 * combinations to exclude, and entry2 holds age intervals whose captions are rebuilt from interval
 * days when rows are added or deleted. Before each query, entry1 becomes the "nostatistical"
 * filter item, entry2 becomes the "intervaldays" filter item plus dynamic quantity columns, and
 * columns are hidden according to the unit toggle and the reference quantities.
 */
package kd.scmc.im.report.invbillagereport;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.report.common.AnalyseReportConst;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.helper.OwnerTypeViewHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 库龄分析表报表查询插件
 * 
 */
public class InvBillAgeRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The event source is the show parameter, so the permission check runs before the form is
		// built and any exception it throws propagates out of this event.
		ReportShowParameter showParameter = (ReportShowParameter) e.getSource();
		String formid = showParameter.getFormId();
		/* 权限过滤 */
		doBillPermission(showParameter, formid);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each listed field key routes its F7 selection events to beforeF7Select below.
		FormUtils.addF7Listener(this,
				new String[] { "orghead", "accountownerfrom", "supplierownerfrom", "customerownerfrom", "ownerto",
						"materialgroupfrom", "materialgroupto", "materialnumberfrom", "materialnumberto",
						"warehousefrom", "warehouseto", "locationfrom", "locationto", "projectfrom", "projectto",
						"biztypeentry", "invschemeentry", "materialgroupstandard", "billtypeentry", "ivntypehead",
						"configuredcodeto", "tracknumberto" });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// A new helper bound to the current view is created for every event, and "orghead" is
		// passed as the organization field key.
		InvBillAgeRptBeforeF7Select baseInvBillAgeRptBeforeF7Select = new InvBillAgeRptBeforeF7Select(this.getView());
		baseInvBillAgeRptBeforeF7Select.beforeF7Select(e, "orghead");

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Every property change is delegated to a new helper bound to the current view, so this
		// class keeps no state between changes.
		InvBillAgeRptPropChanged baseInvBillAgeRptPropChanged = new InvBillAgeRptPropChanged(this.getView());
		baseInvBillAgeRptPropChanged.propertyChanged(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 所有者相关界面规则适配
		OwnerTypeViewHelper.setEnableUI(this.getModel(), this.getView());
	}

	/**
	 * Age groups are initialized after the date and rely on entry2 already having rows 0 and 1.
	 * The reset handling runs last and re-enables the "to" fields.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		/* 初始化库存组织 */
		ReportCommonFilterOrChangeOp.initOrg(this.getView(), "orghead");
		/* 初始化截止日期 */
		initDate();
		/* 初始化账龄分组 */
		initInvageGroup();
		/* 初始化物料分组标准 */
		initStandard();
		/** 重置按钮事件处理 */
		handleResetButtonEvent();
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// The order matters: the exclusion filter and the interval filter must be on the filter
		// before the query runs. Dynamic columns are appended to the live column list of
		// "reportlistap" before hiding is applied.
		super.beforeQuery(queryParam);
		/* 获取不需要统计的单据类型,业务类型,及库存事务 拼接成符合要求的字符串……过滤掉 */
		addNoStatisticalBillParams(queryParam);
		/* 按控制台界面显示 动态设置列,显示在不同组的账龄区间 */
		FilterInfo filterInfo = queryParam.getFilter();
		ReportList reportList = (ReportList) this.getControl("reportlistap");
		List<AbstractReportColumn> columns = reportList.getColumns();
		/* 1、取出分组 */
		setNeedHiddenColumn(columns, dynamicSetCloumns(queryParam, columns));
		/* 参照数量处理 */
		setNeedHiddenColumn(columns, hanldeSumrefColumn(filterInfo));
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// The new row is taken to be the last one, and its caption is derived from the previous
		// row's end day plus that row's interval days.
		if ("entry2".equals(e.getEntryProp().getName())) {
			int rowIndex = getModel().getEntryRowCount("entry2") - 1;
			String prefixString = (String) getModel().getValue("invagegroup", rowIndex - 1);
			if (StringUtils.isEmpty(prefixString)) {
				return;
			}
			String lastValue = null;
			// 取上一行账龄区间的结束天数
			if (prefixString.contains("days")) {
				// Takes the number between the connector and the unit in the previous row's
				// caption; an open-ended caption has no connector and is read from its start.
				String connector = ResManager.loadKDString("to", "InvBillAgeRptPlugin_0", "scmc-im-report", new Object[0]);
				int connectorIndex = prefixString.indexOf(connector);
				lastValue = prefixString.substring(connectorIndex < 0 ? 0 : connectorIndex + connector.length(),
						prefixString.indexOf(ResManager.loadKDString("days", "InvBillAgeRptPlugin_1", "scmc-im-report", new Object[0]))).trim();
			} else {
				// Reads the digits between "到" and "天". For "0到6天" this gives "6", and for a
				// caption without "到" indexOf returns -1, so reading starts at 0.
				lastValue = prefixString.substring(prefixString.indexOf(ResManager.loadKDString("到", "InvBillAgeRptPlugin_0", "scmc-im-report", new Object[0])) + 1,
						prefixString.indexOf(ResManager.loadKDString("天", "InvBillAgeRptPlugin_1", "scmc-im-report", new Object[0])));
			}
			Integer prefixRowIntervaldaysValue = (Integer) getModel().getValue("intervaldays", rowIndex - 1);
			// 新增行的账龄区间名称不可编辑
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "invagegroup" });
			// Example: previous row "0到6天" with intervaldays 7 gives 6 + 7 = 13, so the new row
			// reads "13天及以上".
			int totalDay = Integer.parseInt(lastValue) + prefixRowIntervaldaysValue;
			// 设置当前行账龄区间名称的值
			getModel().setValue("invagegroup", String.format(ResManager.loadKDString("%1$s天及以上", "InvBillAgeRptPlugin_2", "scmc-im-report", new Object[0]), totalDay),
					rowIndex);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Throwing rejects the deletion, so entry1 always keeps at least one row.
		if ("entry1".equals(e.getEntryProp().getName())) {
			// 不能删除全部行
			DynamicObjectCollection entry1Entity = getModel().getEntryEntity("entry1");
			int reffectedRows = e.getRowIndexs().length;
			if (entry1Entity.size() == reffectedRows) {
				throw new KDBizException(ResManager.loadKDString("第一行为保留行,如若要删除,请手工删除该行数据", "InvBillAgeRptPlugin_4", "scmc-im-report", new Object[0]));
			}
		}

		if ("entry2".equals(e.getEntryProp().getName())) {
			// 每次只能删除一行
			int[] rowIndexs = e.getRowIndexs();
			if (rowIndexs.length != 1) {
				throw new KDBizException(ResManager.loadKDString("不能一次性删除多行，请一行行删除", "InvBillAgeRptPlugin_9", "scmc-im-report", new Object[0]));
			}
			// Rows 0 and 1 are the fixed first interval and open-ended interval. Together with the
			// one-row rule, entry2 never drops below two rows through deletion.
			if (rowIndexs[0] == 0 || rowIndexs[0] == 1) {
				throw new KDBizException(ResManager.loadKDString("第一行和第二行为保留行，不能删除", "InvBillAgeRptPlugin_10", "scmc-im-report", new Object[0]));
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// After a deletion, every entry2 caption is rebuilt from the interval days so the ranges
		// stay contiguous.
		if ("entry2".equals(e.getEntryProp().getName())) {
			// 账龄区间的值保持一致性
			// 默认值
			String sbFirst = ResManager.loadKDString("0到X天", "InvBillAgeRptPlugin_5", "scmc-im-report", new Object[0]);
			// From the localized template, the connector is taken as the character at index 1 and
			// the unit as the last character. For "0到X天" these are "到" and "天".
			String secondString = sbFirst.substring(1, 2);
			String fourString = sbFirst.substring(sbFirst.length() - 1);
			// 处理英文格式
			if (sbFirst.toLowerCase().contains("to")) {
				secondString = "to";
				StringBuffer sb = new StringBuffer(sbFirst.trim());
				sb.replace(1, 4, " to X ");
				sbFirst = sb.toString();
				// 重新赋值
				fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
			}
			String sbSuffix = "";
			DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity("entry2");
			if (entry2Entity == null || entry2Entity.isEmpty()) {
				return;
			}
			int size = entry2Entity.size();
			for (int i = 0; i < size; i++) {
				int invagegroup = ((DynamicObject) entry2Entity.get(i)).getInt("intervaldays");
				if (i == 0) {
					// Row 0 ends at its interval days minus one. For example, intervaldays 7 gives
					// "0到6天".
					sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
					getModel().setValue("invagegroup", sbFirst, i);
					sbSuffix = sbFirst;
				} else if (i == size - 1) {
					// 保留最后一个区间值,修改其区间值
					String lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
					int totalDay = Integer.parseInt(lastValue) + 1;
					DataChangeHelper.setValue(this.getModel(), "invagegroup",
							String.format(ResManager.loadKDString("%1$s天及以上", "InvBillAgeRptPlugin_2", "scmc-im-report", new Object[0]), totalDay), i, false);
					// 天数取消
					DataChangeHelper.setValue(this.getModel(), "intervaldays", null, i, false);
				} else {
					// 根据上一行的结束天数计算本行区间
					String lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
					// 按当前语言格式重新拼装
					String tmp = null;
					if ("to".equals(secondString)) {
						tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " " + (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
					} else {
						tmp = (Integer.parseInt(lastValue) + 1) + secondString + (Integer.parseInt(lastValue) + invagegroup) + fourString;
					}
					DataChangeHelper.setValue(this.getModel(), "invagegroup", tmp, i, false);
					// sbSuffix carries this row's caption forward so the next row can parse its
					// end day.
					sbSuffix = tmp;
				}
			}
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		// The result returned is that of verifyBeforeQuery alone.
		return this.verifyBeforeQuery(queryParam);
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// Restores field enablement after a saved scheme's values are applied. Unboxing assumes
		// displayclasssum is not null.
		Boolean displayclasssumValue = (Boolean) this.getModel().getValue("displayclasssum");
		if (displayclasssumValue) {
			getView().setEnable(Boolean.TRUE, new String[] { "displaysum" });
		}
		if ("1".equals(this.getModel().getValue("ageanalysis"))) {
			getView().setEnable(Boolean.TRUE, new String[] { "enddate" });
		}
		/* 所有者相关字段联动置灰 */
		OwnerTypeViewHelper.setEnableUI(this.getModel(), this.getView());
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// When more than one start value is chosen in a multi-select "from" field, the matching
		// "to" field is disabled. The same rule is repeated for material group, material number,
		// warehouse, location and project.
		DynamicObjectCollection materialGrpFrom = dataEntity.getDynamicObjectCollection("materialgroupfrom");
		if (materialGrpFrom.size() > 1)
			getView().setEnable(Boolean.FALSE, new String[] { "materialgroupto" });
		DynamicObjectCollection materiaNumFrom = dataEntity.getDynamicObjectCollection("materialnumberfrom");
		if (materiaNumFrom.size() > 1)
			getView().setEnable(Boolean.FALSE, new String[] { "materialnumberto" });
		DynamicObjectCollection warehouseFrom = dataEntity.getDynamicObjectCollection("warehousefrom");
		if (warehouseFrom.size() > 1)
			getView().setEnable(Boolean.FALSE, new String[] { "warehouseto" });
		DynamicObjectCollection locationFrom = dataEntity.getDynamicObjectCollection("locationfrom");
		if (locationFrom.size() > 1)
			getView().setEnable(Boolean.FALSE, new String[] { "locationto" });
		DynamicObjectCollection projectFrom = dataEntity.getDynamicObjectCollection("projectfrom");
		if (projectFrom.size() > 1)
			getView().setEnable(Boolean.FALSE, new String[] { "projectto" });
	}

	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		IDataModel dataModel = this.getModel();
		// Each row's values are written back through setValue on the same model, so the field
		// rules fire for the values the scheme will hold.
		DynamicObjectCollection entryOne = dataModel.getEntryEntity("entry1");
		DynamicObjectCollection entryTwo = dataModel.getEntryEntity("entry2");
		// 过滤分录1的过滤条件
		setF7Filter(dataModel, entryOne, "billtypeentry");
		setF7Filter(dataModel, entryOne, "biztypeentry");
		setF7Filter(dataModel, entryOne, "invschemeentry");
		// 过滤分录2的过滤条件
		setBasicFilter(dataModel, entryTwo, "invagegroup");
		setBasicFilter(dataModel, entryTwo, "intervaldays");
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		// 根据方案加载模型
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection entryOne = scheme.getDynamicObjectCollection("entry1");
		DynamicObjectCollection entryTwo = scheme.getDynamicObjectCollection("entry2");
		// The scheme is loaded only when both of its entries have rows. Otherwise the current
		// grids are left untouched.
		if (entryOne == null || entryOne.size() == 0 || entryTwo == null || entryTwo.size() == 0)
			return;
		// 清除模型中分录的值
		dataModel.deleteEntryData("entry1");
		// Rows are cleared and then recreated in the scheme's counts, because the setters write by
		// row index and need those rows to exist.
		dataModel.deleteEntryData("entry2");
		dataModel.batchCreateNewEntryRow("entry1", entryOne.size());
		dataModel.batchCreateNewEntryRow("entry2", entryTwo.size());
		// 设置分录1的值
		setF7Filter(dataModel, entryOne, "billtypeentry");
		setF7Filter(dataModel, entryOne, "biztypeentry");
		setF7Filter(dataModel, entryOne, "invschemeentry");
		// 设置分录2的值
		setBasicFilter(dataModel, entryTwo, "invagegroup");
		setBasicFilter(dataModel, entryTwo, "intervaldays");
	}

	/**
	 * 
	 * 查询前校验
	 * 
	 * 按库龄分析时，截止日期为空则提示(必填项)
	 * 
	 * @param queryParam
	 */
	private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		// The end date is required only when age analysis is "1". Returning false blocks the query
		// after the notification is shown.
		if ("1".equals(filter.getString("ageanalysis"))) {
			Date enddate = (Date) filter.getValue("enddate");
			if (enddate == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("日期必须要有值", "BaseInvBillRptPlugin_1", "scmc-im-report", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取不需要统计的单据类型,业务类型,及库存事务...拼接成符合要求的字符串,过滤掉
	 * 
	 * @param queryParam
	 */
	private void addNoStatisticalBillParams(ReportQueryParam queryParam) {
		// Reads entry1 and turns each row into one comma-separated token of bill form number, then
		// business type id, then inventory scheme id, joined by ":".
		DynamicObjectCollection entry2Entity = getModel().getEntryEntity("entry1");
		if (entry2Entity == null || entry2Entity.isEmpty()) {
			return;
		}
		int size = entry2Entity.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			DynamicObject billTypeEntry = (DynamicObject) ((DynamicObject) entry2Entity.get(i)).get("billtypeentry");
			DynamicObject bizTypeEntry = (DynamicObject) ((DynamicObject) entry2Entity.get(i)).get("biztypeentry");
			DynamicObject invSchemeEntry = (DynamicObject) ((DynamicObject) entry2Entity.get(i)).get("invschemeentry");
			StringBuilder billInvScheme = new StringBuilder();
			// A row without a bill type adds an empty token, because the comma is still appended
			// for it.
			if (billTypeEntry != null) {
				// 获取单据标识
				String billNumber = billTypeEntry.getString("billformid.number");
				// 拼接单据标识
				billInvScheme.append(billNumber);
				// 如果业务类型不为空，则拼接业务类型ID（单据标识：业务类型）
				if (bizTypeEntry != null) {
					Long biztypeentryId = (Long) bizTypeEntry.getPkValue();
					billInvScheme.append(":");
					billInvScheme.append(biztypeentryId);
				}
				// 如果库存事务不为空，则拼接库存事务ID（单据标识：业务类型：库存事务）
				if (invSchemeEntry != null) {
					Long invschemeId = (Long) invSchemeEntry.getPkValue();
					billInvScheme.append(":");
					billInvScheme.append(invschemeId);
				}
			}
			// 全部拼接完,追加到StringBuilder中,以","拆分
			sb.append(billInvScheme);
			sb.append(",");
		}
		// 把不需要统计的单据,业务类型,库存事务Id保存到参数中 billNumber:btId:isId,billNumber:btId:isId
		String string = sb.toString();
		if (string.isEmpty())
			return;
		// Only the trailing comma is removed. Example: rows "A:1" and an empty row give "A:1,,"
		// and then "A:1,".
		queryParam.getFilter().addFilterItem("nostatistical", string.substring(0, string.lastIndexOf(',')));
	}

	/**
	 * 根据账龄分组动态添加列,返回需要隐藏的列
	 * 
	 * @param queryParam
	 * @param columns
	 * @return
	 */
	private Set<String> dynamicSetCloumns(ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
		// 存放动态字段的值,取出来处理
		StringBuffer sbInvageGroup = null;
		// 获取数据模型的对象
		DynamicObjectCollection entry2Entity = getModel().getEntryEntity("entry2");
		// 如果不存在账龄分组 则不添加动态列
		if (entry2Entity != null && !entry2Entity.isEmpty()) {
			int size = entry2Entity.size();
			// Groups are emitted only when row 0 has non-zero interval days. Otherwise
			// sbInvageGroup stays null and no dynamic columns are added.
			int oneTimeTemp = ((DynamicObject) entry2Entity.get(0)).getInt("intervaldays");
			// 第一行间隔天数不为0时才拼接分组
			if (oneTimeTemp != 0) {
				StringBuffer sbIntervaldays = new StringBuffer();
				sbInvageGroup = new StringBuffer();
				for (int i = 0; i < size; i++) {
					// Interval days and captions are collected in row order, so position i in both
					// strings refers to the same group.
					String intervalStr = ((DynamicObject) entry2Entity.get(i)).getInt("intervaldays") + ",";
					sbIntervaldays.append(intervalStr);
					String ageGroup = ((DynamicObject) entry2Entity.get(i)).getString("invagegroup") + ",";
					sbInvageGroup.append(ageGroup);
				}
				// 去除最后一个逗号
				sbIntervaldays = sbIntervaldays.delete(sbIntervaldays.lastIndexOf(","), sbIntervaldays.length());
				sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
				queryParam.getFilter().addFilterItem("intervaldays", sbIntervaldays.toString());
			}
		}

		Set<String> hiddenColumn = new HashSet<String>();
		FilterInfo filterInfo = queryParam.getFilter();
		// 根据填入的天显示需要显示的列
		Map<String, String> qtyrangrangColumns = getFieldKey(sbInvageGroup, "qtyrang");
		Map<String, String> baseqtyrangColumns = getFieldKey(sbInvageGroup, "baseqtyrang");
		addColums(columns, qtyrangrangColumns, filterInfo);
		addColums(columns, baseqtyrangColumns, filterInfo);
		// 根据单位显示切换将另一个设置隐藏掉
		if (filterInfo.getBoolean("displayinvunit")) {
			if (baseqtyrangColumns != null)
				hiddenColumn.addAll(baseqtyrangColumns.keySet());
			return hiddenColumn;
		} else {
			if (qtyrangrangColumns != null)
				hiddenColumn.addAll(qtyrangrangColumns.keySet());
			return hiddenColumn;
		}
	}

	/**
	 * 获取参照数量的值
	 * 
	 * @return
	 */
	private String[] getSumField() {
		// sumref holds comma-separated column keys. Empty pieces produced by the split remove
		// nothing from the hidden set.
		String sumRef = (String) getModel().getValue("sumref");
		if (sumRef != null) {
			return sumRef.split(",");
		}
		// sumRef为非必填，可能为null,此时返回空数组
		return new String[0];
	}

	/**
	 * 根据参照数量勾选的项隐藏不需要关注的列
	 * 
	 * @param filterInfo
	 * @return
	 */
	private Set<String> hanldeSumrefColumn(FilterInfo filterInfo) {
		// Every dimension column starts hidden, and each key chosen in sumref is shown again.
		Set<String> hiddenColumn = new HashSet<String>();
		// 默认隐藏以下列
		hiddenColumn.add("lotnumber");
		hiddenColumn.add("warehouse");
		hiddenColumn.add("location");
		hiddenColumn.add("project");
		hiddenColumn.add("auxpty");
		hiddenColumn.add("owner");
		hiddenColumn.add("configuredcode");
		hiddenColumn.add("tracknumber");
		// 获取需要显示的参照数量
		String[] sumref = getSumField();
		// 勾选的参照项不隐藏
		for (String ref : sumref) {
			hiddenColumn.remove(ref);
		}
		// The name and type columns follow their parent column's visibility: owner controls
		// ownertype, warehouse controls warehousename, and location controls locationname.
		if (hiddenColumn.contains("owner")) {
			hiddenColumn.add("ownertype");
		}
		if (hiddenColumn.contains("warehouse")) {
			hiddenColumn.add("warehousename");
		}
		if (hiddenColumn.contains("location")) {
			hiddenColumn.add("locationname");
		}
		// 根据显示库存单位切换将另外一方隐藏掉
		if (filterInfo.getBoolean("displayinvunit")) {
			hiddenColumn.add("baseqty");
			hiddenColumn.add("baseunit");
		} else {
			hiddenColumn.add("qty");
			hiddenColumn.add("unit");
		}
		return hiddenColumn;
	}

	/**
	 * 初始化物料分组标准
	 */
	private void initStandard() {
		// Sets a fixed default id for the material group standard, taken from AnalyseReportConst.
		this.getModel().setValue("materialgroupstandard", AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID);
	}

	/**
	 * 给账龄表格添加动态列
	 * 
	 * @param columns
	 * @param fieldKeyAndNameMap
	 * @param filterInfo
	 * @return
	 */
	private List<AbstractReportColumn> addColums(List<AbstractReportColumn> columns, Map<String, String> fieldKeyAndNameMap, FilterInfo filterInfo) {
		if (fieldKeyAndNameMap != null) {
			for (Map.Entry<String, String> entry : fieldKeyAndNameMap.entrySet()) {
				// Each map entry becomes a zero-showing quantity column appended to the end of the
				// list. Its unit field follows the same displayinvunit toggle used for hiding.
				ReportColumn reportColumn = new ReportColumn();
				reportColumn.setFieldKey(entry.getKey());
				reportColumn.setFieldType("qty");
				// 数量为0时,也显示
				reportColumn.setZeroShow(true);
				if (filterInfo.getBoolean("displayinvunit")) {
					reportColumn.setMeasureUnitField("unit");
				} else {
					reportColumn.setMeasureUnitField("baseunit");
				}
				// 设置列标题
				reportColumn.setCaption(new LocaleString(entry.getValue()));
				columns.add(reportColumn);
			}
		}
		// The same list that was passed in is returned, and the callers do not use the return
		// value.
		return columns;
	}

	/**
	 * 设置账龄区间字段名与区间名之间的关系
	 * 
	 * @param sbInvageGroup
	 * @param setFieldKeyPrefix
	 * @return
	 */
	private Map<String, String> getFieldKey(StringBuffer sbInvageGroup, String setFieldKeyPrefix) {
		// 没有账龄分组时不添加列
		if (sbInvageGroup == null)
			return null;

		// Captions are split on commas, so index i pairs with group row i. Example: "0到6天,7到11天"
		// with prefix "qtyrang" maps qtyrang0 and qtyrang1.
		String[] captions = sbInvageGroup.toString().split(",");
		if (captions.length == 0) {
			return null;
		}
		int length = captions.length;

		// Insertion order keeps the columns in the groups' row order.
		Map<String, String> fieldKeyAndNameMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < length; i++) {
			fieldKeyAndNameMap.put(setFieldKeyPrefix + i, captions[i]);
		}
		return fieldKeyAndNameMap;
	}

	/**
	 * 隐藏字段标识在集合中的列
	 * 
	 * @param columns
	 * @param hiddenColumn
	 */
	private void setNeedHiddenColumn(List<AbstractReportColumn> columns, Set<String> hiddenColumn) {
		// Only ReportColumn entries directly in the list are examined. Columns are only hidden
		// here, never shown again.
		for (AbstractReportColumn abstractReportColumn : columns) {
			if (abstractReportColumn instanceof ReportColumn) {
				ReportColumn column = (ReportColumn) abstractReportColumn;
				if (hiddenColumn.contains(column.getFieldKey())) {
					column.setHide(true);
				}
			}
		}
	}

	/**
	 * 初始化日期
	 */
	private void initDate() {
		// 清空截止日期并置灰
		this.getModel().setValue("enddate", null);
		// The end date starts empty and disabled, and afterSetModelValue enables it again when a
		// scheme has age analysis "1".
		this.getView().setEnable(Boolean.FALSE, new String[] { "enddate" });
	}

	private void doBillPermission(ReportShowParameter showParameter, String formid) {
		// 所有有权限的库存组织
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formid, showParameter.getAppId());
		// 没有有权限的库存组织时提示
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			// The first check requires at least one permitted inventory organization. The second
			// requires at least one that is both permitted and started.
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
		}
		// 获取有权限和启用库存的组织id集合
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, showParameter.getAppId());
		// 若有权限和启用库存的组织id集合为空，提示
		if (CommonUtils.isNull(orgIdList)) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
		}
		// 把有权限和启用库存的组织id集合添加到自定义参数 HasPermissionAndStartedInvOrg 中
		showParameter.getCustomParams().put("HasPermissionAndStartedInvOrg", SerializationUtils.toJsonString(orgIdList));
	}

	/**
	 * 初始化账龄区间
	 */
	private void initInvageGroup() {
		// 默认第一行账龄区间不能编辑
		getView().setEnable(Boolean.FALSE, 0, new String[] { "invagegroup" });
		// 设置默认值
		getModel().setValue("invagegroup", ResManager.loadKDString("0到6天", "InvBillAgeRptPlugin_7", "scmc-im-report", new Object[0]), 0);
		// 把该区间的间隔天数的显示字段的初始值，设置为7
		getModel().setValue("intervaldays", 7, 0);
		// 第二行账龄区间默认名字
		getModel().setValue("invagegroup", ResManager.loadKDString("7天及以上", "InvBillAgeRptPlugin_8", "scmc-im-report", new Object[0]), 1);
		// Row 1 is open-ended and has no interval days. Its start of 7 equals row 0's interval
		// days, because "0到6天" spans seven days.
		getModel().setValue("intervaldays", null, 1);
	}

	/**
	 * 处理重置按钮的点击事件
	 *
	 */
	private void handleResetButtonEvent() {
		// 业务类型
		getView().setEnable(Boolean.TRUE, new String[] { "biztypeto" });
		// 库存事务
		getView().setEnable(Boolean.TRUE, new String[] { "invschemeto" });
		// 物料分组
		getView().setEnable(Boolean.TRUE, new String[] { "materialgroupto" });
		// 物料编码
		getView().setEnable(Boolean.TRUE, new String[] { "materialnumberto" });
		// 仓库
		getView().setEnable(Boolean.TRUE, new String[] { "warehouseto" });
		// 仓位
		getView().setEnable(Boolean.TRUE, new String[] { "locationto" });
		// 项目
		getView().setEnable(Boolean.TRUE, new String[] { "projectto" });
		// 批号
		getView().setEnable(Boolean.TRUE, new String[] { "lotnumberto" });
		// 配置编码
		getView().setEnable(Boolean.TRUE, new String[] { "configuredcodeto" });
		// 跟踪号
		getView().setEnable(Boolean.TRUE, new String[] { "tracknumberto" });
	}

	/**
	 * 把方案里面的值,赋到相对应的控件上,使页面规则生效
	 * 
	 * @param dataModel:数据模型
	 * @param entryEntity:分录对象
	 * @param entryField:控件
	 */
	private void setF7Filter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
		// Writes each scheme row's base data id into the matching model row, so the model resolves
		// the object and its rules fire. Rows with no value leave the model row unchanged.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			DynamicObject billTypeObj = entryObj.getDynamicObject(entryField);
			if (billTypeObj != null) {
				Long billType = billTypeObj.getLong("id");
				dataModel.setValue(entryField, billType, i);
			}
		}
	}

	/**
	 * 把方案里面的值,赋到相对应的控件上,使页面规则生效
	 * 
	 * @param dataModel
	 * @param entryEntity
	 * @param entryField
	 */
	private void setBasicFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
		// Same as setF7Filter, but copies the raw field value instead of an id. The model entry
		// must have at least as many rows as the source.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			Object entryFieldObj = entryObj.get(entryField);
			if (entryFieldObj != null) {
				dataModel.setValue(entryField, entryFieldObj, i);
			}
		}
	}

}
