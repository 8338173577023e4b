/*
 * Handles property changes on an inventory bill form. Each change first passes a no-op filter,
 * then clears the cached available quantity and, when the field is a logistics key, rematches the
 * logistics bill. Header fields are then routed by name to a handler. Entry fields are handled
 * once per changed row, and the assignment-config value rules run last. Every handler reads and
 * writes the model of the one shared view. Where user approval is needed, a confirm dialog sends a
 * JSON payload back to the owning plugin under a callback id ("MaterialLifeDate",
 * "clearSupplierOrEntry", "clearMaterial"), and the plugin applies the answer.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImLotHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 定义状态变化(IM)
 *
 */

public class ImBillPropChanged {
    private static final Log log = LogFactory.getLog(ImBillPropChanged.class);

    private static final String QUOTETYPE = "quoteType";
    //汇率
    private static final String EXCHANGERATE = "exchangeRate";

    /**
     * Entry fields reset whenever a row's material changes. They are cleared together inside one
     * init block and then refreshed one by one, so every stale unit, quantity, lot, date and
     * version from the previous material is wiped before the new material's values are written.
     */
    private static String[] clearFields = new String[] { "materialmasterid", "auxpty", "producedate", "expirydate",
            "unit", "qty", "baseunit", "baseqty", "unit2nd", "qtyunit2nd", "lotnumber", "lot", "serialnumber",
            "mversion", "configuredcode" };

    /**
     * The form every handler works on; getModel always goes through it, so the class holds no copy
     * of the data model.
     */
    private IFormView view;

    /**
     * Owning plugin; it is the target of every confirm callback opened here and is cast to
     * AbstractFormPlugin to reach the page cache when quantities or units change.
     */
    private IFormPlugin plugin;

    /**
     * Created on the first property change by LogisticsBillModel.getInstance and reused for every
     * later change.
     */
    private LogisticsBillModel logisticsBillModel = null;

    public ImBillPropChanged(IFormView view, IFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /**
     * 表单属性值变化事件
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 值未实际变化时不处理
        if (!isChanged(e)) {
            return;
        }

        // Header-level dispatch looks only at the first change entry; entry-level handling below
        // walks every entry in the change set.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        // Runs for every real change, including billno, before any handler, so the cached
        // available quantity for the changed row is dropped even when nothing else reacts.
        InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), view);

        // 同步更新物流业务单
        updateLogisticBill(propName);

        // A bill number change only affects logistics matching, done just above, so handling stops
        // here.
        if (propName.equals("billno")) {
            return;
        }

        // 表头字段处理
        if ("billtype".equals(propName)) {
            // A null new bill type is handled inside changeBillType by putting the old one back.
            changeBillType((DynamicObject) newValue, (DynamicObject) oldValue);
        } else if ("biztype".equals(propName)) {
            changeBizType(newValue, oldValue);
        } else if ("warehouse".equals(propName)) {
            changeWarehouse(valueSet);
        } else if ("biztime".equals(propName)) {
            // The value is cast to Date, so biztime must hold a date or null.
            bizDateChange((Date) newValue);
        } else if ("invscheme".equals(propName)) {
            changeInvScheme(newValue);
        } else if (propName.equalsIgnoreCase("org")) {
            // The branches from here on compare field names case-insensitively, unlike the header
            // branches above.
            changeOrg(newValue);
        } else if (propName.equalsIgnoreCase("dept")) {
            // 部门变化
            changeDept(newValue);
        } else if (propName.equalsIgnoreCase("operatorgroup")) {
            changeOperatorGroup((DynamicObject) newValue);
        } else if (propName.equalsIgnoreCase("outoperatorgroup")) {
            changeOutOperatorGroup((DynamicObject) newValue);
        } else if ((propName.equalsIgnoreCase("operator")) || (propName.equalsIgnoreCase("outoperator"))) {
            changeOperatorOrOutOperator((DynamicObject) newValue, propName);
        } else if (propName.equalsIgnoreCase("producedate")) {
            int rowIndex = valueSet[0].getRowIndex();
            changeProduceDate(oldValue, (Date) newValue, rowIndex);
        }
        else if (propName.equalsIgnoreCase("expirydate")) {
            int rowIndex = valueSet[0].getRowIndex();
            changeExpiryDate(oldValue, (Date) newValue, rowIndex);
        } else if (propName.equalsIgnoreCase("lotnumber")) {
            int rowIndex = valueSet[0].getRowIndex();
            // Trims ideographic and ASCII spaces from the stored lot number. changeLotNumber,
            // reached in the loop below, still gets the value from the change set as captured
            // before this trim.
            relSpace(rowIndex, "lotnumber");
        } else if (propName.equalsIgnoreCase("serialnumber")) {
            int rowIndex = valueSet[0].getRowIndex();
            relSpace(rowIndex, "serialnumber");
        }

        // Stays -1 when no grid row is selected; resetMaterialInfo then skips copying the line
        // type from the selected row.
        int selectedRow = -1;

        // 分录字段处理
        if ("material".equals(propName)) {
            EntryGrid grid = this.getView().getControl("billentry");
            int[] selectRows = grid.getSelectRows();
            if (selectRows != null && selectRows.length != 0) {
                // Only the first selected row is used as the line-type source for every row whose
                // material changed.
                selectedRow = grid.getSelectRows()[0];
            }
        }
        // Each changed row is handled in turn, so a multi-row material change clears and resets
        // every changed row.
        for (int i = 0; i < valueSet.length; i++) {
            // oldValue is not refreshed per row, so every row in this loop is compared with the
            // first entry's old value.
            newValue = valueSet[i].getNewValue();
            int rowIndex = valueSet[i].getRowIndex();

            // 需反向处理的数量列不允许录入负数
            String[] fields = getNeedInverseColumns();
            List<String> list = Arrays.asList(fields);

            if (list.contains(propName) && newValue instanceof BigDecimal) {
                BigDecimal value = (BigDecimal) newValue;

                // A negative entry falls back to the old value only when that value was positive.
                // For example, old 5 and new -3 restores 5, while old null, 0 or -2 with new -3
                // writes 0.
                BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
                if (oldValue != null
                        && BigDecimal.ZERO.compareTo((BigDecimal) oldValue) < 0) {
                    oldValueBigDecimal = (BigDecimal) oldValue;
                }

                if (BigDecimal.ZERO.compareTo(value) > 0) {
                    // Quantity is written with the trigger flag true so its dependent quantities
                    // are recalculated from the restored value; other columns are written with the
                    // flag false.
                    if ("qty".equals(propName)) {
                        // 数量特殊处理
                        DataChangeHelper.setValue(this.getView().getModel(), propName, oldValueBigDecimal, rowIndex,
                                true);
                    } else {
                        // 负数恢复为原值
                        DataChangeHelper.setValue(this.getView().getModel(), propName, oldValueBigDecimal, rowIndex,
                                false);
                    }

                    // Leaves propertyChanged entirely, so any later rows in the change set and the
                    // value-rule trigger below are not processed for this event.
                    return;
                }
            }

            // Entry fields not listed here get no per-row handling, but they still reach the
            // value-rule trigger.
            switch (propName) {
                case "linetype":
                    changeLineType(oldValue, newValue, rowIndex);
                    break;
                case "materialname":
                    changeMaterialName(oldValue, newValue, rowIndex);
                    break;
                case "material":
                    changeMaterial((DynamicObject)newValue, rowIndex, selectedRow);
                    break;
                case "qty":
                case "unit":
                case "qtybizunit":
                case "qtyunit2nd":
                case "baseqty":
                    // All quantity and unit fields share one handler, which recalculates business
                    // and auxiliary quantities from whichever field changed.
                    changeQtyOrUnit(propName, newValue, rowIndex);
                    break;
                case "lot":
                    changeLot(e, propName, rowIndex);
                    break;
                case "lotnumber":
                    changeLotNumber(oldValue, newValue, rowIndex);
                    break;
                case "invtype":
                    changeInvType(newValue, rowIndex);
                    break;
                case "outinvtype":
                    changeOutInvType(newValue, rowIndex);
                    break;
            }
        }

        // 取值规则
        try {
            // Failures in the value rules are logged and swallowed so they never undo or block the
            // change already applied.
            triggerByField(this.getModel(), e);
        } catch (Throwable throwable) {
            log.info("取值配置执行异常", throwable);
        }
    }

    /**
     * Runs the assignment-config rules bound to the changed field. Each change entry yields a map
     * from target row object to field values; every field is written through a RowDataModel bound
     * to that row, and the affected grids are refreshed at the end.
     */
    private void triggerByField(IDataModel model, PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String entityNumber = model.getDataEntityType().getName();
        // No rule configured for this entity and field means nothing to do.
        if (!AssignCfgHelper.hasAssignCfg(entityNumber, propName)) {
            return;
        }

        // Keyed by the change entry's row index, so several target rows for one change collapse
        // into one refresh entry holding the last entry name seen.
        Map<Integer, String> updateRows = new HashMap<>(e.getChangeSet().length);
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIdx = changeData.getRowIndex();

            DynamicObject trgEntity = changeData.getDataEntity();
            // When the change is on the header (its type name equals the bill's), the whole bill
            // object from the model is passed as the rule source instead of the header object from
            // the change entry.
            if (entityNumber.equals(trgEntity.getDataEntityType().getName())) {
                trgEntity = model.getDataEntity(true);
            }

            Map map = AssignCfgHelper.triggerByField(entityNumber, trgEntity, propName);
            if (ObjectUtils.isNotEmpty(map)) {
                Map<DynamicObject, Map<String, Object>> rows = map;
                for (Map.Entry<DynamicObject, Map<String, Object>> entry : rows.entrySet()) {
                    DynamicObject dym = entry.getKey();

                    String entryName = dym.getDataEntityType().getName();
                    // Binds the row model to the target row object so setValue writes into that
                    // row rather than the header.
                    RowDataModel rowDataModel = new RowDataModel(entryName, model);
                    rowDataModel.setRowContext(dym);

                    // Rule-driven writes happen inside init mode so they do not raise new
                    // property-change events and cascade into further rules; the refresh loop
                    // below makes them visible instead.
                    model.beginInit();

                    Map<String, Object> updateFields = entry.getValue();
                    for (Map.Entry<String, Object> updateField : updateFields.entrySet()) {
                        rowDataModel.setValue(updateField.getKey(), updateField.getValue());
                    }

                    model.endInit();

                    updateRows.put(rowIdx, entryName);
                }
            }
        }

        for (Map.Entry<Integer, String> updateRow : updateRows.entrySet()) {
            // Refreshes the target entry at the change row index.
            this.getView().updateView(updateRow.getValue(), updateRow.getKey());
        }
    }

