/*
 * Configures a bill-grouping setting bill and keeps its form in step with the grouptype value. For
 * types other than MULBILL_TYPE it narrows the reltype dropdown and makes it required; for
 * MULBILL_TYPE it makes filter and type required and labels the relation entry's columns with the
 * group bill names. Group bill row N is paired with relation column relationN and with the
 * fieldkeyN and fieldnameN fields of every relation row, so deleting, renaming or changing the
 * business object of a row rewrites that column. Clicks on filter, cfilter or fieldkeyN open modal
 * pickers whose results return through closedCallBack, keyed by the clicked field key. The
 * validate operation finds a bill by number for each validatebill row, checks its filters and
 * writes a sample of the configured relation fields.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.cal.common.helper.BillTreeBuildParameter;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;
import kd.scmc.im.cal.common.helper.EntityParseHelper;
import kd.scmc.im.cal.common.helper.FilterInfoChecker;

/**
 * @Desc:业务组配置单据插件
 */
public class BizGroupSettingPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Values of the grouptype field. Only MULBILL_TYPE makes filter and type required, gets
	 * relation column headers on load, and may be copied.
	 */
	public static final String MULBILL_TYPE = "A";

	public static final String CHARGEOFFBILL_TYPE = "B";

	public static final String SINBILL_TYPE = "C";

	/**
	 * Values of the reltype combo items; they share letters with the group type constants above
	 * but are compared only against reltype item values.
	 */
	public static final String SIN2SIN_TYPE = "A";

	public static final String SIN2MUL_TYPE = "B";

	public static final String MUL2SIN_TYPE = "C";

	public static final String SRCBILL_TYPE = "D";

	public static final String MINBILL_TYPE = "E";

	public static final String KEY_GROUPBILLENTRY = "groupbillentry";

	public static final String KEY_RELATIONENTRY = "relationentry";

	/**
	 * Number of relation columns (relation0 to relation4, fieldkey0 to fieldkey4);
	 * setRelEntryVisable and setRelationEntryValue loop up to this count.
	 */
	public static final int GROUPBILLMAXCOUNT = 5;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// One fieldkey listener per relation column; click and closedCallBack parse the digit
		// after "fieldkey" as the group bill row index.
		this.addClickListeners("filter", "cfilter", "fieldkey0", "fieldkey1", "fieldkey2", "fieldkey3", "fieldkey4",
				"validate");
		// beforeF7Select narrows the business object list for any property whose name contains
		// "formid".
		BasedataEdit formid = this.getControl("formid");
		formid.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		String grouptype = (String) this.getModel().getValue("grouptype");
		// 成组类型不等于“一单多方向”时，根据成组类型过滤关联关系
		if (!MULBILL_TYPE.equals(grouptype)) {
			this.initRelType(grouptype);
			// Outside MULBILL_TYPE the relation type is required; for MULBILL_TYPE the filter and
			// type are required instead.
			ComboEdit co = this.getView().getControl("reltype");
			co.setMustInput(true);
		} else {
			TextEdit filter = this.getView().getControl("filter");
			filter.setMustInput(true); // 过滤条件前端设置必填

			ComboEdit type = this.getView().getControl("type");
			type.setMustInput(true);

		}

		// Runs for every group type, so the columns beyond the group bill count are hidden and
		// their fieldkey and fieldname values cleared on each bind.
		this.setRelEntryVisable();

		// 调试模式下才显示校验分组
		if (CalDebugModelHelper.isDebugModel()) {
			this.getView().setVisible(true, "group_validate");
		} else {
			this.getView().setVisible(false, "group_validate");
		}
	}

	private void initRelType(String grouptype) {
		// Keeps only the items allowed for the group type: B keeps D and E, C keeps A, B and C,
		// and any other type, null included, gets an empty list. For example group type "C" with
		// items A to E leaves A, B and C.
		ComboProp reltype = (ComboProp) this.getModel().getProperty("reltype");
		// 1.获取关联关系的全部下拉项
		List<ValueMapItem> comboItems = reltype.getComboItems();
		List<ComboItem> items = new ArrayList<>(8);
		// 2.如果是冲回，增加下拉框选项
		if (CHARGEOFFBILL_TYPE.equals(grouptype)) {
			for (ValueMapItem comboItem : comboItems) {
				String key = comboItem.getValue();
				// 源单关联
				if (SRCBILL_TYPE.equals(key) || MINBILL_TYPE.equals(key)) {
					items.add(new ComboItem(comboItem.getName(), key));
				}
			}
		} else if (SINBILL_TYPE.equals(grouptype)) {
			for (ValueMapItem comboItem : comboItems) {
				String key = comboItem.getValue();
				// 可选的关联关系有三个
				if (SIN2SIN_TYPE.equals(key) || SIN2MUL_TYPE.equals(key) || MUL2SIN_TYPE.equals(key)) {
					items.add(new ComboItem(comboItem.getName(), key));
				}
			}
		}

		ComboEdit co = this.getView().getControl("reltype");
		co.setComboItems(items);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Headers are set only for MULBILL_TYPE; setDataChanged(false) comes last so that the
		// values cleared by setRelEntryVisable do not mark a freshly loaded bill as modified.
		String grouptype = (String) this.getModel().getValue("grouptype");
		if (MULBILL_TYPE.equals(grouptype)) {
			this.initRelationEntryHead();
			this.setRelEntryVisable();
		}
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String opKey = operate.getOperateKey();
		// If any selected row is flagged eispreset, the whole deletion stops with an error before
		// the operation runs; null selection passes through.
		if ("deleteentry".equals(opKey)) {
			EntryGrid entrygrid = this.getView().getControl("groupbillentry");
			int[] selectRows = entrygrid.getSelectRows();// 当前选中行
			if (selectRows == null) {
				return;
			}
			for (int selectRow : selectRows) {
				boolean eispreset = (Boolean) this.getModel().getValue("eispreset", selectRow);
				if (eispreset) {
					throw new KDBizException(ResManager.loadKDString("预设数据不允许删除。", "BizGroupSettingPlugin_2", "scmc-im-cal", new Object[0]));
				}
			}
		} else if ("copy".equals(opKey)) {
			String grouptype = (String) this.getModel().getValue("grouptype");
			if (!MULBILL_TYPE.equals(grouptype)) {
				throw new KDBizException(ResManager.loadKDString("成组类型=“一单双方向”或者“冲回”不允许复制",
						"BizGroupSettingPlugin_3", "scmc-im-cal", new Object[0]));
			}
		} else if ("validate".equals(opKey)) {
			// Validation runs here, before the operation itself proceeds.
			this.doValidate();
		}

	}

	/**
	 * 数据校验和样例数据生成，并赋值。
	 */
	private void doValidate() {
		// Row i of validatebill is paired with group bill row i (name, formid, filters) and with
		// relation column i.
		DynamicObjectCollection bills = this.getModel().getEntryEntity("validatebill");
		if (bills.isEmpty()) {
			return;
		}
		for (int i = 0; i < bills.size(); i++) {

			// Set before any skip, so every validate row shows which group bill it stands for.
			this.getModel().setValue("billname", this.getModel().getValue("groupbillname", i), i);

			DynamicObject bill = bills.get(i);
			String billno = bill.getString("billno");
			// 获取对应行的业务对象
			String formid = this.getgroupBillFormid(i);
			if (StringUtils.isEmpty(billno) || StringUtils.isEmpty(formid)) {
				continue;
			}
			// 过滤条件与排除过滤条件
			String filter = (String) this.getModel().getValue("filterjson_tag", i);
			String cfilter = (String) this.getModel().getValue("cfilterjson_tag", i);

			// 获取源数据
			DynamicObject billinfo = QueryServiceHelper.queryOne(formid, "id", new QFilter("billno", "=", billno).toArray());
			// No bill with that number means the row is skipped and its info fields are left as
			// they were.
			if (billinfo == null) {
				continue;
			}
			Set<Long> ids = new HashSet<>(4);
			ids.add(billinfo.getLong("id"));
			// 检查数据、生成成组数据样例
			FilterInfoChecker checker = new FilterInfoChecker(formid, ids);

			// 前处理
			checker.loadSyncBillsByID();

			// 过滤条件校验
			if (!StringUtils.isEmpty(filter)) {
				// 配置了过滤条件
				checker.setFilterStr(filter);
				Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
				if (!checkErrorInfo.isEmpty()) {
					this.getModel().setValue("filterinfo", checkErrorInfo.values().iterator().next(), i);
				}
			}

			if (!StringUtils.isEmpty(cfilter)) {
				// 配置了排除过滤条件
				checker.setFilterStr(cfilter);
				Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
				if (!checkErrorInfo.isEmpty()) {
					this.getModel().setValue("cfilterinfo", checkErrorInfo.values().iterator().next(), i);
				}
			}

			// The sample is built from the single bill found by its number, so the relation info
			// shows that bill's field values, one line per returned row.
			QFilter billFilter = new QFilter("id", "in", billinfo.getLong("id"));

			// 根据配置整合字段sql
			String selectFields = this.getSelectFields(i, formid);
			// Each returned row becomes one line of "key:value;" pairs, for example
			// "billno:<value>;qty:<value>;" followed by CRLF, so a bill with three entry rows
			// yields three lines.
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formid, selectFields,
					billFilter.toArray(), null);
			String[] fieldNames = dataSet.getRowMeta().getFieldNames();
			StringBuilder builder = new StringBuilder();
			for (Row row : dataSet) {
				for (String fieldName : fieldNames) {
					builder.append(fieldName);
					builder.append(":");
					builder.append(row.get(fieldName));
					builder.append(";");
				}
				builder.append("\r\n");
			}
			this.getModel().setValue("relinfo", builder.toString(), i);
		}

		// The validatebill grid is refreshed once, after all rows are written.
		this.getView().updateView("validatebill");
	}

	private String getSelectFields(int i, String formid) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formid);

		DynamicObjectCollection relationEntry = this.getModel().getEntryEntity(KEY_RELATIONENTRY);

		List<String> selects = new ArrayList<>(4);

		// One select column per relation row, taken from column i; i is both the validate row and
		// the group bill row. A row whose key for column i is still empty adds no column.
		for (DynamicObject dynamicObject : relationEntry) {
			String fieldkey = dynamicObject.getString("fieldkey" + i);
			if (StringUtils.isEmpty(fieldkey)) {
				continue;
			}
			String fullField = this.getFullField(fieldkey, dataEntityType);
			selects.add(fullField);
		}
		// Gives the comma-separated select clause, each item a "path as fieldkey" string from
		// getFullField.
		return String.join(",", selects);
	}

	private String getFullField(String fieldkey, MainEntityType mainEntityType) {
		// Only the part before the first dot is looked up, so for "material.number" the property
		// is "material"; its parent type decides the prefix.
		IDataEntityProperty bizEntity = mainEntityType.findProperty(fieldkey.split("\\.")[0]);
		IDataEntityType parentEntity = bizEntity.getParent();
		StringBuilder fullField = new StringBuilder();
		// Subentry field gives "entry.subentry.material.number as material.number", entry field
		// "entry.material.number as material.number", header field just "material.number as
		// material.number".
		if (parentEntity instanceof SubEntryType) {
			fullField.append(parentEntity.getParent().getName());
			fullField.append(".");
			fullField.append(parentEntity.getName());
			fullField.append(".");
			fullField.append(fieldkey);
		} else if (parentEntity instanceof EntryType) {
			fullField.append(parentEntity.getName());
			fullField.append(".");
			fullField.append(fieldkey);
		} else {
			fullField.append(fieldkey);
		}
		// The alias keeps the column name equal to the configured key, so the sample lines in
		// doValidate show the key as it was chosen.
		fullField.append(" as ");
		fullField.append(fieldkey);
		return fullField.toString();
	}

	private void initRelationEntryHead() {

		// 一套单据多方向才处理
		String grouptype = (String) this.getModel().getValue("grouptype");
		if (!MULBILL_TYPE.equals(grouptype)) {
			return;
		}

		DynamicObjectCollection groupbillentry = this.getModel().getEntryEntity(KEY_GROUPBILLENTRY);
		EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
		// 成组单据分录为空时不处理
		if (groupbillentry.size() < 1) {
			return;
		}

		for (int i = 0; i < groupbillentry.size(); i++) {
			DynamicObject groupbill = groupbillentry.get(i); // 方向
			String groupbillname = groupbill.getString("groupbillname");
			entrygrid.setColumnProperty("relation" + i, "header", groupbillname);
			entrygrid.setColumnProperty("relation" + i, "vi", 63);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Order matters: headers are reset from the remaining rows, then relation values shift
		// left, then visibility is recomputed so the trailing column is hidden and cleared.
		String entryName = e.getEntryProp().getName();
		if (KEY_GROUPBILLENTRY.equals(entryName)) {
			this.initRelationEntryHead();
			this.setRelationEntryValue(e);
			this.setRelEntryVisable();
		}
	}

	private void setRelationEntryValue(AfterDeleteRowEventArgs e) {
		// Only the first deleted index is used, and each later column shifts one step left.
		int[] rowIndexs = e.getRowIndexs();

		if (rowIndexs == null || rowIndexs.length <= 0) {
			return;
		}
		int rowIndex = rowIndexs[0];

		int rCount = this.getModel().getEntryRowCount(KEY_RELATIONENTRY);
		// The bound stops at GROUPBILLMAXCOUNT - 1 so that i + 1 stays within column 4. Deleting
		// row 1 copies column 2 into 1, 3 into 2 and 4 into 3 in every relation row; the old last
		// column keeps its value until setRelEntryVisable clears it.
		for (int i = rowIndex; i < (GROUPBILLMAXCOUNT - 1); i++) {
			for (int j = 0; j < rCount; j++) {
				this.getModel().setValue("fieldkey" + i, this.getModel().getValue("fieldkey" + (i + 1), j), j);
				this.getModel().setValue("fieldname" + i, this.getModel().getValue("fieldname" + (i + 1), j), j);
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (key.equals("groupbillname")) {
			// The current group bill row is taken as the renamed row; updateColFmt pushes the new
			// header to the grid.
			int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);

			OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("groupbillname", index);
			EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
			entrygrid.setColumnProperty("relation" + index, "header", name.getLocaleValue());
			entrygrid.setColumnProperty("relation" + index, "vi", 63); // 设置可以看见。
			entrygrid.updateColFmt("relation" + index);

			this.setRelEntryVisable();

		} else if (key.startsWith("fieldkey")) {
			// 关联字段
			int index = this.getModel().getEntryCurrentRowIndex(KEY_RELATIONENTRY);
			// Only an emptied key clears its display name; a chosen key gets its name from
			// closedCallBack.
			String value = (String) this.getModel().getValue(key, index);
			String nameKey = key.replace("key", "name");
			if (StringUtils.isEmpty(value)) {
				this.getModel().setValue(nameKey, null, index); // 清空显示名称
			}
		} else if (key.equals("formid")) {
			int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);

			// A new business object invalidates the row's filters, so both display text and stored
			// JSON are cleared, then column index of every relation row.
			this.getModel().setValue("filter", null, index);
			this.getModel().setValue("filterjson_tag", null, index);
			this.getModel().setValue("cfilter", null, index);
			this.getModel().setValue("cfilterjson_tag", null, index);

			// 关联对象变动了，关联字段信息都要清掉。

			int size = this.getModel().getEntryRowCount(KEY_RELATIONENTRY);
			if (size == 0) {
				return;
			}

			// The bulk clearing runs in the model's init mode, and updateView then refreshes the
			// relation grid.
			this.getModel().beginInit();
			for (int i = 0; i < size; i++) {
				this.getModel().setValue("fieldkey" + index, null, i);
				this.getModel().setValue("fieldname" + index, null, i);

			}
			this.getModel().endInit();
			this.getView().updateView(KEY_RELATIONENTRY);

		} else if (key.equals("filter")) {
			int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
			String filter = (String) this.getModel().getValue("filter", index);
			// Emptying the display text also drops the JSON, which click passes to the filter
			// dialog as the starting condition.
			if (StringUtils.isEmpty(filter)) {
				this.getModel().setValue("filterjson_tag", null, index);
			}
		} else if (key.equals("cfilter")) {
			int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
			String filter = (String) this.getModel().getValue("cfilter", index);
			if (StringUtils.isEmpty(filter)) {
				this.getModel().setValue("cfilterjson_tag", null, index);
			}
		}

	}

	private void setRelEntryVisable() {
		EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
		// Columns below the group bill count are shown; the rest are hidden and cleared in every
		// relation row. With two group bills, relation0 and relation1 show and relation2 to
		// relation4 are emptied.
		int gCount = this.getModel().getEntryRowCount(KEY_GROUPBILLENTRY);
		int rCount = this.getModel().getEntryRowCount(KEY_RELATIONENTRY);
		for (int i = 0; i < GROUPBILLMAXCOUNT; i++) {
			if (i < gCount) {
				entrygrid.setColumnProperty("relation" + i, "vi", 63); // 设置可以看见。
			} else {
				entrygrid.setColumnProperty("relation" + i, "vi", 0); // 设置不可见。
				// 值也要清空
				if (rCount != 0) {
					for (int j = 0; j < rCount; j++) {
						this.getModel().setValue("fieldkey" + i, null, j); // 清空字段数值
						this.getModel().setValue("fieldname" + i, null, j); // 清空显示名称
					}
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		// 获取字段名称
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		// Sources that are not TextEdit controls do nothing here.
		if (source instanceof TextEdit) {
			int groupBillIndex = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);

			if ("filter".equals(fieldKey) || "cfilter".equals(fieldKey)) {

				// Throws if the current group bill row has no business object. The stored JSON is
				// sent so the dialog reopens the existing condition, and the field key is the
				// callback action id so closedCallBack knows which field to fill.
				String entityObjectId = getgroupBillFormid(groupBillIndex);
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("cal_billfilter");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				String filterstr = (String) this.getModel().getValue(fieldKey + "json_tag", groupBillIndex);
				showParameter.getCustomParams().put("entityNumber", entityObjectId);
				showParameter.getCustomParams().put("billfilterstr", filterstr);
				showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
				this.getView().showForm(showParameter);

			} else {
				// 关联字段
				if (fieldKey.startsWith("fieldkey")) {
					// The column digit picks the group bill row, e.g. "fieldkey3" uses row 3's
					// business object regardless of the current row.
					int index = Integer.parseInt(fieldKey.replaceAll("fieldkey", ""));
					String entityObjectId = getgroupBillFormid(index);
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityObjectId);
					BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
					// Primary key fields are added to the field tree, which goes to the selection
					// form as JSON.
					parameter.setIncludePKField(true);// 需要选取主键、多选常用主键字段
					TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);

					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("cal_bd_selectfield");
					String nodesJson = SerializationUtils.toJsonString(srcBillNode);
					showParameter.getCustomParams().put("treenodes", nodesJson);
					showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(showParameter);
				}

			}
		}
	}

	/*
	 * 将过滤条件转换为描述文本
	 */
	protected String tranFormula(CRFormula formulaObj, String entityNumber) {
		// Only the second element of the built script array is used as the description; with no
		// condition or no filter rows the result is an empty string.
		MainEntityType mainType = null;
		mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			String[] scripts = filterBuilder.buildFilterScript();
			List<String> descs = new ArrayList<>();
			if (StringUtils.isNotEmpty(scripts[1])) {
				descs.add(scripts[1]);
			}
			// 根据多条件，传入相应的逻辑符号，key 为多语言编码 Key ，传入多语言参数
			return String.join(ResManager.loadKDString(" 且 ", "BizGroupSettingPlugin_0", "scmc-im-cal", new Object[0]), descs);
		}
		return "";
	}

	/**
	 * 获取成组单据分录指定行的业务对象编码，未选择时抛出异常
	 */
	private String getgroupBillFormid(int groupBillIndex) {
		// The selected business object's primary key, as a string; throwing on an empty selection
		// spares callers a null check.
		DynamicObject formentity = (DynamicObject) this.getModel().getValue("formid", groupBillIndex);
		if (formentity == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择业务对象", "BizGroupSettingPlugin_1", "scmc-im-cal", new Object[0]));
		}
		return (String) formentity.getPkValue();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 获取传参，判断参数类型
		String fieldKey = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		if ("filter".equals(fieldKey) || "cfilter".equals(fieldKey)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;

			// An empty returned filter clears both the display text and its JSON.
			if (returnData == null || StringUtils.isEmpty((String) returnDataMap.get("filter"))) {
				// 清空过滤条件
				this.getModel().setValue(fieldKey, "");
				this.getModel().setValue(fieldKey + "json_tag", "");
			} else {
				String filter = (String) returnDataMap.get("filter");

				int groupBillIndex = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
				String entityObjectId = getgroupBillFormid(groupBillIndex);

				// The JSON becomes a FilterCondition described by tranFormula; the display text is
				// cut to 500 characters plus "...", so a 620-character description shows its first
				// 500, while the full JSON is kept in json_tag.
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
				CRCondition condition = new CRCondition();
				condition.setFilterCondition(filterCondition);
				String exprTran = this.tranFormula(condition, entityObjectId);

				exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
				this.getModel().setValue(fieldKey, exprTran);
				this.getModel().setValue(fieldKey + "json_tag", filter);
			}
		} else {
			// 获取数据更新中文名称；获取编码更新编码
			if (fieldKey.startsWith("fieldkey")) {
				if (StringUtils.isEmpty((String) returnData)){
					return;
				}
				// The returned value is the chosen field key; its caption is built from that
				// column's business object and both are written to the current relation row.
				int index = Integer.parseInt(fieldKey.replaceAll("fieldkey", ""));
				String entityObjectId = getgroupBillFormid(index);
				String fieldCaption = EntityParseHelper.buildPropFullCaption(EntityMetadataCache.getDataEntityType(entityObjectId), (String) returnData);
				int row = this.getModel().getEntryCurrentRowIndex(KEY_RELATIONENTRY);
				this.getModel().setValue(fieldKey, returnData, row);
				this.getModel().setValue("fieldname" + index, fieldCaption, row);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String sourceID = beforeF7SelectEvent.getProperty().getName();
		// The business object list is limited to source bills listed in cal_calbillrule,
		// deduplicated by the set, with im_initbill removed.
		if (sourceID.contains("formid")) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			Set<String> ids = new HashSet<>(16);
			// try-with-resources closes the dataset once the source bills are read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule", "sourcebill", null, null)) {
				for (Row row : dataSet) {
					ids.add(row.getString("sourcebill"));
				}
			}
			ids.remove("im_initbill");
			QFilter entityFilter = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(entityFilter);

		}
	}
}
