/*
 * Assembly bill form logic whose billentry rows hold the assembled material and whose afterentity
 * subentry rows hold the materials consumed for it. Consumed quantity qty1 is kept equal to the
 * parent qty times the row's usagerate: changing qty or usagerate recomputes qty1, and editing
 * qty1 recomputes usagerate from it. Inventory type, status, owner and keeper are copied from the
 * parent row into fields of the same name suffixed with 1, both when a row is added and when those
 * fields change. Other handlers set the currency from the organization, fill lot numbers through a
 * lot-code service, and lock keeper and location cells.
 */
package kd.scmc.im.formplugin.assemblybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 组装单表单插件
 */
public class AssembBillEdit extends ImTransformBillEditPlugin implements RowClickEventListener {

	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("scmcgenlotnum");
		
		// Both grids register this plugin as their row click listener, so a click on a billentry
		// or an afterentity row re-runs the location check in entryRowClick.
		EntryGrid grid = this.getControl("billentry");
		grid.addRowClickListener( this);
		this.addItemClickListeners("advcontoolbarap1");
		EntryGrid afterGrid = this.getControl("afterentity");
		afterGrid.addRowClickListener(this);
		
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setAfterMaterialEntryKeeperEnable();
		setBeforeMaterialEntryLocationEnable();
	}

	/**
	 * 行点击事件.
	 *
	 * @param evt The parameter <code>evt</code> represents the event.
	 */
	@Override
	public void entryRowClick(final RowClickEvent evt) {
		setBeforeMaterialEntryLocationEnable();
	}

	/**
	 * Walks every afterentity row and disables location1 where warehouse1 is set but does not use
	 * locations. Each row's material, and its master material from MaterialHelper, go to
	 * setSubEntryByMaterial; both are null when the row has no material. Nothing here re-enables
	 * location1, which happens only in the warehouse1 change handler.
	 */
	private void setBeforeMaterialEntryLocationEnable() {
		IDataModel model = getModel();
		DynamicObjectCollection collections = model.getEntryEntity("afterentity");
		if (null == collections || collections.size() == 0) {
			return;
		}
		for(int i=0;i<collections.size();i++) {
			DynamicObject single = collections.get(i);
			DynamicObject warehouse = single.getDynamicObject("warehouse1");
			if (warehouse != null && !warehouse.getBoolean("isopenlocation")) {
				this.getView().setEnable(false, i, "location1");
			}
			DynamicObject material = single.getDynamicObject("material1");
			DynamicObject masterMaterial = null;
			if (material != null){
				masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
			}
			setSubEntryByMaterial(material,masterMaterial,i);
		}
	}

	/**
	 * Locks keeper on each billentry row whose keepertype is bos_org and leaves rows of any other
	 * type unchanged.
	 */
	private void setAfterMaterialEntryKeeperEnable() {
		IDataModel model = getModel();
		DynamicObjectCollection collections = model.getEntryEntity("billentry");
		if (null == collections || collections.size() == 0) {
			return;
		}
		for(int i=0;i<collections.size();i++) {
			DynamicObject single = collections.get(i);
			String keeperType = single.getString("keepertype");
			if (keeperType != null && "bos_org".equals(keeperType)) {
				this.getView().setEnable(false, i, "keeper");
			}
		}
	}

	/**
	 * 工具条按钮监听事件
	 * 
	 * @param evt The parameter <code>evt</code> represents the item click event
	 *            object.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// Lot numbers are generated first and the lot master file is handled afterwards.
		// saveLotMainFileInfo runs even when getLotCode finds nothing to fill.
		case "scmcgenlotnum":
			getLotCode();
			saveLotMainFileInfo(itemKey, getModel());
			break;
		default:
			break;
		}
	}

	/**
	 * @description 获取批号
	 */
	private void getLotCode() {
		IDataModel model = this.getView().getModel();
		Map<String, String> param = new HashMap<>(16);
		param.put("entryfield", "billentry");
		param.put("material", "material");
		param.put("lotmap", "lotnumber");
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
		// The service is called only if some billentry row has a lot-managed material and a lot
		// number that is non-null but blank after trimming; a null lot number does not count.
		boolean flag = false;
		if (dataEntity != null) {
			for (DynamicObject row : entryEntity) {
				String lotnum = row.getString("lotnumber");
				if (row.getBoolean("material.enablelot") && lotnum != null && StringUtils.isEmpty(lotnum.trim())) {
					flag = true;
					break;
				}
			}
		}
		if (!flag) {
			return;
		}
		// The map is keyed by 1-based row sequence, and each value is either a lot number or a
		// message beginning with ERROR.
		@SuppressWarnings("unchecked")
		Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
				"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, entryEntity, param });
		String lotKey = "lotnumber";
		StringBuilder sb = new StringBuilder();
		getView().getModel().beginInit();
		List<Integer> index = new ArrayList<>();
		Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
		for (Map.Entry<Integer, String> entry : entrySet) {
			Integer seq = entry.getKey();
			String msg = entry.getValue();
			// Errors are collected with the ERROR prefix cut off, one per line, and shown together
			// once all rows are processed.
			if (msg.startsWith("ERROR")) {
				sb.append(msg.substring("ERROR".length())).append("\n");
				continue;
			}
			// The sequence is 1-based and the row index 0-based, so seq 3 fills row 2. The values
			// are written in init mode, so each filled cell is refreshed with updateView after
			// endInit.
			getView().getModel().setValue(lotKey, msg, seq.intValue() - 1);
			index.add(Integer.valueOf(seq.intValue() - 1));
		}
		getView().getModel().endInit();
		index.stream().forEach(p -> {
			getView().updateView(lotKey, p);
		});
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("生成批号异常", "AssembBillEdit_0", "scmc-im-formplugin",new Object[0]), sb.toString(), MessageTypes.Commit);
		}
	}
	
	/**
	 * 保存批号主档
	 * 
	 * @param itemKey
	 * @param model
	 */
	private void saveLotMainFileInfo(String itemKey, IDataModel model) {
		// Passes the clicked item key and the names of the billentry lot id field and lot number
		// field to LotMainFileHelper, together with the whole bill.
		String lotidField = "billentry.lot";
		String lotnumber = "lotnumber";
		DynamicObject bill = (DynamicObject) model.getDataEntity();
		DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");

		// 单据表单操作后生成或修改主档
		LotMainFileHelper.handleLotMainFileNumber(this.getView(), bill, entryEntity, itemKey, lotidField, lotnumber);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		setCurrency();
	}

	/**
	 * Clears currency when there is no organization or no currency table for it; otherwise sets
	 * the baseCurrencyID from that table.
	 */
	private void setCurrency() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if ((org == null)) {
			this.getModel().setValue("currency", null);
			return;
		}
		Long orgId = (Long) org.getPkValue();
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if (map == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		this.getModel().setValue("currency", map.get("baseCurrencyID"));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel model = this.getModel();
		switch (name) {
		case "material1":
			beforeMaterial1Select(e);
			break;

		default:
			break;
		}

		super.beforeF7Select(e);
	}
	/**
	 * 过滤掉和当前行相同的物料
	 */
	private void beforeMaterial1Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int parentindex = model.getEntryCurrentRowIndex("billentry");
		DynamicObject material = (DynamicObject)model.getValue("material",parentindex);
		if (material == null) {
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		// Compares by master id, so no candidate shares the master material of the selected
		// billentry row. When that row has no material, no filter is added.
		qFilters.add(new QFilter ("masterid.id","!=",material.getLong("masterid.id")));
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// A DataChangeHelper flag explicitly set to false suppresses all handling, including the
		// superclass; null or true lets the event through.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		switch (propName) {
		case "qty":
			qtyPropetyChange(e);
			break;
		case "qtyunit2nd":
			qtyUnit2PropetyChange(e);
			break;
		case "usagerate":
		case "material1":
			useageratePropertyChange(e);
			break;
		case "material":
			materialPropertyChange(e);
			break;
		case "invtype":
		case "invstatus":
		case "owner":
		case "keeper":
			//同步主表字段到所有子表，包括库存状态、库存类型、货主、保管者。
			setAllSubEntryValueAsParent(propName,e.getChangeSet()[0].getRowIndex());
		break;
		case "qty1":
			beforeQtyPropertyChange(e);
			break;
		case "qtyunit2nd1":
			beforeQtyUnit2PropertyChange(e);
			break;
		case "warehouse1":
			beforeWarehousePropertyChange(e);
			break;
		default:
			break;
		}
	}

	
	
	/**
	 * Writes each afterentity row of the given billentry row directly in init mode, naming the
	 * child field by appending 1 to the parent key (owner becomes owner1). It then refreshes that
	 * field on every afterentity row in the view.
	 */
	private void setAllSubEntryValueAsParent(String parentKey, int parentIndex) {
		IDataModel model = getModel();
		model.beginInit();
		DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
		DynamicObjectCollection entries = row.getDynamicObjectCollection("afterentity");
		String subkey = parentKey+"1";
		Object value = row.get(parentKey);
		for(int i=0;i<entries.size();i++) {
			DynamicObject childEntityRow = entries.get(i);
			childEntityRow.set(subkey, value);
		}
		model.endInit();
		int entryRowCount = getModel().getEntryRowCount("afterentity");
		for(int i=0;i<entryRowCount;i++) {
			getView().updateView(subkey,i);
		}

	}

	private void beforeWarehousePropertyChange(PropertyChangedArgs e) {
		ChangeData data = e.getChangeSet()[0];
		DynamicObject newWarehouse = (DynamicObject)data.getNewValue();
		// location1 is enabled only for a warehouse that uses locations, and it is cleared on
		// every warehouse change so no location from the previous warehouse remains.
		if (newWarehouse!=null && newWarehouse.getBoolean("isopenlocation")) {
			this.getView().setEnable(true, data.getRowIndex(), "location1");
		}else {
			this.getView().setEnable(false, data.getRowIndex(), "location1");
		}
		this.setValue("location1",null,data.getRowIndex(),false);
	}

	/**
	 * Derives usagerate as qty1 divided by the parent qty, to 10 decimals with half-up rounding
	 * (mode 4). For example, 3 over 2 gives 1.5000000000 and 1 over 3 gives 0.3333333333. A null
	 * or zero parent qty gives zero instead of dividing.
	 */
	private void beforeQtyPropertyChange(PropertyChangedArgs e){
		IDataModel model = this.getModel();
		ChangeData data = e.getChangeSet()[0];
		BigDecimal beforeMaterialQty = (BigDecimal) data.getNewValue();
		int parentRowIndex = data.getParentRowIndex();
		BigDecimal qty = (BigDecimal)model.getValue("qty",parentRowIndex);
		BigDecimal useageRate = null;
		if (qty !=null && qty.compareTo(BigDecimal.ZERO) !=0) {
			//消耗物料量除以组装量等于耐用系数
			useageRate = beforeMaterialQty.divide(qty, 10, 4);
		} else {
			useageRate = BigDecimal.ZERO;
		}
		int rowIndex = data.getRowIndex();
		this.setValue("usagerate",useageRate,rowIndex,false);
	}

	private void beforeQtyUnit2PropertyChange(PropertyChangedArgs e){
		IDataModel model = this.getModel();
		ChangeData data = e.getChangeSet()[0];
		// Reads qty1 from the row rather than the changed second-unit value, so the rate is still
		// qty1 over the parent qty.
		BigDecimal beforeMaterialQty = data.getDataEntity().getBigDecimal("qty1");
		int parentRowIndex = data.getParentRowIndex();
		BigDecimal qty = (BigDecimal)model.getValue("qty",parentRowIndex);
		BigDecimal useageRate = null;
		if (qty !=null && qty.compareTo(BigDecimal.ZERO) !=0) {
			//消耗物料量除以组装量等于 消耗物料的换算数量除以组装的换算数量等于耐用系数
			useageRate = beforeMaterialQty.divide(qty, 10, 4);
		} else {
			useageRate = BigDecimal.ZERO;
		}
		int rowIndex = data.getRowIndex();
		this.setValue("usagerate",useageRate,rowIndex,false);
	}
	

	private void materialPropertyChange(PropertyChangedArgs e) {
		// Changing the assembled material deletes all current afterentity rows.
		this.getModel().deleteEntryData("afterentity");
	}


	/**
	 * 数量设置，自动计算消耗物料数量
	 * @param e
	 */
	private void qtyPropetyChange(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		ChangeData changeData = e.getChangeSet()[0];
		BigDecimal qty = (BigDecimal) changeData.getNewValue();
		// Every afterentity row is recomputed with the new qty and that row's own usagerate.
		int size = model.getEntryEntity("afterentity").size();
		for(int i=0;i<size;i++){
			setBeforeAssembQty(i, qty);
		}
	}

	private void qtyUnit2PropetyChange(PropertyChangedArgs e){
		IDataModel model = this.getModel();
		ChangeData changeData = e.getChangeSet()[0];
		// Uses the row's current qty, so a second-unit change recomputes qty1 exactly as a qty
		// change would.
		BigDecimal qty = changeData.getDataEntity().getBigDecimal("qty");
		int size = model.getEntryEntity("afterentity").size();
		for(int i=0;i<size;i++){
			setBeforeAssembQty(i, qty);
		}
	}

	/**
	 * 耐用系数设置，自动计算消耗物料数量
	 * @param e
	 */
	private void useageratePropertyChange(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		// A usagerate or material1 change recomputes only the changed afterentity row, using the
		// qty of its parent billentry row.
		int parentRowIndex = changeData.getParentRowIndex();
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", parentRowIndex);
		int rowIndex = changeData.getRowIndex();
		setBeforeAssembQty(rowIndex, qty);
	}


	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = FormUtils.getOpKey(args);
		switch (key) {
		
		// Adding a consumed row or querying stock for one is cancelled with a tip when the current
		// billentry row has no material.
		case "newafterentry":// new新增
		case "after_scmcinvquery":// 现存量查询
			IDataModel model = this.getModel();
			int parentindex = model.getEntryCurrentRowIndex("billentry");
			Object material =  model.getValue("material",parentindex);
			if (material == null) {
				 args.setCancel( true);
				 this.getView().showTipNotification(ResManager.loadKDString("请先选择组装后物料。", "AssembBillEdit_2", "scmc-im-formplugin",new Object[0]));
			}
			break;
        default:
        	break;
        } 
	}
	

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		 String name = e.getEntryProp().getName();
		 switch(name) {
		 case "afterentity":
			 afterentryAddRow(e);
			 break;
		 default:
			 break;
		 }
	}

	/**
	 * 联动组装数量和消耗系数设置消耗物料数量
	 * 新增headQty*useRatio
	 */
	private void afterentryAddRow(AfterAddRowEventArgs e) {
		IDataModel model = getModel();
		// New rows take qty1 from the current billentry row's qty and their own usagerate, then
		// copy six inventory fields from that parent row.
		int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
		BigDecimal qty = (BigDecimal) model.getValue("qty",parentRowIndex);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		for(RowDataEntity rowDataEntity:rowDataEntities) {
			int rowIndex = rowDataEntity.getRowIndex();
			setBeforeAssembQty(rowIndex,qty);
			setSubEntryValueFromParent(rowIndex,parentRowIndex,"invtype",
					"invstatus","ownertype","owner","keepertype","keeper");
		}
	}

	/**
	 * 设置消耗物料的行数量
	 * @param rowIndex
	 * @param qty
	 */
	private BigDecimal setBeforeAssembQty(int rowIndex, BigDecimal qty) {
		// qty1 equals the parent qty times usagerate, for example 2 × 1.5 = 3.0. The product goes
		// to showQtyErrorTip before being written through the model and returned.
		IDataModel model = this.getModel();
		BigDecimal useageRate = (BigDecimal) model.getValue("usagerate", rowIndex);
		BigDecimal beforeAssembQty = qty.multiply(useageRate);
		showQtyErrorTip(beforeAssembQty);
		model.setValue("qty1", beforeAssembQty, rowIndex);
		return beforeAssembQty;
	}

	/**
	 * Static wrapper that hands the quantity to CommonUtils.showQtyErrorTip.
	 */
	public static void showQtyErrorTip(BigDecimal qtyAmount) {
		CommonUtils.showQtyErrorTip(qtyAmount);
	}
	
	

	/**
	 * 设置子行值为父行传入字段的值
	 * @param rowIndex
	 * @param parentIndex
	 * @param parentKey
	 */
	private void setSubEntryValueFromParent(int rowIndex,int parentIndex,String... parentKey) {
		// Each parent key maps to the child field with 1 appended (keepertype becomes
		// keepertype1). The value is read from billentry row parentIndex and written to the given
		// afterentity row.
		IDataModel model = this.getModel();
		for(String key:parentKey) {
			String subkey = key+"1";
			Object value = model.getValue(key, parentIndex);
			this.setValue(subkey, value, rowIndex, true);
		}
	}
	
	
}