    /**
     * Reacts to an in-side inventory type change on one row. It copies that type's owner and
     * keeper types from the inventory scheme's invtypeentry, then applies default owner and keeper
     * values and recomputes which scheme fields are editable.
     */
    private void changeInvType(Object newValue, int rowIndex) {
        // Initial bills and location transfers return here and get none of this handling.
        if (!noInvScheme()) {
            return;
        }

        InvSchemeService service = InvSchemeServiceFactory.getService(this.getView());
        // Clearing the inventory type clears both owner and keeper and their types on this row.
        if (newValue == null) {
            this.getModel().setValue("ownertype", (Object)null, rowIndex);
            this.getModel().setValue("keepertype", (Object)null, rowIndex);
            this.getModel().setValue("owner", (Object)null, rowIndex);
            this.getModel().setValue("keeper", (Object)null, rowIndex);
        } else {
            DynamicObject newInvType = (DynamicObject)newValue;

            DynamicObject invScheme = this.getModel().getDataEntity().getDynamicObject("invscheme");
            if (invScheme == null) {
                // No scheme on the header means there is nothing to match against, so even the
                // enable refresh is skipped.
                return;
            }
            DynamicObjectCollection invTypeEntrys = invScheme.getDynamicObjectCollection("invtypeentry");
            // Labelled block: the loop stops at the first scheme entry whose invtype key equals
            // the new one. Running out of entries breaks out of the block and leaves the row's
            // owner and keeper types unchanged.
            findInvType:
            if (invTypeEntrys != null && invTypeEntrys.size() > 0) {
                Iterator iterator = invTypeEntrys.iterator();

                DynamicObject invTypeEntry;
                DynamicObject invType;
                do {
                    if (!iterator.hasNext()) {
                        break findInvType;
                    }

                    invTypeEntry = (DynamicObject)iterator.next();
                    invType = invTypeEntry.getDynamicObject("invtype");
                } while(!newInvType.getPkValue().equals(invType.getPkValue()));

                String ownerType = invTypeEntry.getString("ownertype1");
                String keeperType = invTypeEntry.getString("keepertype1");

                this.getModel().setValue("ownertype", ownerType, rowIndex);
                this.getModel().setValue("keepertype", keeperType, rowIndex);
            }
            // Defaults are applied whether or not a matching scheme entry was found.
            InvSchemeHelper.setDefaultInOwnerAndKeeper(service, this.getView(), rowIndex);
        }

        // Editability is refreshed after both the clearing and the matching path.
        InvSchemeHelper.setEntrySchemeInEnable(service, rowIndex);
    }

    /**
     * Out-side mirror of changeInvType. It reads outinvtypeentry and the
     * outownertype1/outkeepertype1 columns and writes the out-side owner and keeper fields.
     */
    private void changeOutInvType(Object newValue, int rowIndex) {
        if (!noInvScheme()) {
            return;
        }

        InvSchemeService service = InvSchemeServiceFactory.getService(this.getView());
        if (newValue == null) {
            this.getModel().setValue("outownertype", (Object)null, rowIndex);
            this.getModel().setValue("outkeepertype", (Object)null, rowIndex);
            this.getModel().setValue("outowner", (Object)null, rowIndex);
            this.getModel().setValue("outkeeper", (Object)null, rowIndex);
        } else {
            DynamicObject newOutInvType = (DynamicObject)newValue;

            DynamicObject invScheme = this.getModel().getDataEntity().getDynamicObject("invscheme");
            if (invScheme == null) {
                return;
            }
            DynamicObjectCollection outInvTypeEntrys = invScheme.getDynamicObjectCollection("outinvtypeentry");
            findOutInvType:
            if (outInvTypeEntrys != null && outInvTypeEntrys.size() > 0) {
                Iterator iterator = outInvTypeEntrys.iterator();

                DynamicObject outInvTypeEntry;
                DynamicObject outInvType;
                do {
                    if (!iterator.hasNext()) {
                        // No matching out-side entry leaves the row's out owner and keeper types
                        // as they were.
                        break findOutInvType;
                    }

                    outInvTypeEntry = (DynamicObject)iterator.next();
                    outInvType = outInvTypeEntry.getDynamicObject("outinvtype");
                } while(!newOutInvType.getPkValue().equals(outInvType.getPkValue()));

                String outOwnerType = outInvTypeEntry.getString("outownertype1");
                String outKeeperType = outInvTypeEntry.getString("outkeepertype1");

                this.getModel().setValue("outownertype", outOwnerType, rowIndex);
                this.getModel().setValue("outkeepertype", outKeeperType, rowIndex);
            }
            InvSchemeHelper.setDefaultOutOwnerAndKeeper(service, this.getView(), rowIndex);
        }

        InvSchemeHelper.setEntrySchemeOutEnable(service, rowIndex);
    }

