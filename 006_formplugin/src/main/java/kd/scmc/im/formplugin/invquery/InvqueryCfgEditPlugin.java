/*
 * Edits an inventory-query configuration that maps fields of the real-time inventory balance
 * entity "im_inv_realbalance" to fields of one entry of a chosen source bill. Clicks on picker
 * fields open column-tree or condition dialogs. Their close callbacks write the chosen id and text
 * into the current row of "entryentity" or "filterentry", and property-change handlers clear
 * values that depend on an edited field. When usetype is "B", new data is seeded with org,
 * material, unit and quantity rows. Those rows are locked when the form and grid bind, and the
 * delete button refuses to remove them. Writes made in bulk are bracketed by beginInit/endInit and
 * followed by updateView.
 */
package kd.scmc.im.formplugin.invquery;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.im.business.helper.invquery.InvqueryHelper;
import kd.scmc.im.consts.InvqueryCfgConst;
import kd.scmc.sbs.business.common.colsAssist.CompositeStrategy;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryNodeStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryStrategy;
import kd.scmc.sbs.business.common.colsAssist.FilterStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.scmc.sbs.business.common.colsAssist.SimpleStrategy;
import kd.scmc.sbs.business.common.colsAssist.TypeSelectStategy;
import kd.scmc.sbs.common.util.ColsTreeUtil;
import kd.scmc.sbs.common.util.FormUtil;

public class InvqueryCfgEditPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener {

	/**
	 * Action ids given to each CloseCallBack; closedCallBack switches on them to route a dialog's
	 * result to the right handler.
	 */
	private static final String SRCBILLENTRYCB = "srcbillentryCB";
	private static final String INVACC_COLCB = "invaccColCB";
	private static final String SRCBILL_COLCB = "srcbillColCB";
	private static final String MATERIAL = "material";
	private static final String ORG = "org";

	// 固定的即时库存字段
	private static final List<String> invaccFixCols = Collections.singletonList("keycol");
	/**
	 * Callback ids of the two condition dialogs opened from the filter entry.
	 */
	public static final String INVFILTER_CB = "invfilterCB";
	public static final String PREFILTER_CB = "prefilterCB";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		// Only the save operation trims surrounding spaces from the bill number in the model
		// before the operation goes on.
		if ("save".equals(op.getOperateKey())) {
			String number = (String) this.getModel().getValue("number");
			this.getModel().setValue("number", number.trim());
		}
		super.beforeDoOperation(args);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin as the grid's bind listener so entryGridBindData runs when rows
		// are bound; forms without this grid skip the registration.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// usetype comes from the caller's custom parameters; when it is absent nothing is set and
		// no rows are seeded.
		String useType = (String) this.getView().getFormShowParameter().getCustomParams().get("usetype");
		if (StringUtils.isNotEmpty(useType)) {
			this.getModel().setValue("usetype", useType);
			// For usetype "B" (see isOutRule) the org, material and unit rows are created with
			// qfilter and fieldmustinput on; material and unit also get update on. Each row's
			// returnorder is taken from InvqueryHelper for that field.
			if ("B".equals(useType)) {
				int orgIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("invacccolno", getInvAccPropName(ORG), orgIndex);
				this.getModel().setValue("invacccol", ORG, orgIndex);
				this.getModel().setValue("qfilter", Boolean.TRUE, orgIndex);
				this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(ORG), orgIndex);
				this.getModel().setValue("fieldmustinput", Boolean.TRUE, orgIndex);

				int matIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("invacccolno", getInvAccPropName(MATERIAL), matIndex);
				this.getModel().setValue("invacccol", MATERIAL, matIndex);
				this.getModel().setValue("qfilter", Boolean.TRUE, matIndex);
				this.getModel().setValue("update", Boolean.TRUE, matIndex);
				this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(MATERIAL), matIndex);
				this.getModel().setValue("fieldmustinput", Boolean.TRUE, matIndex);

