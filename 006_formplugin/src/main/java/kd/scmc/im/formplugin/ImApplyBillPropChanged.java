/*
 * Reacts to field edits on an apply-type inventory bill form. The owning plugin builds one
 * instance with its view and itself, then passes each PropertyChangedArgs to propertyChanged,
 * which picks a private handler by the changed field's name. Handlers read and write the bill
 * header and its "billentry" rows through the view's model, switch fields' enabled and visible
 * state, and hand quantity, unit, lot and shelf-life work to helper classes. Writes made through
 * setValue(..., false) raise no further change event, while plain model.setValue calls come back
 * through propertyChanged. Business-type and line-type switches only show confirm dialogs whose
 * JSON payload goes to the plugin's "clearSupplierOrEntry" and "clearMaterial" callbacks.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FieldUtils;

/**
 * 申请类单据属性变化处理
 *
 */
public class ImApplyBillPropChanged {

	/**
	 * Form view whose model every handler reads and writes; set once by the constructor and never
	 * replaced.
	 */
	private IFormView view = null;
	/**
	 * Owning plugin, used for its page cache and as the listener that receives both confirm-dialog
	 * callbacks.
	 */
	private AbstractFormPlugin plugin = null;

	/**
	 * Keeps both references for the object's lifetime and sets up nothing else, so a non-null view
	 * must be passed before propertyChanged is first called.
	 */
	public ImApplyBillPropChanged(IFormView view, AbstractFormPlugin plugin) {
		this.view = view;
		this.plugin = plugin;
	}

	/**
	 * Fetches the model from the view on each call rather than caching it, so it always reflects
	 * the view's current model.
	 */
	protected IDataModel getModel() {
		return view.getModel();
	}

	protected IFormView getView() {
		return view;
	}

	/**
	 * Fields whose negative entries propertyChanged reverts after dispatch; filled once by the
	 * static block below. "baseqty" has no switch case, so only that negativity check applies to
	 * it.
	 */
	private static List<String> qtyFields = new ArrayList<>();

	static {
		qtyFields.add("qty");
		qtyFields.add("baseqty");
		qtyFields.add("auditqty");
		qtyFields.add("qtyunit2nd");
	}

	/**
	 * Reads only the first ChangeData entry, so the new value, old value and row index all come
	 * from valueSet[0].
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		// A numeric edit that is equal under compareTo is ignored, so changing 1.0 to 1.00
		// triggers no clearing or recalculation; the null checks are already implied by
		// instanceof.
		if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal && newValue != null && oldValue != null
				&& ((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0) {
			return;
		}
		// 在属性改变时，清除可用库存
		InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), view);
		// Dispatches on field name; whatever case runs, the negative-quantity check after the
		// switch still runs for the fields in qtyFields.
		switch (propName) {
		case "materialmasterid":
		case "material":
			// The order matters: resetMaterial first empties the row and fills its units, and
			// every later call only adds flags, the master id, the lot state, the version and
			// serial-panel state to that fresh row. The "materialmasterid" case takes the same
			// path and also casts its value to DynamicObject.
			resetMaterial((DynamicObject) newValue, rowIndex);
			changeMaterialByMaterial(newValue, rowIndex);
			// 根据物料带出辅助属性、启用批次、执行版本物料、
			changeMaterialByBillAuxpty((DynamicObject) newValue, rowIndex);
			changeMaterialByBillLot((DynamicObject) newValue, rowIndex);
			update2Version((DynamicObject) newValue, rowIndex);
			subEntryUI(rowIndex);
			break;
		case "materialname":
			changeMaterialName(oldValue, newValue, rowIndex);
			break;
		case "qty":
			// Entering qty copies it into auditqty with an event-firing write, so the auditqty
			// case validates it and recalculates units.
			changeQty(newValue, rowIndex);
			break;
		case "auditqty":
			changeAuditQty(oldValue, newValue, rowIndex);
			break;
		case "qtyunit2nd":
			// The secondary quantity is recalculated the same way as the unit and price fields
			// below.
			changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
			break;
		case "unit":
		case "priceqty":
		case "priceunit":
			changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
			break;
		case "lot":
			changeLotByBillLot(e, propName, rowIndex);
			break;
		case "lotnumber":
			// relSpace writes the trimmed text back without a change event, so this case is not
			// entered again.
			relSpace(rowIndex, "lotnumber");
			changeLotNumber(oldValue, newValue, rowIndex);
			break;
		case "serialnumber":
			relSpace(rowIndex, "serialnumber");
			break;
		case "billtype":
			changeBillType(newValue, oldValue);
			break;
		case "biztype":
			changeBizType(oldValue);
			break;
		case "linetype":
			changeLineType(oldValue, newValue, rowIndex);
			break;
		case "producedate":
			changeProduceDate((Date) newValue, rowIndex);
			break;
		case "applydept":
			changeApplyDept();
			break;
		case "expirydate":
			changeExpirydate((Date) oldValue, (Date) newValue, rowIndex);
			break;
		default:
			break;
		}

		// 数量字段不允许录入负数
		if (qtyFields.contains(propName) && newValue instanceof BigDecimal) {
			// A negative entry is replaced by the old value when that was positive, otherwise by
			// zero; old 5 and new -2 gives 5, and old null or 0 with new -3 gives 0. The reset is
			// an event-firing write, so it comes back here with a non-negative value and stops.
			final BigDecimal value = (BigDecimal) newValue;
			BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
			// oldValue is cast to BigDecimal here, so a non-null old value of these fields must be
			// numeric.
			if (oldValue != null && ((BigDecimal) oldValue).compareTo(BigDecimal.ZERO) > 0) {
				oldValueBigDecimal = (BigDecimal) oldValue;
			}
			if (value.compareTo(BigDecimal.ZERO) < 0) {
				view.getModel().setValue(propName, oldValueBigDecimal, rowIndex);
			}
		}
	}

	/**
	 * A blank name is put back to the old name only while the row still has a material. When the
	 * material was cleared, clearMaterialInfo has already nulled the name and the blank is
	 * accepted. Putting the old name back raises a change with a non-blank value, which does
	 * nothing further.
	 */
	private void changeMaterialName(Object oldValue, Object newValue, int rowIndex) {
		if (newValue == null || newValue == "" || "".equalsIgnoreCase(newValue.toString().trim())) {
			if (null != oldValue) {// 恢复原值
				Object value = this.getModel().getValue("material", rowIndex);
				// 只有当物料也有值时才恢复，清空物料时，不恢复原值，允许为空
				if (null != value) {
					this.getModel().setValue("materialname", oldValue, rowIndex);
					this.getView().updateView("materialname", rowIndex);
				}
			}
		}
	}