    /**
     * Returns false only for im_initbill and im_locationtransfer (ignoring case) and true for
     * every other form; the inventory-type handlers run only when it is true.
     */
    private boolean noInvScheme() {
        String formId = this.getModel().getDataEntityType().getName();
        return !"im_initbill".equalsIgnoreCase(formId) && !"im_locationtransfer".equalsIgnoreCase(formId);
    }

    private void changeMaterialName(Object oldValue, Object newValue, int rowIndex) {
        // Null, empty or whitespace-only counts as blank. A blank name is only reverted when a
        // previous name existed.
        if ((newValue == null || newValue == "" || "".equalsIgnoreCase(newValue.toString()//
            .trim())) && oldValue != null) {

            // 取消物料名称，不允许清空
            Object value = this.getModel().getValue("material", rowIndex);
            if (value != null) {
                // The old name is restored only while a material is still on the row; with no
                // material the blank name is kept.
                this.getModel().setValue("materialname", oldValue, rowIndex);
                this.getView().updateView("materialname", rowIndex);
            }
        }
    }

    /**
     * Delegates to LotMainFileHelper, naming the lot master field as "billentry.lot" and the plain
     * lot number field as "lotnumber".
     */
    private void changeLot(PropertyChangedArgs e, String fieldKey, int rowIndex) {
        String entryName = "billentry";
        String lotidField = entryName + "." + fieldKey;
        String lotnumberField = "lotnumber";
        //批号变化时
        LotMainFileHelper.changeLot(e, getModel(), getView(), entryName, rowIndex, lotidField, lotnumberField);
    }

    /**
     * Rematches the logistics bill only when the changed field is one of the header or footer keys
     * that LogisticsBillModel lists for this form.
     */
    private void updateLogisticBill(String propName) {
        if (logisticsBillModel == null) {
            logisticsBillModel = LogisticsBillModel.getInstance();
        }

        String formId = this.getModel().getDataEntityType().getName();

        // 单头单尾字段
        Set keySet = logisticsBillModel.getKeySet(formId);

        // 不影响单据匹配，直接返回
        if (keySet.isEmpty() || !keySet.contains(propName)) {
            return;
        }

        // The whole model is passed so the helper can read every key field, not just the one that
        // changed.
        logisticsBillModel.matchLogisticsBill(this.getModel());
    }

    /**
     * A new production date either derives the expiry date from the material's shelf life or, when
     * derivation is off, is only checked against the existing expiry date.
     */
    private void changeProduceDate(Object oldValue, Date date, int rowIndex) {
        if (date == null) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", rowIndex);

        // Rows without a material, or whose material does not manage shelf life, ignore production
        // date changes.
        if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
            return;
        }