				int unitIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("invacccolno", getInvAccPropName("unit"), unitIndex);
				this.getModel().setValue("invacccol", "unit", unitIndex);
				this.getModel().setValue("qfilter", Boolean.TRUE, unitIndex);
				this.getModel().setValue("update", Boolean.TRUE, unitIndex);
				this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("unit"), unitIndex);
				this.getModel().setValue("fieldmustinput", Boolean.TRUE, unitIndex);

				// proqtyfield is read from the freshly created model, so this uses its initial
				// value. Only "avbqty" or "qty" adds a quantity row, and that row gets update but
				// never qfilter, in line with objColCloseCallBack forcing qfilter off for quantity
				// fields.
				String proQtyField = (String) this.getModel().getValue("proqtyfield");
				if ("avbqty".equals(proQtyField)) {
					int newRowIndex = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("invacccolno", getInvAccPropName("avbqty"), newRowIndex);
					this.getModel().setValue("invacccol", "avbqty", newRowIndex);
					this.getModel().setValue("update", Boolean.TRUE, newRowIndex);
					this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("avbqty"), newRowIndex);
					this.getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
				} else if ("qty".equals(proQtyField)) {
					int newRowIndex = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("invacccolno", getInvAccPropName("qty"), newRowIndex);
					this.getModel().setValue("invacccol", "qty", newRowIndex);
					this.getModel().setValue("update", Boolean.TRUE, newRowIndex);
					this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("qty"), newRowIndex);
					this.getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
				}
			}
		}
	}

	/**
	 * Decides the rule type once for the whole batch, then applies the out-rule locks or the plain
	 * query locks to each bound row.
	 */
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> entities = e.getRows();
		boolean outRule = isOutRule();
		entities.forEach(entry -> {
			DynamicObject entryObj = entry.getDataEntity();
			if (outRule) {
				setMatchRuleOutEntryEnable(entryObj);
			} else {
				setInvQueryEntryEnable(entryObj);
			}
		});

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setEnable();
	}

	/**
	 * A preset configuration gets the whole "conentpanel" disabled. For the out rule, the head
	 * fields are swapped for the shortage and first-out fields, and the locks are applied to every
	 * existing row.
	 */
	private void setEnable() {
		IDataModel model = this.getModel();
		Boolean isPreset = model.getDataEntity().getBoolean("ispreset");
		this.getView().setEnable(Boolean.valueOf(isPreset ? false : true), new String[] { "conentpanel" });

		boolean isMatchRuleOut = isOutRule();
		this.getView().setVisible(!isMatchRuleOut, new String[] { "returntype", "dealtype", "qtyrule", "actionid",
				"pluginname", "newdeal", "unittran", "middleinsert", "match", "mustselectentry" });
		this.getView().setVisible(isMatchRuleOut,
				new String[] { "matchshortage", "saveshortagerow", "fristout" });
		if (isMatchRuleOut) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject entry : entryEntity) {
				setMatchRuleOutEntryEnable(entry);
			}
		}
	}

	/**
	 * Locks cells by the row's invacccol. The row index is seq minus 1 because seq counts from 1;
	 * for example seq 3 locks row index 2. The org row keeps update editable, while material and
	 * unit also lock update.
	 */
	private void setMatchRuleOutEntryEnable(DynamicObject entry) {
		String invAccCol = entry.getString("invacccol");
		int rowIndex = entry.getInt("seq") - 1;
		if (MATERIAL.equals(invAccCol)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex,
					new String[] { "invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput", "update" });
		} else if (ORG.equals(invAccCol)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex,
					new String[] { "invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput" });
		} else if ("unit".equals(invAccCol)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex,
					new String[] { "invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput", "update" });
		} else if (InvqueryCfgConst.ALLQTYFIELDS.contains(invAccCol)) {
			String proQty = (String) this.getModel().getValue("proqtyfield");
			if (("avbqty".equals(proQty) && "avbqty".equals(invAccCol)) || ("qty".equals(proQty) && "qty".equals(invAccCol))) {
				this.getView().setEnable(Boolean.FALSE, rowIndex,
						new String[] { "invacccolno", "invacccol", "fieldmustinput" });
			}
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "qfilter", "update", "fristout" });
		}

		// 源单字段为单据头字段（不含.）时，禁用更新
		String srcBillObj = entry.getString("srcbillcol");
		// Splitting on the dot separates the parts of a source column path. For example, "billno"
		// gives one part, so update is locked, while "billentry.material" gives two parts and
		// leaves update alone.
		if (StringUtils.isNotEmpty(srcBillObj) && srcBillObj.split("\\.").length < 2) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "update" });
		}

	}

	/**
	 * Locks for a plain query configuration. The material row locks all four flags that
	 * objColCloseCallBack switched on when it was picked. The org row locks only must-input, and
	 * quantity rows lock qfilter, so these values stay as they were set.
	 */
	private void setInvQueryEntryEnable(DynamicObject entryObj) {
		IFormView view = this.getView();
		int rowIndex = entryObj.getInt("seq") - 1;
		String invacccol = entryObj.getString("invacccol");
		if (MATERIAL.equals(invacccol)) {
			view.setEnable(Boolean.valueOf(false), rowIndex,
					new String[] { "qfilter", "update", "match", "fieldmustinput" });
		} else if (ORG.equals(invacccol)) {
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "fieldmustinput" });
		} else if (InvqueryCfgConst.ALLQTYFIELDS.contains(invacccol)) {
			view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "qfilter" });
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The five click keys match the cases in click. The toolbar needs an item-click listener
		// so that beforeItemClick can inspect its deleteentry item.
		addClickListeners(
				new String[] { "srcbillentry", "invacccolno", "srcbillcolno", "prefilter", "invfilter" });
		addItemClickListeners(new String[] { "advcontoolbarap1" });
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "srcbillentry":
			clickSrcBillEntry();
			break;
		case "invacccolno":
			clickTargetObjCol(key);
			break;
		case "srcbillcolno":
			clickSourceObjCol(key);
			break;
		case "prefilter":
			clickPreFilterCol();
			break;
		case "invfilter":
			clickInvFilterCol();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the condition dialog over the inventory balance entity, seeded with the JSON already
	 * stored on the current filter row so the user edits the existing condition. Entry fields are
	 * offered; the result returns through INVFILTER_CB.
	 */
	private void clickInvFilterCol() {
		int index = this.getModel().getEntryCurrentRowIndex("filterentry");
		Object invFilterJson = this.getModel().getValue("invfilterjson_tag", index);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_invquerycondition");
		showParameter.setCustomParam("billEntity", "im_inv_realbalance");
		showParameter.setCustomParam("conditionJson", invFilterJson);
		showParameter.setCustomParam("showEntryField", true);
		showParameter.setCloseCallBack(new CloseCallBack(this, INVFILTER_CB));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("库存过滤", "InvqueryCfgEditPlugin_6", "scmc-im-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * Uses the source bill's number as the entity of the condition dialog. Without a source bill,
	 * checkSrcbilltype shows a tip and the method stops. Entry fields are hidden here, unlike the
	 * inventory filter.
	 */
	private void clickPreFilterCol() {
		int index = this.getModel().getEntryCurrentRowIndex("filterentry");
		Object preFilterJson = this.getModel().getValue("prefilterjson_tag", index);
		String entityNum = checkSrcbilltype(this.getModel());
		if (StringUtils.isEmpty(entityNum)) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_invquerycondition");
		showParameter.setCustomParam("billEntity", entityNum);
		showParameter.setCustomParam("conditionJson", preFilterJson);
		showParameter.setCustomParam("showEntryField", false);
		showParameter.setCloseCallBack(new CloseCallBack(this, PREFILTER_CB));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("前置条件", "InvqueryCfgEditPlugin_7", "scmc-im-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * Offers the source bill's entries through EntryStrategy. The chosen entry key is handled by
	 * objCloseCallBack under SRCBILLENTRYCB.
	 */
	private void clickSrcBillEntry() {
		IDataModel model = this.getModel();
		String sourcebilltype = checkSrcbilltype(model);
		if (sourcebilltype == null) {
			return;
		}
		showColsTreePage(sourcebilltype, new EntryStrategy(), SRCBILLENTRYCB,
				ResManager.loadKDString("请选择单据体", "InvqueryCfgEditPlugin_0", "scmc-im-formplugin"));
	}

	private void clickTargetObjCol(String key) {
		// 即时字段选择框
		List<String> existCols = new ArrayList<>(16);
		DynamicObjectCollection colsMap = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject colMap : colsMap) {
			String targetObjCol = colMap.getString("invacccol");
			if (StringUtils.isNotEmpty(targetObjCol)) {
				existCols.add(targetObjCol);
			}
		}
		// 增加固定的keycol字段
		existCols.addAll(invaccFixCols);
		showColsTreePage("im_inv_realbalance", new FilterStrategy(existCols), INVACC_COLCB,
				ResManager.loadKDString("请选择字段", "InvqueryCfgEditPlugin_1", "scmc-im-formplugin"));
	}

	/**
	 * Needs a source bill, a source entry and an inventory field on the current row. If any of
	 * them is missing, a tip is shown and no dialog opens.
	 */
	private void clickSourceObjCol(String key) {
		IDataModel model = this.getModel();
		String sourcebilltype = checkSrcbilltype(model);
		if (sourcebilltype == null) {
			return;
		}
		String sourceBillEntry = checkSrcBillEntry(model);
		if (sourceBillEntry == null) {
			return;
		}
		// 源对象字段选择框
		int index = model.getEntryCurrentRowIndex("entryentity");
		String prop = (String) model.getValue("invacccol", index);
		if (StringUtils.isEmpty(prop)) {
			String message = ResManager.loadKDString("当前行即时库存字段为空，请先选择即时库存字段。", "InvqueryCfgEditPlugin_2", "scmc-im-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
		// 带.的字段取最后一段作为属性名
		String[] props = prop.split("\\.");
		if (props.length > 1) {
			prop = props[props.length - 1];
		}
		IDataEntityProperty property = dataEntityType.findProperty(prop);
		String caption = String.format(ResManager.loadKDString("请选择【%s】的映射字段",
				"InvqueryCfgEditPlugin_3", "scmc-im-formplugin"), property.getDisplayName().getLocaleValue());
		// The tree is narrowed by two strategies together: the type of the inventory property, and
		// the single chosen source entry, so the user picks a compatible field inside that entry.
		TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property);
		List<String> chooseEntries = new ArrayList<>(2);
		chooseEntries.add(sourceBillEntry);
		EntryNodeStrategy entrynodeStategy = new EntryNodeStrategy(chooseEntries, true);
		CompositeStrategy compStrategy = new CompositeStrategy(
				Arrays.asList(new DefaultSelectStrategy[] { typeSelectStategy, entrynodeStategy }));
		showColsTreePage(sourcebilltype, compStrategy, SRCBILL_COLCB, caption);
	}

	/**
	 * Returns the source bill's number, which callers use as an entity number. When no bill is set
	 * it shows a tip and returns null, so each caller must stop on null.
	 */
	private String checkSrcbilltype(IDataModel model) {
		DynamicObject sourceBill = (DynamicObject) model.getValue("srcbillobj");
		if (sourceBill == null) {
			String message = ResManager.loadKDString("单据为空，请先选择单据。", "InvqueryCfgEditPlugin_4", "scmc-im-formplugin");
			this.getView().showTipNotification(message);
			return null;
		}
		return sourceBill.getString("number");
	}

	/**
	 * Reads the entry key stored by objCloseCallBack. Null and empty are both treated as not
	 * chosen.
	 */
	private String checkSrcBillEntry(IDataModel model) {
		String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
		if (sourceBillEntry == null || sourceBillEntry.isEmpty()) {
			String message = ResManager.loadKDString("单据体为空，请先选择单据体。", "InvqueryCfgEditPlugin_5", "scmc-im-formplugin");
			this.getView().showTipNotification(message);
			return null;
		}
		return sourceBillEntry;
	}

	/**
	 * A null strategy falls back to SimpleStrategy. The tree JSON is built from the entity's
	 * metadata, and key becomes the callback id. The caption is replaced only when one is given.
	 */
	private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String key, String caption) {
		if (strategy == null) {
			strategy = new SimpleStrategy();
		}

		SelectParams params = new SelectParams();
		MetaHelper metaHelper = new MetaHelper(strategy, entityNumber);
		String jsonTree = metaHelper.buildTree2JSON();
		params.setJsonTree(jsonTree);

		FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
		if (StringUtils.isNotEmpty(caption)) {
			fp.setCaption(caption);
		}

		this.getView().showForm(fp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		// Both column pickers share one handler, which uses actionId to tell the inventory side
		// from the source side.
		switch (actionId) {
		case SRCBILLENTRYCB:
			objCloseCallBack(e, actionId);
			break;
		case INVACC_COLCB:
		case SRCBILL_COLCB:
			objColCloseCallBack(e, actionId);
			break;
		case INVFILTER_CB:
			invFilterCallBack(e);
			break;
		case PREFILTER_CB:
			preFilterCallBack(e);
			break;

		default:
			break;
		}
	}

	/**
	 * No return data leaves the row untouched. Descriptions longer than 255 characters are cut to
	 * the first 200 plus "...". For example, 300 characters become 203, while 201 to 255
	 * characters are kept whole.
	 */
	private void preFilterCallBack(ClosedCallBackEvent e) {
		@SuppressWarnings("unchecked")
		Map<String, String> returnData = (Map<String, String>) e.getReturnData();
		if (returnData == null || returnData.isEmpty()) {
			return;
		}
		String filterCondition = returnData.get("filterCondition");
		// 描述过长，需要截取一下
		String conditionDescription = returnData.get("conditionDescription");
		if (StringUtils.isNotEmpty(conditionDescription) && conditionDescription.length() > 255) {
			conditionDescription = conditionDescription.substring(0, 200) + "...";
		}
		int index = this.getModel().getEntryCurrentRowIndex("filterentry");
		// The description is written before the JSON. An empty description reaches
		// changePreFilter, which nulls the JSON tag, and the next line then stores the returned
		// condition.
		this.getModel().setValue("prefilter", conditionDescription, index);
		this.getModel().setValue("prefilterjson_tag", filterCondition, index);
	}

	/**
	 * Same flow as preFilterCallBack, for the inventory filter columns of the current filter row.
	 */
	private void invFilterCallBack(ClosedCallBackEvent e) {
		@SuppressWarnings("unchecked")
		Map<String, String> returnData = (Map<String, String>) e.getReturnData();
		if (returnData == null || returnData.isEmpty()) {
			return;
		}
		String filterCondition = returnData.get("filterCondition");
		// 描述过长，需要截取一下
		String conditionDescription = returnData.get("conditionDescription");
		if (StringUtils.isNotEmpty(conditionDescription) && conditionDescription.length() > 255) {
			conditionDescription = conditionDescription.substring(0, 200) + "...";
		}
		int index = this.getModel().getEntryCurrentRowIndex("filterentry");
		// As in preFilterCallBack, the order lets the JSON written last survive changeInvFilter
		// clearing it on an empty description.
		this.getModel().setValue("invfilter", conditionDescription, index);
		this.getModel().setValue("invfilterjson_tag", filterCondition, index);
	}

	/**
	 * Only the first selected node is used. Setting srcbillentry runs changeSourceBill, which
	 * clears the entry name and every row's source column. The name is therefore written after the
	 * key, and any earlier mappings are dropped.
	 */
	private void objCloseCallBack(ClosedCallBackEvent e, String actionId) {
		IDataModel model = this.getModel();
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data == null || data.isEmpty()) {
			return;
		}
		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		model.setValue("srcbillentry", id);
		model.setValue("srcbillentryname", info.getString("text"));
	}

	/**
	 * Picks which columns to fill. The inventory picker writes invacccol/invacccolno and clears
	 * the row's source mapping, because it was made for the old field. The source picker writes
	 * only the source pair and first validates the id.
	 */
	private void objColCloseCallBack(ClosedCallBackEvent e, String actionId) {
		String colNo = null;
		String col = null;
		String clrColNo = null;
		String clrCol = null;
		boolean valSrcEntry = false;

		switch (actionId) {
		case INVACC_COLCB:
			colNo = "invacccolno";
			col = "invacccol";
			clrColNo = "srcbillcolno";
			clrCol = "srcbillcol";
			break;
		case SRCBILL_COLCB:
			colNo = "srcbillcolno";
			col = "srcbillcol";
			valSrcEntry = true;
			break;
		default:
			return;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("entryentity");

		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data == null || data.isEmpty()) {
			return;
		}
		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		// checkChooseEntity returns true when the id names one of the source bill's entities
		// rather than a field, or when the bill's metadata can't be found. In either case nothing
		// is written.
		if (valSrcEntry && this.checkChooseEntity(id)) {
			return;
		}
		// Writes run between beginInit and endInit. Otherwise setting invacccolno would reach
		// changeTargetObjCol, which nulls the invacccol written just above.
		model.beginInit();
		model.setValue(col, id, index);
		model.setValue(colNo, info.getString("text"), index);
		if (clrColNo != null) {
			model.setValue(clrColNo, null, index);
		}
		if (clrCol != null) {
			model.setValue(clrCol, null, index);
		}
		// Defaults for the picked inventory field. Material turns qfilter, update, match and
		// must-input on, and org turns must-input on. A quantity field always turns qfilter off;
		// under the out rule it also forces update on and fristout off and locks qfilter and
		// update.
		if (INVACC_COLCB.equals(actionId)) {
			if (MATERIAL.equals(id)) {
				model.setValue("qfilter", Boolean.valueOf(true), index);
				model.setValue("update", Boolean.valueOf(true), index);
				model.setValue("match", Boolean.valueOf(true), index);
				model.setValue("fieldmustinput", Boolean.valueOf(true), index);
			} else if (ORG.equals(id)) {
				model.setValue("fieldmustinput", Boolean.valueOf(true), index);
			} else if (InvqueryCfgConst.ALLQTYFIELDS.contains(id)) {
				if (this.isOutRule()) {
					model.setValue("update", Boolean.valueOf(true), index);
					model.setValue("fristout", Boolean.valueOf(false), index);
					this.getView().setEnable(Boolean.FALSE, index, new String[] { "qfilter", "update" });
				}
				model.setValue("qfilter", Boolean.valueOf(false), index);
			}
			model.setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(id), index);

		} else if (SRCBILL_COLCB.equals(actionId)) {
			// Under the out rule, a source header field (no dot) cannot be updated, matching the
			// lock in setMatchRuleOutEntryEnable.
			if (this.isOutRule()) {
				// 源单字段为单据头字段（不含.）时，不更新并禁用更新
				if (!id.contains(".")) {
					model.setValue("update", Boolean.FALSE, index);
					this.getView().setEnable(Boolean.FALSE, index, new String[] { "update" });
				}

			}
		}
		model.endInit();

		// The grid is repainted because the values were set during init.
		view.updateView("entryentity");
	}

	/**
	 * Returning true on missing metadata makes the caller abort instead of storing a column it
	 * cannot check.
	 */
	private boolean checkChooseEntity(String prop) {
		MainEntityType meta = this.getSrcBillMainEntityType();
		if (meta != null) {
			return meta.getAllEntities().containsKey(prop);
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Each key routes to the handler that keeps dependent values consistent after that field
		// changes.
		switch (key) {
		case "srcbillobj":
		case "srcbillentry":
			changeSourceBill(e, key);
			break;
		case "invacccolno":
		case "srcbillcolno":
			changeTargetObjCol(e, key);
			break;
		case "qfilter":
			changeQFilter(e);
			break;
		case "fristout":
			changeFristOut(e);
			break;
		case "proqtyfield":
			changeProQtyField(e);
			break;
		case "prefilter":
			changePreFilter(e);
			break;
		case "invfilter":
			changeInvFilter(e);
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing the description text also clears the stored condition JSON, so a blank cell never
	 * keeps a hidden filter.
	 */
	private void changeInvFilter(PropertyChangedArgs e) {
		String newValue = (String) e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if (StringUtils.isEmpty(newValue)) {
			this.getModel().setValue("invfilterjson_tag", null, rowIndex);
		}
	}

	/**
	 * Same rule for the source pre-filter: an empty description drops its JSON.
	 */
	private void changePreFilter(PropertyChangedArgs e) {
		String newValue = (String) e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if (StringUtils.isEmpty(newValue)) {
			this.getModel().setValue("prefilterjson_tag", null, rowIndex);
		}
	}

	/**
	 * Keeps exactly the chosen quantity field mapped. For example, switching to "avbqty" deletes
	 * the row mapped to "qty" and adds an "avbqty" row unless one exists. Any other value changes
	 * nothing.
	 */
	private void changeProQtyField(PropertyChangedArgs e) {
		String newValue = (String) e.getChangeSet()[0].getNewValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// 找到字段需要删除的那一行
		String removeField = null;
		String addField = null;
		if ("avbqty".equals(newValue)) {
			addField = "avbqty";
			removeField = "qty";
		} else if ("qty".equals(newValue)) {
			addField = "qty";
			removeField = "avbqty";
		} else {
			return;
		}
		boolean isExist = false;
		Integer removeIndex = null;
		// If several rows hold removeField, removeIndex keeps the last one seen, so only that row
		// is deleted.
		for (DynamicObject entry : entryEntity) {
			String invAccClo = entry.getString("invacccol");
			if (addField.equals(invAccClo)) {
				isExist = true;
			} else if (removeField.equals(invAccClo)) {
				removeIndex = entry.getInt("seq") - 1;
			}
		}
		// The delete runs before the append, and the new row gets the same defaults as in
		// afterCreateNewData. All of this happens within init, followed by a repaint.
		this.getModel().beginInit();
		if (removeIndex != null) {
			this.getModel().deleteEntryRow("entryentity", removeIndex);
		}
		if (!isExist) {
			int newRowIndex = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("invacccolno", getInvAccPropName(addField), newRowIndex);
			this.getModel().setValue("invacccol", addField, newRowIndex);
			this.getModel().setValue("update", Boolean.TRUE, newRowIndex);
			this.getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(addField), newRowIndex);
			this.getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * fristout and qfilter exclude each other per row: switching one on switches the other off.
	 * Switching one off changes nothing, so the pair does not loop through the two handlers.
	 */
	private void changeFristOut(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (Boolean.TRUE.equals(newValue)) {
				this.getModel().setValue("qfilter", Boolean.FALSE, changeData.getRowIndex());
			}
		}
	}

	private void changeQFilter(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (Boolean.TRUE.equals(newValue)) {
				this.getModel().setValue("fristout", Boolean.FALSE, changeData.getRowIndex());
			}
		}
	}

	/**
	 * 目标对象字段改变时，清空源单对象字段
	 */
	private void changeTargetObjCol(PropertyChangedArgs e, String key) {
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();
		model.beginInit();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			if ("invacccolno".equals(key)) {
				model.setValue("invacccol", null, rowIndex);
				model.setValue("srcbillcolno", null, rowIndex);
			}
			model.setValue("srcbillcol", null, rowIndex);
		}
		model.endInit();
		this.getView().updateView("entryentity");

	}

	/**
	 * A new bill clears the chosen entry and its name, and a new entry clears only the name.
	 * Either change nulls the source mapping on every row, so no row keeps a column of the
	 * previous choice.
	 */
	private void changeSourceBill(PropertyChangedArgs e, String key) {
		IDataModel model = this.getModel();
		model.beginInit();
		if ("srcbillobj".equals(key)) {
			model.setValue("srcbillentry", null);
			model.setValue("srcbillentryname", null);
		}
		if ("srcbillentry".equals(key)) {
			model.setValue("srcbillentryname", null);
		}
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		if (!entryentity.isEmpty()) {
			for (int i = 0; i < entryentity.size(); i++) {
				model.setValue("srcbillcolno", null, i);
				model.setValue("srcbillcol", null, i);
			}
		}
		model.endInit();
		this.getView().updateView();

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Only the out rule guards deletion, and every selected row is checked. A selected row
		// mapped to material, org, unit or the quantity field matching proqtyfield cancels the
		// whole delete.
		super.beforeItemClick(evt);
		if ("deleteentry".equals(evt.getItemKey())) {
			// 如果是出库规则，则material、org、unit以及与proqtyfield一致的数量字段不允许删除
			if (isOutRule()) {
				EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
				// 选中的行
				int[] selectRows = grid.getSelectRows();
				for (int i : selectRows) {
					DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
					String proQty = (String) this.getModel().getValue("proqtyfield");
					String srcCol = row.getString("invacccol");
					if (MATERIAL.equals(srcCol) || ORG.equals(srcCol) || "unit".equals(srcCol)) {
						this.fieldIsNotAllowDelete(srcCol, evt);
					} else if (("avbqty".equals(proQty) && "avbqty".equals(srcCol))
							|| ("qty".equals(proQty) && "qty".equals(srcCol))) {
						this.fieldIsNotAllowDelete(srcCol, evt);
					}

				}
			}
		}
	}

	/**
	 * 字段不允许删除
	 */
	private void fieldIsNotAllowDelete(String field, BeforeItemClickEvent evt) {
		// The message names the field by its inventory display name, which is empty when the field
		// is not in the metadata.
		String tip = String.format(
				ResManager.loadKDString("%s字段映射是系统必要的配置，不允许删除。", "fieldNotAllDelete",
						"scmc-im-formplugin"),
				getInvAccPropName(field));
		this.getView().showErrorNotification(tip);
		evt.setCancel(true);
	}

	/**
	 * 获取源单实体元数据
	 */
	private MainEntityType getSrcBillMainEntityType() {
		// Returns null without a source bill. Otherwise it loads metadata for the entity whose
		// number equals the bill's number.
		IDataModel model = this.getModel();
		DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
		if (sourceBill == null) {
			return null;
		}
		String metaDataNo = sourceBill.getString("number");
		return EntityMetadataCache.getDataEntityType(metaDataNo);
	}

	/**
	 * 是出库规则
	 */
	private boolean isOutRule() {
		// Usetype "B" is the value this plugin treats as the out rule throughout.
		return "B".equals(this.getModel().getValue("usetype"));
	}

	/**
	 * 获取即时库存字段名称
	 */
	private String getInvAccPropName(String field) {
		// Looks the field up in the inventory balance metadata and returns its localized display
		// name, or an empty string when the field is unknown.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
		IDataEntityProperty prop = dataEntityType.findProperty(field);
		if (prop != null) {
			return prop.getDisplayName().getLocaleValue();
		}
		return "";
	}
}