	/**
	 * 当单据中的申请部门变化时，检查申请人与申请部门是否相符，若不符合，则把申请人置空.
	 */
	private void changeApplyDept() {
		// Returns early unless both department and user are set, so a cleared department keeps the
		// current user.
		DynamicObject applyDept = (DynamicObject) (getModel().getValue("applydept"));
		DynamicObject applyUser = (DynamicObject) (getModel().getValue("applyuser"));
		if (applyDept == null || applyUser == null) {
			return;
		}
		Long deptId = (Long) applyDept.getPkValue();
		// Asks UserServiceHelper, with the fixed arguments shown, for the user ids of the single
		// chosen department; a user not in that set is cleared rather than replaced.
		Set<Long> userIds = UserServiceHelper.getAllUsersOfOrg(6, Collections.singletonList(deptId), false, false);
		if (!userIds.contains((Long) applyUser.getPkValue())) {
			getModel().setValue("applyuser", null);
		}
	}

	/**
	 * 审核数量变化：审核数量大于申请数量时恢复原值，否则重新计算相关数量与单位
	 *
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeAuditQty(Object oldValue, Object newValue, int rowIndex) {

		// With qty 10, an audit quantity of 12 is put back to its old value, while 8 is kept and
		// recalculated with propName "auditqty". The put-back write raises another auditqty change
		// carrying the old value.
		BigDecimal qty = (BigDecimal) view.getModel().getValue("qty", rowIndex);
		// 校验审核数量不大于申请数量
		if (qty.compareTo((BigDecimal) newValue) < 0) {
			// 恢复原值
			view.getModel().setValue("auditqty", oldValue, rowIndex);

		} else {
			changeQtyOrUnitByBillBizQty("auditqty", newValue, rowIndex);
		}
	}

	private void changeQty(Object newValue, int rowIndex) {
		// Mirrors qty into auditqty through an event-firing write, so changeAuditQty checks it
		// against the new qty (equal, so it passes) and recalculates the related units.
		view.getModel().setValue("auditqty", newValue, rowIndex);

	}

	/**
	 * 修改物料时，重置物料信息。
	 *
	 * @param material
	 * @param rowIndex
	 */
	private void resetMaterial(DynamicObject material, int rowIndex) {
		// configuredcode is disabled first, and resetMaterialInfo enables it again only when the
		// master material's configproperties equals "2". A cleared material leaves the row empty
		// with configuredcode disabled.
		final IDataModel bill = view.getModel();

		// 清空其他分录字段值
		clearMaterialInfo(bill, rowIndex);

		getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode" });
		if (material != null) {
			resetMaterialInfo(bill, material, rowIndex);
		}
	}