        // With derivation off, the existing expiry date is kept and only an expiry before the new
        // production date is rejected.
        if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
            Date oldExpirydate = (Date)model.getValue("expirydate", rowIndex);
            // 生产日期变化时，到期日期一定大于或者等于生产日期
            checkShelflifeDate(date, oldExpirydate, rowIndex, "producedate", materialInvInfo);
            return;
        }
        // 计算保质期到期日
        String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
        int shelflife = materialInvInfo.getInt("shelflife");
        String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
        // The expiry date is computed forward from the production date using the material's
        // shelf-life unit, length and end-date calculation setting.
        Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);
        // 校验
        if (expirydate.before(date)) {
            String newExpirydateStr = getDateStr(expirydate);
            String newProduceDateStr = getDateStr(date);
            String msg = String.format(ResManager.loadKDString(
                    "第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
                    "ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex + 1,
                    materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
            this.getView().showErrorNotification(msg);
            this.setValue("producedate", (Object)null, rowIndex, false);
            return;
        }

        Date oldExpirydate = (Date)model.getValue("expirydate", rowIndex);
        // The new dates still pass the near-expiry check before being written; the old production
        // date comes from the change entry.
        showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, (Date)oldValue, date);
    }

    /**
     * A new expiry date either back-computes the production date from shelf life or, for end-date
     * mode "2" or derivation off, is checked against the existing production date.
     */
    private void changeExpiryDate(Object oldValue, Date date, int rowIndex) {
        if (date == null) {
            return;
        }
        IDataModel model = this.getModel();

        Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", rowIndex);

        if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
            return;
        }

        // With derivation off, an expiry before the production date is cleared by
        // checkShelflifeDate.
        if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
            checkShelflifeDate(oldProducedate, date, rowIndex, "expirydate", materialInvInfo);
            // With no production date on the row, the new expiry alone still passes the
            // near-expiry check.
            if (null == oldProducedate){
                showExpiryDateConfirm(rowIndex, materialInvInfo, (Date)oldValue, date, null, null);
            }
            return;
        }
        // 计算保质期生产日期
        String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
        int shelflife = materialInvInfo.getInt("shelflife");
        String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
        Date producedate = oldProducedate;
        // In every mode except "2", shelf life is applied backwards. For example, a shelf life of
        // 30 is passed as -30, giving a production date 30 units before the new expiry under the
        // material's unit and calculation setting.
        if (!"2".equals(calculationForEndDate)) {
            // 到期日计算方式不为"2"时，由到期日期倒推生产日期
            producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * -1, date,
                    calculationForEndDate);
        } else if (producedate != null) {
            // 到期日期早于生产日期时，提示错误并恢复到期日期
            if (date.before(producedate)) {
                Date oldExpirydate = (Date)oldValue;
                // 原到期日期也早于生产日期时，清空到期日期
                if (oldExpirydate!=null && oldExpirydate.before(producedate)) {
                    oldExpirydate = null;
                }
                String newExpirydateStr = getDateStr(date);
                String newProduceDateStr = getDateStr(producedate);
                String msg = String.format(ResManager.loadKDString(
                        "第%1$s行的物料[%2$s]到期日期[%3$s]小于生产日期[%4$s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置",
                        "ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex + 1,
                        materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
                this.getView().showErrorNotification(msg);
                // Written with the trigger flag false so this revert does not re-enter
                // changeExpiryDate.
                this.setValue("expirydate", oldExpirydate, rowIndex, false);
                return;
            }
        }

        // In mode "2" the production date passed here is the one already on the row, so only the
        // expiry effectively changes.
        showExpiryDateConfirm(rowIndex, materialInvInfo, (Date)oldValue, date, oldProducedate, producedate);
    }

    /**
     * 到期日期临近或已过期时弹出确认，否则直接回写生产日期和到期日期
     */
    private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate,
            Date newExpiryDate, Date oldProducedate, Date newProducedate) {
        // Whether the bill entry is inbound, outbound or both decides which lead time applies.
        String billName = this.getModel().getDataEntityType().getName();
        String entryName = "billentry";
        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);

        String leadTimeUnit = materialInvInfo.getString("leadtimeunit");

        int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
        int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
        int dateOfOverdue = 0;
        // A bill that is both in and out uses the larger lead time. For example, in 10 and out 15
        // gives 15.
        if (isOutBill && isInBill) {
            dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
        } else if (isOutBill) {
            dateOfOverdue = dateOfOverdueForOut;
        } else if (isInBill) {
            dateOfOverdue = dateOfOverdueForIn;
        }

        // The warning date is derived from the new expiry date with the material's lead time and
        // lead-time unit. When the date has passed, the user must approve the dates.
        Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
        Date nowDate = new Date();

        boolean dateOver = nowDate.after(overdueDate);
        List<Map<String, Object>> alertMsgList = new ArrayList<>(2);
        // When approval is needed, nothing is written here. Old and new dates plus the row index
        // go to the plugin as a one-element JSON list under callback "MaterialLifeDate", and the
        // plugin writes them on approval.
        if (dateOver) {
            Map<String, Object> params = new HashMap();
            String newExpirydateStr = getDateStr(newExpiryDate);
            String oldExpirydateStr = getDateStr(oldExpiryDate);
            String newProducedateStr = getDateStr(newProducedate);
            String oldProducedateStr = getDateStr(oldProducedate);
            params.put("newProduceDate", newProducedateStr);
            params.put("oldProduceDate", oldProducedateStr);
            params.put("newExpiryDate", newExpirydateStr);
            params.put("oldExpiryDate", oldExpirydateStr);
            params.put("index", rowIndex);
            alertMsgList.add(params);
            ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", plugin);
            String msg = String.format(ResManager.loadKDString(
                    "第%1$s行的物料[%2$s]到期日期为[%3$s],即将过期或者已经过期，是否允许录入？", "ImBillPropChanged_7",
                    "scmc-im-formplugin", new Object[0]), rowIndex + 1, materialInvInfo.get("masterid.name"),
                    newExpirydateStr);
            this.getView().showConfirm(msg, (String)null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb,
                    (Map)null, SerializationUtils.toJsonString(alertMsgList));
        } else {
            // Both dates are written with the trigger flag false so they do not fire the
            // production-date and expiry-date handlers again; a null new production date clears
            // that field.
            this.setValue("producedate", newProducedate, rowIndex, false);
            this.setValue("expirydate", newExpiryDate, rowIndex, false);
        }
    }

    /**
     * Formats as yyyy-MM-dd in the JVM default time zone; null in gives null out, which the
     * confirm payload and messages then carry as null.
     */
    private String getDateStr(Date date) {
        String dateStr = null;
        if (date == null) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = sd.format(date);
        return dateStr;

    }

    /**
     * 更新物料版本
     *
     * @param materialInvInfo
     *            物料库存信息
     * @param rowIndex
     *            行号
     */
    private void update2Version(DynamicObject materialInvInfo, int rowIndex) {
        // Any failure, including the service call or parsing its result, is replaced by one
        // generic business error, so the cause is not shown to the user.
        try {
            IDataModel model = getModel();
            // 获取物料版本
            String versionIdStr = (String)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService",
                    "getVersionByMaterial", new Object[] { materialInvInfo.getLong("masterid_id") });
            Long versionId = null;
            // The service returns the version id as a string; blank or "0" means no version, and
            // the row's version is cleared.
            if (StringUtils.isNotBlank(versionIdStr) && !"0".equals(versionIdStr)) {
                versionId = Long.valueOf(versionIdStr);
            }
            // Init mode keeps the version write from raising a change event; the view is refreshed
            // by hand right after.
            model.beginInit();
            model.setValue("mversion", versionId, rowIndex);
            model.endInit();
            this.getView().updateView("mversion", rowIndex);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("查询物料版本服务错误,请稍后再试", "ImBillPropChanged_0",
                    "scmc-im-formplugin", new Object[0]));
        }
    }

    /**
     * Reads the display name of the field bound to the given control key; the control must be a
     * FieldEdit.
     */
    protected String getControlDisplayName(String key) {
        FieldEdit bizOrgEdit = (FieldEdit) this.getView().getControl(key);
        IDataEntityProperty orgProp = bizOrgEdit.getProperty();
        LocaleString displayName = orgProp.getDisplayName();

        return displayName.toString();
    }

    /**
     * Only the first change entry is checked. Reference fields count as unchanged when their
     * primary keys match, and numbers when compareTo is zero, so 5 changing to 5.00 is ignored.
     * Any other type, or a change between null and a value, always counts as changed.
     */
    private boolean isChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();

        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
            if (newValue != null && oldValue != null && ((DynamicObject) newValue).getPkValue() //
                .equals(((DynamicObject) oldValue).getPkValue())) {
                return false;
            }
        }

        if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal) {
            if (newValue != null && oldValue != null && ((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 物料变化
     * 
     * @param materialInvInfo
     * @param rowIndex
     */
    private void changeMaterial(DynamicObject materialInvInfo, int rowIndex, int selectedRow) {

        // Called for each changed row. It sets configured-code editability, clears every
        // material-derived field, then fills them from the new material when one was chosen.
        IDataModel bill = getModel();

        // 根据物料配置属性设置配置号是否可用
        if (materialInvInfo != null && "2".equals(materialInvInfo.get("masterid.configproperties"))) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "configuredcode" });
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode" });
        }

        // 新选物料，其他的用到的字段都要清空。要不然下次打开，其他字段里还有物料的信息
        clearMaterialInfo(bill, rowIndex);

        if (materialInvInfo != null) {
            resetMaterialInfo(bill, materialInvInfo, rowIndex, selectedRow);
        }
    }

    /**
     * 清空物料相关字段
     * 
     * @param bill
     *            实体
     * @param rowIndex
     *            行号
     */
    private void clearMaterialInfo(IDataModel bill, int rowIndex) {

        String formId = this.getModel().getDataEntityType().getName();

        // Init mode lets all the clear fields be nulled without each one raising its own change
        // event.
        bill.beginInit();
        for (String key : clearFields) {
            bill.setValue(key, (Object)null, rowIndex);
        }
        bill.endInit();

        // Refreshed one by one after init mode ends, because init-mode writes are not pushed to
        // the view.
        for (String key : clearFields) {
            this.getView().updateView(key, rowIndex);
        }
        // 期初单据不处理物料名称
        if (!formId.equals("im_initbill")) {
            // The name is cleared outside init mode, after the other fields.
            bill.setValue("materialname", (Object)null, rowIndex);
            this.getView().updateView("materialname", rowIndex);
        }
    }

    /**
     * Fills a row from the chosen material inventory info: name, line type, units, auxiliary
     * property, lot, shelf-life dates, serial number and version, including whether each field can
     * be edited.
     */
    private void resetMaterialInfo(IDataModel bill, DynamicObject materialInvInfo, int rowIndex, int selectedRow) {
        DynamicObject material = null;
        material = materialInvInfo.getDynamicObject("masterid");
        // Inventory info without a master material is rejected before any field is written.
        if (material == null) {
            throw new KDBizException(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL()));
        }
        String formId = this.getModel().getDataEntityType().getName();
        // 期初单据不处理物料名称
        if (!formId.equals("im_initbill")) {
            boolean isdisposable = material.getBoolean("isdisposable");
            // Name and line type are written in init mode, and each is refreshed explicitly.
            this.getModel().beginInit();
            String materialName = material.getString("name");
            // Both branches write the master name; disposable materials only differ in leaving the
            // name editable.
            if (isdisposable) {
                // 即用即弃
                bill.setValue("materialname", materialName, rowIndex);
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "materialname" });
            } else {
                bill.setValue("materialname", materialName, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname" });
            }
            this.getView().updateView("materialname", rowIndex);
            if (selectedRow != -1) {
                // Copies the line type from the selected grid row into this row so every newly
                // filled row follows it.
                bill.setValue("linetype", bill.getValue("linetype", selectedRow), rowIndex);
                this.getView().updateView("linetype", rowIndex);
            }
            this.getModel().endInit();
        }

        // 单位
        resetMaterialUnits(bill, materialInvInfo, material, rowIndex);

        // 辅助属性
        Boolean isuseauxpty = material.getBoolean("isuseauxpty");
        this.getView().setEnable(isuseauxpty, rowIndex, new String[] { "auxpty" });

        // 批号
        bill.setValue("lotnumber", null, rowIndex);
        bill.setValue("lot", null, rowIndex);
        Boolean enablelot = materialInvInfo.getBoolean("enablelot");//
        this.getView().setEnable(enablelot, rowIndex, new String[] { "lotnumber" });
        this.getView().setEnable(enablelot, rowIndex, new String[] { "lot" });

        // 到期日期、生产日期
        boolean isOnShelf = materialInvInfo.getBoolean("enableshelflifemgr");
        this.getView().setEnable(isOnShelf, rowIndex, new String[] { "producedate" });
        this.getView().setEnable(isOnShelf, rowIndex, new String[] { "expirydate" });
        // 序列号
        long srcbillid = 0;

        // Location transfers do not read a source bill id, so srcbillid stays 0 there.
        if (!formId.equals("im_locationtransfer")) {
            srcbillid = (long)bill.getValue("srcbillid", rowIndex);
        }

        // Serial numbers can be entered only when the material enables them and the row has no
        // source bill (source id 0).
        boolean enableSerialNum = SerialNumberHelper.isEnableSerial(materialInvInfo) && srcbillid == 0;

        this.getView().setEnable(enableSerialNum, rowIndex, new String[] { "serialnumber" });

        // 版本
        boolean isVersionManage = material.getBoolean("isenablematerialversion");
        if (isVersionManage) {
            // Versioned materials fetch their current version from the master-data service;
            // failures become a business error.
            update2Version(materialInvInfo, rowIndex);
        }

        // 判断保质期
        boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
        view.setEnable(isEnableShelfLife, rowIndex, new String[] { "producedate" });
        view.setEnable(isEnableShelfLife, rowIndex, new String[] { "expirydate" });

    }

    /**
     * Writes the material master id and the inventory, base and auxiliary units for the row. It
     * requires a base unit on the master and an inventory unit on the inventory info.
     */
    private void resetMaterialUnits(IDataModel bill, DynamicObject materialInvInfo, DynamicObject material,
            int rowIndex) {

        Object materialId = material.getPkValue();
        bill.setValue("materialmasterid", materialId, rowIndex);

        DynamicObject baseUnit = material.getDynamicObject("baseunit");

        if (baseUnit == null) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
        }

        // 辅助属性单位
        Object auxptyUnitId = null;
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // The second quantity is editable only when the master has an auxiliary unit; otherwise
        // unit2nd is written as null.
        Boolean isUseAuxptyUnit = auxptyUnit != null;
        if (isUseAuxptyUnit) {
            auxptyUnitId = auxptyUnit.getPkValue();
        }
        this.getView().setEnable(isUseAuxptyUnit, rowIndex, new String[] { "qtyunit2nd" });

        // 单位从物料库存信息带出
        DynamicObject unit = materialInvInfo.getDynamicObject("inventoryunit");
        if (unit == null) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
        }
        // The entry unit comes from the inventory info, not the master; units are written with the
        // trigger flag false, so the quantity handler does not run here.
        this.setValue("unit", unit.getPkValue(), rowIndex, false);
        this.setValue("baseunit", baseUnit.getPkValue(), rowIndex, false);
        this.setValue("unit2nd", auxptyUnitId, rowIndex, false);

    }

    private void changeQtyOrUnit(String propName,Object newValue, int rowIndex) {
        // 数量和单位影响业务数量
        // 单位为空时数量不可录入
        if ("unit".equals(propName)) {
            // Quantity can be typed only while a unit is set; removing the unit locks it.
            view.setEnable(newValue != null, rowIndex, new String[]{"qty"});
        }

        IDataModel bill = getModel();
        String formId = this.getModel().getDataEntityType().getName();
        if (!"im_initbill".equals(formId)) {
            DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
            // For bills other than initial bills, business types numbered "370" or "380" skip the
            // quantity recalculation.
            if (bizType != null && ("370".equals(bizType.get("number")) || "380".equals(bizType.get("number")))) {
                return;
            }
        }

        Object material = bill.getValue("material", rowIndex);
        Object masterMaterial = bill.getValue("materialmasterid", rowIndex);
        // Quantities cannot be recalculated without a material, so the change is rejected when
        // both material fields are blank.
        if (StringUtils.isBlank(material) && StringUtils.isBlank(masterMaterial)) {
            throw new KDBizException(ResManager.loadKDString("请先选择物料信息。",
                "BillBizQtyPlugin_0", "scmc-im-formplugin", new Object[0]));
        }
        // Business quantity and unit are recalculated first, then the auxiliary quantity and unit,
        // which use the plugin's page cache.
        BillUnitAndQtytHelper.setBizQtyAndUnit(bill, rowIndex, propName, newValue);

        IPageCache pageCache = ((AbstractFormPlugin)plugin).getPageCache();
        AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(pageCache, bill, rowIndex, propName, newValue);

        // Recalculated quantities are pushed to the grid explicitly.
        this.getView().updateView("qty", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("qtyunit2nd", rowIndex);

    }

    private void changeLotNumber(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // 设置批号后，生产日期、保质期应自动带出。如果对应关系不唯一，日期字段为空，让用户手动录入。
        // 清空批号主档
        this.setValue("lot", (Object)null, rowIndex, false);
        setLifeDateByLotNumber(rowIndex, (String)newValue, model);
    }

    /**
     * Looks up production and expiry dates for this org, material and lot number from the lot
     * tracking records, and applies them directly or through the near-expiry confirm.
     */
    private void setLifeDateByLotNumber(int rowIndex, String lotNumber, IDataModel model) {
        // 组织--主营
        DynamicObject org = (DynamicObject)model.getValue("org");
        // 物料
        DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
        // Without a main org or material there is nothing to look up.
        if (org == null || material == null) {
            return;
        }
        if (!material.getBoolean("enableshelflifemgr")) {
            // 未启用保质期管理
            return;
        }
        // 根据[组织、物料、批号]查找[生产日期、到期日期]
        List<Object> orgIds = new ArrayList<>(1);
        List<Object> materialIds = new ArrayList<>(1);
        List<String> lotNumbers = new ArrayList<>(1);
        orgIds.add(org.getPkValue());
        materialIds.add(material.getPkValue());
        lotNumbers.add(lotNumber);
        // The helper takes lists; one-element lists ask for this row only.
        Map<String, DynamicObject> lotIntrackMap = ImLotHelper.getLotIntrackMap(orgIds, materialIds, lotNumbers);
        // Keys are built as org id, material id and lot number joined by underscores. For example,
        // org 100, material 200 and lot L01 give "100_200_L01".
        String key = org.getPkValue() + "_" + material.getPkValue() + "_" + lotNumber;
        DynamicObject lotinTrack = lotIntrackMap.get(key);
        if (lotinTrack != null) {
            Date producedate = lotinTrack.getDate("producedate");
            Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
            Date expirydate = lotinTrack.getDate("expirydate");
            Date oldExpirydate = (Date)model.getValue("expirydate", rowIndex);
            // A record without an expiry date overwrites both row dates directly, setting expiry
            // to null.
            if (expirydate == null) {
                // 批号无到期日期时，直接带出批号的日期
                this.setValue("producedate", producedate, rowIndex, false);
                this.setValue("expirydate", expirydate, rowIndex, false);
            } else {
                // Matching expiry dates mean the row already agrees with the lot, so no confirm is
                // shown and the production date is left alone.
                if (oldExpirydate != null && expirydate.compareTo(oldExpirydate) == 0) {
                    // 批号到期日期和业务单据上的到期日期相等 无需处理
                    return;
                }
                DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", rowIndex);
                // 指定生产日期、到期日期
                showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, oldProducedate, producedate);
            }
        }
    }

    private void changeOrg(Object newValue) {
        // 业务组织变化

        // 存在来源表单和组织视图参数时，清除与业务组织关联的字段值
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas == null) {
            return;
        }
        if (customParas.get("sourceformid") == null || customParas.get("orgViewType") == null) {
            return;
        }
        // 清除部门、业务组、业务员
        this.getModel().setValue("dept", null);
        this.getModel().setValue("operatorgroup", null);
        this.getModel().setValue("operator", null);
    }

    private void changeDept(Object newValue) {

    }
    /**
     * 执行人变化
     *
     * @param operator
     */
    private void changeOperatorOrOutOperator(DynamicObject operator, String propName) {
        // Sets the operator group, department and phone label from the chosen operator, or clears
        // them when the operator is removed.
        IDataModel model = this.getModel();
        if (operator == null) {
            //选择人为空
            if (propName.equalsIgnoreCase("operator")) {
                // Removing the operator clears its group and department; the out-side fields are
                // cleared for any other name.
                model.setValue("operatorgroup", null);
                model.setValue("dept", null);
            } else if (propName.equalsIgnoreCase("bizoperator")) {
                model.setValue("bizoperatorgroup", null);
                model.setValue("bizdept", null);
            } else {
                model.setValue("outoperatorgroup", null);
                model.setValue("outdept", null);
            }
            // The phone label exists only on some forms, hence the null check.
            if (this.getView().getControl("operatorphone") != null) {
                //清空电话号码
                ((Label)this.getView().getControl("operatorphone")).setText(null);
            }
        } else {
            // Reloads the full operator record so its group and linked user can be read.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            if (propName.equalsIgnoreCase("operator")) {
                model.setValue("operatorgroup", operator.get("operatorgrpid"));
            } else if (propName.equalsIgnoreCase("bizoperator")) {
                model.setValue("bizoperatorgroup", operator.get("operatorgrpid"));
            } else {
                model.setValue("outoperatorgroup", operator.get("operatorgrpid"));
            }
            // Uses the out org for out-operators on im_transdirbill and the main org otherwise;
            // fails with a business error when that org is empty.
            DynamicObject org = getOrgDyc(propName);

            // Gets the administrative units linked to the org, which limit which of the user's
            // departments may be chosen.
            List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(
                    OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),
                    (Long) org.getPkValue(), false);
            // 跟随运营人员自动获取部门
            String deptField = "dept";
            String fromID = model.getDataEntityType().getName();
            // Only out-operators on im_transdirbill write the out department; every other case
            // writes dept.
            if("im_transdirbill".equals(fromID) && "outoperator".equalsIgnoreCase(propName)) {
                deptField = "outdept";
            }
            // With no linked administrative units, the user's first department is used as is.
            if (deptids == null || deptids.size() <= 0) {
                // 默认获取用户所属部门第一个部门
                List<Long> userdeptIds = UserServiceHelper
                        .getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    // 获取用户部门第一个部门
                    model.setValue(deptField, userdeptIds.get(0));
                }
            } else {
                // 用户所属部门中取负责部门
                List<Long> userdeptIds = UserServiceHelper
                        .getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    // The first of the user's departments that is linked to the org wins. With no
                    // match, the department is left unchanged.
                    for (Long deptId : userdeptIds) {
                        if (deptids.contains(deptId)) {
                            getModel().setValue(deptField, deptId);
                            break;
                        }
                    }
                }

            }

            // Shows the phone of the operator's linked user when the form has the label.
            if (this.getView().getControl("operatorphone") != null) {
                ((Label)this.getView().getControl("operatorphone"))//
                    .setText((String)operator.getDynamicObject("operatorid").get("phone"));
            }
        }
    }

    /**
     * 执行人组变化
     *
     * @param operatorGroup
     */
    private void changeOperatorGroup(DynamicObject operatorGroup) {
        // Clearing the group also clears the operator, who belonged to it; a new group keeps the
        // current operator.
        if (operatorGroup == null) {
            getModel().setValue("operator", null);
        }
    }

    private void changeOutOperatorGroup(DynamicObject operatorGroup) {
        if (operatorGroup == null) {
            getModel().setValue("outoperator", null);
        }
    }

    /**
     * 库存管理方案变化
     *
     * @param newValue
     */
    private void changeInvScheme(Object newValue) {
        // Removing the scheme clears owner, keeper, status and type on both sides of every row;
        // nothing else is reset.
        if (newValue == null) {
            clearOwnerAndKeeperInfo();
            return;
        }
        // 设置负数列颜色
        String[] needInverseColumns = getNeedInverseColumns();
        // Negative-quantity columns are recolored for the new scheme.
        if (needInverseColumns != null && needInverseColumns.length > 0) {
            InverseBillHelper.setNegativeColumnColor(view, needInverseColumns);
        }
        // 匹配规则可用
        handleMatchingRuleEnable();
        IDataModel bill = view.getModel();

        DynamicObject scheme = (DynamicObject)bill.getValue("invscheme");
        if (scheme == null) {
            return;
        }
        DynamicObject invScheme = null;
        if (scheme != null && scheme.getPkValue() != null) {
            // The full scheme is loaded from cache, because the header reference may not hold the
            // update flags and type entries.
            invScheme = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(),
                "im_invscheme");
        }
        if (invScheme == null) {
            return;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        // 根据库存管理方案,设置所属组织，保管组织，所属方等字段
        int size = bill.getEntryRowCount("billentry");
        int[] rows = new int[size];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        InvSchemeService invSchemeservice = InvSchemeServiceFactory.getService(view);
        InvSchemeHelper.initEntrysValue(view, invScheme, rows);
        // 设置默认货主和保管者
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            // Defaults are applied row by row after the scheme values are set, since they depend
            // on them.
            InvSchemeHelper.setDefalutOwnerAndKeeeper(invSchemeservice, view, rowIndex);
        }
        // 设置库存更新方法
        InvSchemeHelper.setViewByUpdate(view, isInUpdate, isOutUpdate);
        // 设置字段是否可用
        for (int i = 0; i < size; i++) {
            InvSchemeHelper.setEntrySchemeEnable(invSchemeservice, view, i);
        }
    }

    // 负数列
    private String[] getNeedInverseColumns() {
        // The column set depends only on the bill entity name.
        String billEntity = view.getModel().getDataEntity().getDataEntityType().getName();
        return InverseBillHelper.getNeedInverseColumns(billEntity);
    }

    /**
     * Clears twelve fields on every row, six per side, all with the trigger flag false so the
     * per-row type handlers do not run.
     */
    private void clearOwnerAndKeeperInfo() {
        IDataModel bill = getModel();
        int size = bill.getEntryEntity("billentry").size();
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            setValue("owner", null, rowIndex, false);
            setValue("keeper", null, rowIndex, false);
            setValue("ownertype", null, rowIndex, false);
            setValue("keepertype", null, rowIndex, false);
            setValue("invstatus", null, rowIndex, false);
            setValue("invtype", null, rowIndex, false);
            setValue("outowner", null, rowIndex, false);
            setValue("outkeeper", null, rowIndex, false);
            setValue("outownertype", null, rowIndex, false);
            setValue("outkeepertype", null, rowIndex, false);
            setValue("outinvstatus", null, rowIndex, false);
            setValue("outinvtype", null, rowIndex, false);
        }
    }

    /**
     * Sets the book date from a new business date. It first rejects business dates further from
     * today than the org allows, measured in the org's time zone.
     */
    private void bizDateChange(Date bizDate) {
        if (bizDate == null) {
            return;
        }
        String formId = this.getModel().getDataEntityType().getName();
        // Only forms whose metadata has an isinitbill field read that flag.
        boolean includeInitBizBill =
            MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(formId), "isinitbill");
        // 期初单据或初始化业务单据，录单日期直接取业务日期
        if ("im_initbill".equals(formId) || includeInitBizBill && (boolean)this.getModel().getValue("isinitbill")) {
            this.getModel().setValue("bookdate", bizDate);
            return;
        }
        DynamicObject org = this.getOrgDyc(null);
        // Day differences are counted in the org's zone, or in the system zone when the org has
        // none.
        TimeZone orgZone = this.getOrgZone(org);
        if (orgZone == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取组织时区和系统时区有误，请联系管理员！",
                "ImBillPropChanged_5", "scmc-im-formplugin", new Object[0]));
            return;
        }
        Date now = new Date();
        int fallowDays = 0;
        int differDays = 0;
        boolean before = false;
        // Future dates are limited by fallowbeforedays and past dates by fallowafterdays, and a
        // missing parameter counts as 0. A business date equal to now leaves both at 0 and passes.
        // For example, a date 5 days ahead with an allowance of 3 gives 5 > 3, so an error is
        // shown.
        if (now.before(bizDate)) {
            Object beforeDays = AppParameterHelper.getAppParameter(
                "=9Q86DR2P+Q", "05", (long)org.getPkValue(), "fallowbeforedays");
            differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
            differDays = Math.abs(differDays);
            fallowDays = Integer.parseInt(beforeDays == null ? "0" : beforeDays.toString());
            before = true;
        } else if (now.after(bizDate)) {
            Object afterDays = AppParameterHelper.getAppParameter(
                "=9Q86DR2P+Q", "05", (long)org.getPkValue(), "fallowafterdays");
            differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
            differDays = Math.abs(differDays);
            fallowDays = Integer.parseInt(afterDays == null ? "0" : afterDays.toString());
        }
        // Out-of-range dates show an error and leave the book date unchanged, but the business
        // date itself stays in place.
        if (differDays > fallowDays) {
            LocaleString bizTimeName = this.getModel().getDataEntityType().findProperty("biztime").getDisplayName();
            String tip = before
                ? ResManager.loadKDString("允许提前录单期限", "ImBillPropChanged_16", "scmc-im-formplugin",
                    new Object[0])
                : ResManager.loadKDString("允许事后补录期限", "ImBillPropChanged_17", "scmc-im-formplugin",
                    new Object[0]);
            this.getView()
                .showErrorNotification(IMStringUtils.append(bizTimeName.getLocaleValue(),
                    String.format(ResManager.loadKDString("超出%s。如仍需提交单据，请到系统参数中修改相关设置。",
                        "ImBillPropChanged_6", "scmc-im-formplugin", new Object[0]), tip)));
            return;
        }
        changeBookDate(bizDate);
    }

    /**
     * 录单日期默认为业务日期
     * 
     * @param bizDate
     */
    private void changeBookDate(Date bizDate) {
        // Sets the book date, moving it past the closed period unless the INV0004 parameter allows
        // it to fall on the close date.
        String formId = this.getModel().getDataEntityType().getName();
        Date bookDate = bizDate;
        // 判断应用级参数 录单日期与关账日期是否可以相同
        if (!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            // 获取关账日期
            Map<String, Object> closeDateMap = CloseDateHelper.getCloseDateMap(formId, bill);
            if (null != closeDateMap) {
                Date closeDate = (Date)closeDateMap.get("closeDate");
                // 关账日期+1 天
                Date addDate = DateUtils.addOneDay(closeDate);
                // With close date D, any business date before D plus one day makes the book date D
                // plus one day; later dates are kept.
                if (bizDate.before(addDate)) {
                    bookDate = addDate;
                }
            }
        }
        this.getModel().setValue("bookdate", bookDate);
    }

    /**
     * The org timezone's number is used as a Java zone id; an org without a timezone falls back to
     * the system timezone.
     */
    protected TimeZone getOrgZone(DynamicObject org) {
        TimeZone timeZone = null;
        DynamicObject timezone = org.getDynamicObject("timezone");
        if (timezone == null) {
            // 系统时区
            timeZone = this.getSysTimezone();
        } else {
            String timeArea = timezone.getString("number");
            timeZone = TimeZone.getTimeZone(timeArea);
        }
        return timeZone;
    }

    /**
     * Reads the system timezone's number through the integration service and turns it into a
     * TimeZone.
     */
    protected TimeZone getSysTimezone() {
        IInteService service = (IInteService)ServiceFactory.getService(IInteService.class);
        DynamicObject sysTimezoneMeta = service.getSysTimezone();
        String timeArea = sysTimezoneMeta.getString("number");
        return TimeZone.getTimeZone(timeArea);
    }

    /**
     * For each changed row, clears the storage location and makes it editable only when the new
     * warehouse uses location management.
     */
    private void changeWarehouse(ChangeData[] valueSet) {
        // 仓库变化
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();

            // Values are compared by reference, so a row whose entry holds the same object is
            // skipped.
            if (newValue != oldValue) {
                int rowIndex = valueSet[i].getRowIndex();

                // 清空仓位
                this.setValue("location", (Object)null, rowIndex, false);

                // 根据仓库是否开启仓位管理，设置仓位可用
                if (newValue != null) {
                    boolean isOpenLocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
                    if (isOpenLocation) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "location" });
                    } else {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "location" });
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "location" });
                }
            }
        }
    }

    /**
     * 业务类型变化
     *
     * @param newValue
     * @param oldValue
     */
    private void changeBizType(Object newValue, Object oldValue) {
        // 确认后清除分录信息
        showBizTypeChangeConfirm(oldValue);
    }

    /**
     * The new business type is already on the model. The confirm asks whether to clear every entry
     * row, and the plugin handles the answer under callback "clearSupplierOrEntry" with the
     * payload built here.
     */
    private void showBizTypeChangeConfirm(Object oldValue) {
        IDataModel model = this.getModel();
        DynamicObject bizType = (DynamicObject)model.getValue("biztype");
        DynamicObject oldBizType = oldValue == null ? null : (DynamicObject)oldValue;
        int entryRowCount = model.getEntryRowCount("billentry");
        String formId = this.getModel().getDataEntityType().getName();
        Map<Object, Object> confirmInfo = new HashMap<>(4);
        // Every row index from 0 to the row count minus one is listed for clearing.
        List<Integer> clearEntryIndexList = new ArrayList<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            clearEntryIndexList.add(i);
        }
        confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
        confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
        confirmInfo.put("newBizTypeId", bizType == null ? null : bizType.getPkValue());
        // Only material requisition, purchase in and purchase receive bills also decide whether to
        // clear the supplier.
        if (formId.equals("im_materialreqoutbill") || formId.equals("im_purinbill")
            || formId.equals("im_purreceivebill")) {
            validateClearInfo(confirmInfo);
        }
        ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", plugin);
        this.getView().showConfirm(ResManager.loadKDString("业务类型切换，将清除当前单据分录信息，是否确认切换？",
            "ImBillPropChanged_14", "scmc-im-formplugin", new Object[0]), (String)null, MessageBoxOptions.OKCancel,
            ConfirmTypes.Default, cb, (Map)null, SerializationUtils.toJsonString(confirmInfo));    }

    /**
     * 校验单据清除信息
     */
    private void validateClearInfo(Map<Object, Object> confirmInfo) {
        // Defaults to keeping the supplier; purchase bills with no supplier keep this default.
        confirmInfo.put("clearSupplier", false);
        String formId = this.getModel().getDataEntityType().getName();
        if (formId.equals("im_materialreqoutbill")) {
            boolean clearSupplier = checkIfClearSupplier();
            confirmInfo.put("clearSupplier", clearSupplier);
        } else if (formId.equals("im_purinbill") || formId.equals("im_purreceivebill")) {
            DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");
            if (supplier != null) {
                // On purchase bills the supplier is cleared only when it does not have VMI
                // enabled.
                boolean clearSupplier = !supplier.getBoolean("enablevmi");
                confirmInfo.put("clearSupplier", clearSupplier);
            }
        }
    }

    /**
     * 行类型变化
     *
     * @param newValue
     * @param oldValue
     * @param rowIndex
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Removing the line type restores the old one; the first line type on an empty row is
        // accepted directly.
        if (newValue == null && oldValue != null) {
            getModel().setValue("linetype", oldValue, rowIndex);
        } else {
            if (oldValue == null && newValue != null) {
                getModel().setValue("linetype", newValue, rowIndex);
                return;
            }
            // Otherwise the switch needs confirmation, and the plugin clears the row's material
            // under callback "clearMaterial" using the old type id and row index.
            DynamicObject oldLineType = oldValue == null ? null : (DynamicObject)oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(4);
            confirmInfo.put("oldLineTypeId", oldLineType == null ? null : oldLineType.getPkValue());
            confirmInfo.put("rowIndex", rowIndex);

            ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterial", plugin);
            this.getView().showConfirm(ResManager.loadKDString("行类型切换，将清除当前分录物料信息，是否确认切换？",
                    "ImBillPropChanged_15", "scmc-im-formplugin", new Object[0]), (String)null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, cb, (Map)null,
                    SerializationUtils.toJsonString(confirmInfo));
        }
    }

    private void handleMatchingRuleEnable() {
        boolean enable = true;
        // Negative bills lock the out matching rule; all other bills can edit it.
        if (InverseBillHelper.isNegativeBill(this.getModel())) {
            enable = false;
        }
        this.getView().setEnable(enable, new String[] { "matchingruleout" });
    }

    /**
     * 检查是否需要清除供应商
     */
    private boolean checkIfClearSupplier() {
        // The supplier is cleared only when the supply owner is a "bd_supplier" record whose VMI
        // flag is off; other owner types never clear it.
        IDataModel model = this.getModel();
        boolean clearSupplier = false;
        DynamicObject supplier = (DynamicObject)model.getValue("supplyowner");
        String supplyownerType = (String)model.getValue("supplyownertype");
        if (supplier != null && "bd_supplier".equals(supplyownerType)) {
            // Only id and enablevmi are loaded, which is all this check reads.
            supplier =
                (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier",
                    "id,enablevmi");
            // 需要满足供应商不为空 且 供应类型值为"供应商" 且 未启用VMI
            clearSupplier = !supplier.getBoolean("enablevmi");
        }
        return clearSupplier;
    }

    /**
     * 修改单据类型
     *
     * @param newBillType
     * @param oldBillType
     */
    private void changeBillType(DynamicObject newBillType, DynamicObject oldBillType) {
        // Removing the bill type is undone by writing the old type back in init mode, so no second
        // change event follows.
        if (newBillType == null) {
            getModel().beginInit();
            getModel().setValue("billtype", oldBillType);
            getModel().endInit();
            return;
        }
        String formId = view.getModel().getDataEntityType().getName();
        DynamicObject bizType = null;
        // 期初单据对应多个业务类型，需要特殊处理
        if (formId.equals("im_initbill")) {
            List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
            if (!bizTypes.isEmpty()) {
                bizType = BizTypeHelper.getBillType(formId, bizTypes, newBillType);
                if (bizType != null) {
                    // The business type is written with the trigger flag false, so changeBizType
                    // and its clear-entries confirm are not triggered by a bill type change.
                    setValue("biztype", bizType.getPkValue(), false);
                }
            }
        } else {
            // 根据单据对应业务类型，进行设置
            bizType = BizTypeHelper.getBizTypeByBillType(formId, newBillType);
            if (bizType != null) {
                setValue("biztype", bizType.getLong("id"), false);
            }
        }
    }

    private IDataModel getModel() {
        return this.getView().getModel();
    }

    private IFormView getView() {
        return view;
    }

    /**
     * Both setValue overloads pass the trigger flag to DataChangeHelper; the second writes a
     * single entry row.
     */
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
    }

    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
    }
    /**
     * A null or other property name always reads the main org; only out-operators on
     * im_transdirbill read the out org.
     */
    private DynamicObject getOrgDyc(String propName) {
        DynamicObject org = null;
        String fromID = getModel().getDataEntityType().getName();
        if("im_transdirbill".equals(fromID) && "outoperator".equalsIgnoreCase(propName)) {
            org = (DynamicObject)getModel().getValue("outorg");
        } else {
            org = (DynamicObject)getModel().getValue("org");
        }
        // Callers need an org to query, so an empty one stops the action with a business error.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择主业务组织",
                "ImBillPropChanged_8", "scmc-im-formplugin", new Object[0]));
        }
        return org;
    }

    /**
     * 去除空格
     * 
     * @param row
     * @param field
     */
    private void relSpace(int row, String field) {
        // Turns ideographic spaces (U+3000) into ASCII spaces and trims, writing back with the
        // trigger flag false. For example, a lot number of one U+3000, then L01, then a space
        // becomes L01.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("billentry", row);
        String fieldValue = dynamicObject.getString(field);
        if (fieldValue != null) {
            fieldValue = fieldValue.replaceAll("\u3000", " ");
            fieldValue = fieldValue.trim();
            this.setValue(field, fieldValue, row, false);
        }
    }
    /**
     * Runs only when both dates are present. An expiry before the production date shows an error
     * and clears the field named by key, which is the one the user just edited.
     */
    private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key, DynamicObject materialInvInfo) {
        if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
            String newExpirydateStr = getDateStr(expirydate);
            String newProduceDateStr = getDateStr(produceDate);
            String msg = String.format(ResManager.loadKDString(
                    "第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
                    "ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex + 1,
                    materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
            this.getView().showErrorNotification(msg);
            this.setValue(key, null, rowIndex, false);
        }
    }
}