	/**
	 * 清除物料对应的其他字段值
	 *
	 * @param bill     IDataModel
	 * @param rowindex 行索引
	 */
	private void clearMaterialInfo(IDataModel bill, int rowindex) {
		// Every dependent quantity, unit, date, description, configuration and serial field is
		// nulled inside one beginInit/endInit block, then the whole row is refreshed in the view
		// in a single step.
		bill.beginInit();
		// 审核数量
		clearEntryField("auditqty", rowindex);

		// 数量
		clearEntryField("unit", rowindex);
		clearEntryField("qty", rowindex);

		// 基本数量
		clearEntryField("baseunit", rowindex);
		clearEntryField("baseqty", rowindex);

		// 计价数量
		clearEntryField("priceqty", rowindex);
		clearEntryField("priceunit", rowindex);
		clearEntryField("priceunitrate", rowindex);

		// 业务数量
		clearEntryField("bizunit", rowindex);
		clearEntryField("qtybizunit", rowindex);
		clearEntryField("bizunitrate", rowindex);

		// 辅助数量
		clearEntryField("unit2nd", rowindex);
		clearEntryField("qtyunit2nd", rowindex);
		clearEntryField("auxpty", rowindex);

		// 生产日期与到期日期
		clearEntryField("producedate", rowindex);
		clearEntryField("expirydate", rowindex);

		// 物料描述
		clearEntryField("materialname", rowindex);

		// 配置编码
		clearEntryField("configuredcode", rowindex);

		// 序列号
		clearEntryField("serialnumber", rowindex);
		bill.endInit();
		// 更新单据行
		BillViewHelper.updateViewRow(view, rowindex, "billentry");
	}

	/**
	 * 清除指定字段
	 *
	 * @param fieldkey 字段标识
	 * @param rowIndex 行索引
	 */
	private void clearEntryField(String fieldkey, int rowIndex) {
		// Fields missing from billentry are skipped, so this works on bill forms whose entries
		// lack some of these fields.
		final IDataModel model = getModel();
		if (MetaDataHelper.isExistField(model, "billentry", fieldkey)) {
			model.setValue(fieldkey, null, rowIndex);
		}

	}

	/**
	 * 根据物料重置物料相关字段信息
	 *
	 * @param bill     IDataModel
	 * @param material 物料信息
	 * @param rowIndex 行索引
	 */
	private void resetMaterialInfo(IDataModel bill, DynamicObject material, int rowIndex) {

		// 获取物料主数据信息
		DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
		// 是否支持一次性
		final boolean isdisposable = masterMaterial.getBoolean("isdisposable");
		// Both branches below write the master material's name; they differ only in whether
		// materialname stays editable.
		String materialName = masterMaterial.getString("name");
		// 配置编码
		getView().setEnable(Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))), rowIndex,
				new String[] { "configuredcode" });
		// The name and line-type writes are wrapped in beginInit/endInit, so they are made as part
		// of the reset.
		getModel().beginInit();
		if (isdisposable) {
			// 一次性:物料名称带出，可编辑
			bill.setValue("materialname", materialName, rowIndex);
			getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "materialname" });
		} else {
			// 非一次性物料名称带出，显示不可编辑
			bill.setValue("materialname", materialName, rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname" });
		}
		// 更新物料描述
		getView().updateView("materialname", rowIndex);

		// 行类型带出选中行的行类型
		EntryGrid grid = getView().getControl("billentry");
		// 得到选中行信息
		int[] selectRows = grid.getSelectRows();
		// The new row takes the line type of the first selected grid row; with nothing selected,
		// the row keeps its current line type.
		if (selectRows == null || selectRows.length == 0) {
		} else {
			int selectedRow = grid.getSelectRows()[0];
			bill.setValue("linetype", bill.getValue("linetype", selectedRow), rowIndex);
			getView().updateView("linetype", rowIndex);
		}
		getModel().endInit();
		// 基本单位
		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		// A master material without a base unit throws KDBizException, stopping the rest of this
		// method; fields already written above keep their values.
		if (baseUnit == null) {
			throw new KDBizException(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT(), new Object[0]));
		}
		bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);

		// 业务单位
		DynamicObject unit = MaterialHelper.getMaterialBizUnit(material);
		// Business unit comes from MaterialHelper and is written outside beginInit, after endInit
		// has run.
		bill.setValue("unit", unit.getPkValue(), rowIndex);

		// 是否保质期管理
		final boolean isOnShelf = material.getBoolean("enableshelflifemgr");
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "producedate" });
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "expirydate" });

		// 序列号字段编辑
		boolean enableSerialNum = SerialNumberHelper.isEnableSerial(material);
		getView().setEnable(Boolean.valueOf(enableSerialNum), rowIndex, new String[] { "serialnumber" });

		// 库存单位
		DynamicObject invUnit = material.getDynamicObject("inventoryunit");
		// Inventory unit is only checked for presence and is never written to the row.
		if (invUnit == null) {
			throw new KDBizException(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INVUNIT(), new Object[0]));
		}

		// 辅助单位及换算率
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		// The presence of an auxiliary unit on the master material decides whether the secondary
		// unit is filled and its quantity can be edited.
		final Boolean isUseAuxptyUnit = auxptyUnit != null;
		if (isUseAuxptyUnit) { // 物料启用辅单位，则辅计量单位与辅数量默认可编辑
			BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
					(Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());
			bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
			IPageCache pageCache = plugin.getPageCache();
			// A missing conversion rate is stored as "0". The key carries the row index, so row 3
			// uses "unit2ndrate_3" in the plugin's page cache, which is later handed to
			// AuxQtyAndUnitHelper.
			unit2ndRate = unit2ndRate == null ? BigDecimal.ZERO : unit2ndRate;
			pageCache.put("unit2ndrate_" + rowIndex, unit2ndRate.toString());
			getView().setVisible(Boolean.TRUE, new String[] { "unit2nd" });
			getView().setVisible(Boolean.TRUE, new String[] { "qtyunit2nd" });
		}
		// qtyunit2nd is enabled or disabled for every material, but the visibility calls above
		// only ever show the two fields and never hide them.
		getView().setEnable(isUseAuxptyUnit, rowIndex, new String[] { "qtyunit2nd" });
		BillViewHelper.updateViewRow(getView(), rowIndex, "billentry");
	}

	/**
	 * 根据物料，设置分录上的物料主数据标识字段，并按物料是否一次性控制物料名称是否可编辑
	 *
	 * @param newValue 新值
	 * @param rowIndex 行索引
	 */
	private void changeMaterialByMaterial(Object newValue, int rowIndex) {
		// Writes the master material's id, or 0 for an empty material, into materialmasterid only
		// on forms that have that field. materialmasterid is itself a dispatched case, and these
		// writes are wrapped in beginInit/endInit.
		final IDataModel bill = view.getModel();
		if (newValue instanceof DynamicObject) {

			// 获取物料id
			DynamicObject material = (DynamicObject) newValue;
			// 若物料为空置
			if (CommonUtils.isNull(material)) {
				if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
					bill.beginInit();
					bill.setValue("materialmasterid", 0, rowIndex);
					bill.endInit();
				}
				return;
			}

			// 得到物料主数据信息
			final DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
			// 实例化实体上的物料主数据标识，并赋值
			if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
				bill.beginInit();
				bill.setValue("materialmasterid", masterMaterial.getPkValue(), rowIndex);
				bill.endInit();
				BillViewHelper.updateViewField(view, rowIndex, "billentry",
						new String[] { "materialmasterid" });
			}

			// Repeats resetMaterialInfo's rule: only disposable materials leave the name editable.
			final boolean isdisposable = masterMaterial.getBoolean("isdisposable");
			if (isdisposable) {// 一次性，设置物料名称可以编辑
				view.setEnable(Boolean.TRUE, rowIndex, new String[] { "materialname" });
			} else {// 不一次支持，设置物料名称不可编辑
				view.setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname" });
			}
		}
	}

	/**
	 * 根据物料是否启用辅助属性，设置辅助属性字段的可见性与可编辑性
	 *
	 * @param materialInvInfo
	 * @param rowIndex
	 */
	private void changeMaterialByBillAuxpty(DynamicObject materialInvInfo, int rowIndex) {
		// Visibility is only ever turned on, while editability follows isuseauxpty; switching to a
		// material without auxiliary properties disables the field but leaves it visible.
		final IDataModel bill = view.getModel();
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);

		if (!CommonUtils.isNull(material)) {
			Boolean isuseauxpty = material.getBoolean("isuseauxpty");
			if (isuseauxpty && FieldUtils.isExistField(bill, "auxpty")) {
				view.setVisible(Boolean.TRUE, new String[] { "auxpty" });
			}
			view.setEnable(isuseauxpty, rowIndex, new String[] { "auxpty" });
		}
	}

	/**
	 * 清空批号，并根据物料是否启用批次控制批号与批次字段是否可编辑
	 *
	 * @param materialInvInfo
	 * @param rowIndex
	 */
	private void changeMaterialByBillLot(DynamicObject materialInvInfo, int rowIndex) {
		final IDataModel bill = view.getModel();
		// Lot number is cleared with an event-firing write before the null check, so it is cleared
		// even when the material is cleared, and the lotnumber case also empties lot.
		bill.setValue("lotnumber", null, rowIndex);

		if (null == materialInvInfo) {
			return;
		}
		// Lot fields follow the enablelot flag of the business-side material rather than the
		// master material.
		Boolean enablelot = materialInvInfo.getBoolean("enablelot");
		view.setEnable(enablelot, rowIndex, new String[] { "lotnumber" });
		view.setEnable(enablelot, rowIndex, new String[] { "lot" });
	}

	/**
	 * 根据业务数量/单位变化后，按设定的转换关系重新计算其它字段值
	 *
	 * @param propName
	 * @param newValue
	 * @param rowindex
	 */
	private void changeQtyOrUnitByBillBizQty(String propName, Object newValue, int rowindex) {
		// Only a unit change touches qty's editability: qty stays locked while the unit is empty.
		if ("unit".equals(propName)) {
			view.setEnable(Boolean.valueOf(newValue != null), rowindex, new String[] { "qty" });
		}
		IDataModel bill = getModel();
		Object material = bill.getValue("material", rowindex);
		Object masterMaterial = material;
		if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
			masterMaterial = bill.getValue("materialmasterid", rowindex);
		}
		// Unit or quantity edits before any material is chosen throw KDBizException with the
		// "select material first" message; a master id alone is enough on forms that have it.
		if (StringUtils.isBlank(material) && StringUtils.isBlank(masterMaterial)) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择物料信息", "BillBizQtyPlugin_0", "scmc-im-formplugin", new Object[0]));
		}

		// 业务数量与业务单位及换算率设置
		BillUnitAndQtytHelper.setBizQtyAndUnitWithAuditQty(bill, rowindex, propName, newValue);
		// 辅助数量与辅助单位
		AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(plugin.getPageCache(), bill, rowindex, propName, newValue);

		// Refreshes the whole row once, after both helpers have written their fields.
		BillViewHelper.updateViewRow(getView(), rowindex, "billentry");
	}

	/**
	 * 批次变化时，按批次主档处理分录批次相关字段
	 *
	 * @param e       PropertyChangedArgs
	 * @param propName
	 * @param rowIndex
	 */
	private void changeLotByBillLot(PropertyChangedArgs e, String propName, int rowIndex) {
		// 分录标识
		String entryName = "billentry";
		// 批次标识
		String lotidField = "billentry" + "." + propName;
		// 批次号码
		String lotnumberField = "lotnumber";
		// The lot field is passed as the path "billentry.lot" and the number field as "lotnumber";
		// all further handling is done by LotMainFileHelper.
		LotMainFileHelper.changeLot(e, getModel(), getView(), entryName, rowIndex, lotidField, lotnumberField);
	}

	/**
	 * 根据批次号,设置生产日期和到期日期
	 *
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeLotNumber(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = getModel();
		// The lot reference is cleared without a change event, so typing a number breaks the link
		// to any lot record chosen earlier.
		DataChangeHelper.setValue(model, "lot", null, rowIndex, false);

		final String lotNumber = (String) newValue;
		setLifeDateByLotNmber(rowIndex, lotNumber, model);
	}

	private void setLifeDateByLotNmber(int rowIndex, final String lotNumber, IDataModel model) {
		String orgKey = "org";
		// The material requisition form keeps its organisation in "bizorg"; every other form uses
		// "org".
		final String formId = getModel().getDataEntityType().getName();
		if ("im_materialreqbill".equals(formId)) {
			// 领料单中的组织是业务组织
			orgKey = "bizorg";
		}
		final DynamicObject org = (DynamicObject) model.getValue(orgKey);
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if ((org == null) || (material == null)) {
			return;
		}

		// Without shelf-life management the dates are left as they are, and no query is made.
		if (!material.getBoolean("enableshelflifemgr")) {
			// 物料未启用保质期管理
			return;
		}

		QFilter qFilter = new QFilter("material", "=", material.getPkValue());
		qFilter.and("org", "=", org.getPkValue());
		qFilter.and("lotnumber", "=", lotNumber);

		// Takes the single latest im_lotintrack record for this material, organisation and number,
		// newest biztime first, then createtime. An empty result leaves the dates unchanged.
		DynamicObjectCollection lotinTracks = QueryServiceHelper.query("im_lotintrack",
				"producedate,expirydate", qFilter.toArray(), "biztime desc, createtime desc", 1);

		if ((lotinTracks == null) || (lotinTracks.size() <= 0)) {
			return;
		}
		DynamicObject lotinTrack = lotinTracks.get(0);
		Date producedate = lotinTrack.getDate("producedate");
		Date expirydate = lotinTrack.getDate("expirydate");
		// Both dates are written without change events, so the producedate and expirydate handlers
		// do not recompute each other here.
		this.setValue("producedate", producedate, rowIndex, false);
		this.setValue("expirydate", expirydate, rowIndex, false);
	}

	/**
	 * 根据新单据类型设置业务类型,可能触发清行操作
	 *
	 * @param newValue 新值
	 * @param oldValue 旧值
	 */
	private void changeBillType(Object newValue, Object oldValue) {
		// A blanked bill type is put back inside beginInit/endInit, so billtype cannot be left
		// empty.
		if (newValue == null) {
			getModel().beginInit();
			getModel().setValue("billtype", oldValue);
			getModel().endInit();
			return;
		}

		if (CommonUtils.isNull(newValue)) {
			return;
		}

		// With no business type mapped to the bill type, biztype is shown and enabled for manual
		// choice. Otherwise the event-firing write below goes through the biztype case and shows
		// its confirm dialog.
		if (newValue instanceof DynamicObject) {
			String formid = getModel().getDataEntityType().getName();
			DynamicObject billType = (DynamicObject) newValue;
			DynamicObject bizType = BizTypeHelper.getBizTypeByBillType(formid, billType);
			if (CommonUtils.isNull(bizType)) {
				view.setVisible(Boolean.TRUE, new String[] { "biztype" });
				view.setEnable(Boolean.TRUE, new String[] { "biztype" });
			} else {
				view.getModel().setValue("biztype", bizType.getLong("id"));
			}
		}
	}

	/**
	 * 业务类型变化时弹出确认框
	 *
	 * @param oldValue 旧值
	 */
	private void changeBizType(Object oldValue) {

		showBizTypeChangeConfirm(oldValue);
	}

	/**
	 * 显示业务类型变化确认框
	 *
	 * @param oldValue 旧值
	 */
	private void showBizTypeChangeConfirm(Object oldValue) {
		IDataModel model = getModel();
		// When the dialog appears the model already holds the new business type; the callback gets
		// the new domain, the old type's id and every row index, so 3 rows give [0, 1, 2].
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		Object domain = bizType == null ? null : bizType.get("domain");

		DynamicObject oldBizType = oldValue == null ? null : (DynamicObject) oldValue;
		int entryRowCount = model.getEntryRowCount("billentry");

		String formId = getModel().getDataEntityType().getName();

		Map<Object, Object> confirmInfo = new HashMap<>(4);
		List<Integer> clearEntryIndexList = new ArrayList<>(entryRowCount);

		for (int i = 0; i < entryRowCount; i++) {
			clearEntryIndexList.add(i);
		}
		confirmInfo.put("newBizDomain", domain);
		confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
		confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());

		// 验证需要清除的信息
		if (formId.equals("im_materialreqbill")) {
			// Only the material requisition form adds a clearSupplier flag to the payload.
			validateClearInfo(confirmInfo);
		}

		ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", plugin);
		getView().showConfirm(
				ResManager.loadKDString("业务类型切换，将清除当前单据分录信息，是否确认切换？", "ImApplyBillPropChanged_2",
						"scmc-im-formplugin", new Object[0]),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
	}

	/**
	 * 验证需要清除的信息
	 *
	 * @param confirmInfo 确认信息
	 */
	private void validateClearInfo(Map<Object, Object> confirmInfo) {
		// The false put here is replaced straight away, so the payload ends up holding
		// checkIfClearSupplier's result.
		boolean clearSupplier = false;
		confirmInfo.put("clearSupplier", clearSupplier);
		clearSupplier = checkIfClearSupplier();
		confirmInfo.put("clearSupplier", clearSupplier);
	}

	/**
	 * True only when an owner is set, its type is "bd_supplier", and that supplier's enablevmi
	 * flag is false; other owner types give false.
	 */
	private boolean checkIfClearSupplier() {
		IDataModel model = getModel();
		boolean clearSupplier = false;
		DynamicObject supplier = (DynamicObject) model.getValue("supplyowner");
		String supplyownerType = (String) model.getValue("supplyownertype");
		boolean f = supplier != null && "bd_supplier".equals(supplyownerType);
		if (f) {
			// Loads only id and enablevmi for the supplier, through the cache.
			supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,enablevmi");
			clearSupplier = !supplier.getBoolean("enablevmi");
		}
		return clearSupplier;
	}

	/**
	 * 行类型变化：新值为空时恢复原值，原值为空时直接采用新值，否则弹确认框
	 *
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// A cleared line type is restored, and a first-time choice is applied directly. The
		// restore fires this handler again as a first-time choice, which is then set without a
		// change event, so no confirm dialog is shown.
		if (newValue == null && oldValue != null) {
			getModel().setValue("linetype", oldValue, rowIndex);
			return;
		}
		if(oldValue==null && newValue!=null){
			this.setValue("linetype", newValue, rowIndex, false);
			return;
		}

		// Reached when both values are set or both are null; the model already holds the new line
		// type, and the "clearMaterial" callback gets the old type's id and the row index.
		final DynamicObject oldLineType = oldValue == null ? null : (DynamicObject) oldValue;

		Map<Object, Object> confirmInfo = new HashMap<>(4);
		confirmInfo.put("oldLineTypeId", oldLineType == null ? null : oldLineType.getPkValue());
		confirmInfo.put("rowIndex", rowIndex);

		ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterial", plugin);
		getView().showConfirm(
				ResManager.loadKDString("行类型切换，将清除当前分录物料信息，是否确认切换？", "ImApplyBillPropChanged_3",
						"scmc-im-formplugin", new Object[0]),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
	}

	/**
	 * @description 物料变更时，写入执行版本
	 * @param materialInvInfo
	 * @param rowIndex void
	 */
	private void update2Version(DynamicObject materialInvInfo, int rowIndex) {
		// 执行版本
		if (materialInvInfo == null) {
			// A cleared material also clears the row's version.
			getModel().setValue("mversion", (DynamicObject) null, rowIndex);
		}else {
			try {
				// Asks the "bd" IMasterDataService for the version of the material's masterid_id;
				// a blank or "0" reply clears mversion. Any failure is rethrown as KDBizException
				// with the retry message.
				final String versionId = (String) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataService", "getVersionByMaterial",
						new Object[] { materialInvInfo.getLong("masterid_id") });
				if (StringUtils.isNotBlank(versionId) && !"0".equals(versionId)) {
					// 将执行版本物料id写入分录
					getModel().setValue("mversion", Long.valueOf(versionId), rowIndex);
				} else {
					getModel().setValue("mversion", (DynamicObject) null, rowIndex);
				}
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("查询物料版本服务错误,请稍后再试", "ImApplyBillPropChanged_0",
						"scmc-im-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * @description 分录上子表UI控制
	 */
	private void subEntryUI(int row) {
		// The two serial panels have no row index, so their state follows the last material
		// change. They are enabled only when the row's material has enableserial; row -1, a
		// missing row or an empty material disables them.
		if (row==-1) {
			getView().setEnable(Boolean.FALSE, new String[] { "seradvconap", "serialimptpanelap" });
			return;
		} else {
			DynamicObject rowEntity = getModel().getEntryRowEntity("billentry", row);
			if (null == rowEntity) {
				getView().setEnable(Boolean.FALSE, new String[] { "seradvconap", "serialimptpanelap" });
                 return;
			} else {
				DynamicObject mat = rowEntity.getDynamicObject("material");
				if (null == mat) {
					getView().setEnable(Boolean.FALSE, new String[] { "seradvconap", "serialimptpanelap" });
	                 return;
				} else {
					boolean enableSer = mat.getBoolean("enableserial");
					getView().setEnable(Boolean.valueOf(enableSer), new String[] { "seradvconap", "serialimptpanelap" });
				}
			}
		}
	}

	/**
	 * 生产日期变化,保质期天数转换到期日期
	 *
	 * @param date     新值
	 * @param rowIndex 行索引
	 */

	private void changeProduceDate(Date date, int rowIndex) {
		// An empty production date is kept and changes nothing else.
		if (date == null) {
			return;
		}
		DynamicObject materialInvInfo = (DynamicObject) (getModel().getValue("material", rowIndex));

		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}

		// 如果物料没有启用自动带出， 则不进行自动带出计算
		if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
			// Without automatic calculation the expiry date is not derived; the pair is only
			// checked, and an invalid production date is cleared.
			Date expirydate = (Date) getModel().getValue("expirydate", rowIndex);
			checkShelflifeDate(date, expirydate, rowIndex, "producedate", materialInvInfo);
			return;
		}

		// 保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 保质期数量
		int shelflife = materialInvInfo.getInt("shelflife");
		// 到期日计算方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		// 到期日期
		Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);
		// A computed expiry earlier than production shows an error using the one-based row number
		// (row index 0 shows as row 1), and clears producedate instead of writing the expiry date.
		if (expirydate.before(date)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(date);

			String msg = String.format(
					ResManager.loadKDString(
							"第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
							"ImApplyBillPropChanged_1", "scmc-im-formplugin", new Object[0]),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			setValue("producedate", null, rowIndex, false);
			return;
		}
		// Expiry is written without a change event, so changeExpirydate does not run and recompute
		// the production date.
		this.setValue("expirydate", expirydate, rowIndex, false);

	}

	/**
	 * 到期日期变化,到期日期天数转换生产日期
	 *
	 * @param date     新值
	 * @param rowIndex 行索引
	 */
	private void changeExpirydate(Date oldExpirydate, Date date, int rowIndex) {

		// Same guards as changeProduceDate: an empty date, an empty material or no shelf-life
		// management ends the handler.
		if (date == null) {
			return;
		}
		IDataModel model = getModel();
		DynamicObject materialInvInfo = (DynamicObject) (model.getValue("material", rowIndex));

		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}
		// 如果物料没有启用自动带出， 则不进行自动带出计算
		if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
			Date oldProducedate = (Date) model.getValue("producedate", rowIndex);
			checkShelflifeDate(oldProducedate, date, rowIndex, "expirydate", materialInvInfo);
			return;
		}

		// 保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 保质期数量
		int shelflife = materialInvInfo.getInt("shelflife");
		// 到期日计算方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		// 生产日期
		Date oldProducedate = (Date) model.getValue("producedate", rowIndex);
		Date producedate = oldProducedate;
		// Unless the end-date method equals "2", the production date is worked back from the new
		// expiry with the negated shelf life, for example 12 becomes -12. With "2" the current
		// production date is kept and only checked against the expiry.
		if (!("2".equals(calculationForEndDate))) {
			// 遵从到期日计算方式
			producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * -1, date,
					calculationForEndDate);

		} else if (producedate != null && date.before(producedate)) {// 到期日期小于生产日期的时候弹出警告
			// When the previous expiry was also before the production date, the field is reverted
			// to empty rather than to that invalid old value.
			if (oldExpirydate != null && oldExpirydate.before(producedate)) {
				oldExpirydate = null;
			}
			String newExpirydateStr = getDateStr(date);
			String newProduceDateStr = getDateStr(producedate);

			String msg = String.format(
					ResManager.loadKDString(
							"第%1$s行的物料[%2$s]到期日期[%3$s]小于生产日期[%4$s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置",
							"ImApplyBillPropChanged_1", "scmc-im-formplugin", new Object[0]),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			setValue("expirydate", oldExpirydate, rowIndex, false);
			return;
		}
		// Written without a change event so changeProduceDate does not recompute expiry; with
		// method "2" and no conflict, this writes back the unchanged production date.
		this.setValue("producedate", producedate, rowIndex, false);
	}

	/**
	 * Formats as yyyy-MM-dd for the error messages and returns null for a null date; a new
	 * formatter is built on each call.
	 */
	private String getDateStr(Date date){
		String dateStr = null;
		if (date == null) {
			return null;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}

	/**
	 * 给根据指定的key设置值,需要的话可以触发值改变事件
	 *
	 * @param key                  字段/参数标识
	 * @param value                新值
	 * @param isTriggerChangeEvent 是否触发值改变事件
	 */
	public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
		// Header-level form of the row overload below; both pass straight to DataChangeHelper.
		DataChangeHelper.setValue(getModel(), key, value, isTriggerChangeEvent);
	}

	/**
	 * 给根据指定的key及分录行索引设置值,需要的话可以触发值改变事件
	 *
	 * @param key                  字段/参数标识
	 * @param value                新值
	 * @param i                    行索引
	 * @param isTriggerChangeEvent 是否触发值改变事件
	 */
	public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
		// Row-level write used across this class with false, so derived values are stored without
		// calling back into propertyChanged.
		DataChangeHelper.setValue(getModel(), key, value, i, isTriggerChangeEvent);
	}

	/**
	 * 去除指定行指定字段的多余空格
	 *
	 * @param row
	 * @param field
	 */
	private void relSpace(int row, String field) {
		// The row must exist, because getString is called on the row entity directly.
		DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
		String fieldValue = dynamicObject.getString(field);
		if (fieldValue != null) {
			fieldValue = fieldValue.replaceAll("　", " ").trim();
			this.setValue(field, fieldValue, row, false);
		}
	}

	private void checkShelflifeDate(Date produceDate, Date expirydate,int rowIndex, String key,
			DynamicObject materialInvInfo) {

		// Acts only when both dates are set and expiry is earlier, and clears the field named by
		// key (the one just edited), leaving the other date untouched.
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(produceDate);

			String msg = String.format(
					ResManager.loadKDString(
							"第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
							"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			setValue(key, null, rowIndex, false);
			return;

		}
	}

}
