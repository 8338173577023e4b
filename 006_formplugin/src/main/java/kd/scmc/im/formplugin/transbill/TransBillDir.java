/*
 * Drives the transfer bill form by keeping the in-org, out-org, lot, location, price and material
 * fields of the billentry rows consistent as the user edits, adds rows, answers dialogs or opens
 * selection lists. Edits arrive in propertyChanged, which sends each field key to a handler and
 * then runs follow-up steps for material, org and out-lot changes. Lot editability is set in two
 * layers: setLotEnable uses the material card's enablelot flag, then dealWithMaterialStrategy
 * overrides the in-lot fields with the in-org's inventory info record, clearing the material when
 * none exists. An in-org change that leaves rows without inventory info opens a confirm dialog,
 * and confirmCallBack resolves it using the JSON context the dialog carries. F7 handlers narrow
 * the org, material, out-owner and lot lists before they open.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨单表单插件
 */
public class TransBillDir extends AbstractTransBill {

    //注册监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listed keys get F7 handling routed to beforeF7Select, and inlotnumber also gets a
        // click listener.
        FormUtils.addF7Listener(this, new String[] {"warehouse", "location", "outwarehouse", "outlocation", "outowner", "owner", "keeper",
            "outkeeper", "outorg", "org", "inlot"});
        addClickListeners(new String[]{"inlotnumber"});
    }

    //数据加载后事件
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        IFormView view = getView();
        // The out-operator group stays read-only on every load; it is filled only from
        // operatorgroup in initOutOperatorAndGroup.
        view.setEnable(Boolean.FALSE, new String[] {"outoperatorgroup"});

        Object transType = model.getValue("transtype");

        // 调拨类型为A时，调入组织锁定
        if ("A".equals(transType)) {
            view.setEnable(Boolean.FALSE, new String[] {"org"});
        }

        // Out-location editability follows each row's out-warehouse, as it does in initEntry.
        int entryRowCount = getModel().getEntryRowCount("billentry");
        List<String> errMsg = new ArrayList<>();
        for (int i = 0; i < entryRowCount; i++) {
            this.updateEnableLocation("outlocation", (DynamicObject)model.getValue("outwarehouse", i), i);
        }

        // Passing false refreshes editability and checks inventory info without resetting lot
        // values already on the loaded bill, though a row whose material has no info record for
        // the in-org still has its material cleared.
        this.multiInLot4Enable(errMsg, entryRowCount, false);

        // Names collected for rows without inventory info are joined with commas into one
        // notification; for example, two rejected materials M1 and M2 give "M1,M2" followed by the
        // in-org name.
        if (errMsg.isEmpty()) {return;}
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), new Object[]{String.join(",", errMsg), org.getString("name")});
        this.getView().showErrorNotification(notification);
    }

    //新建单据加载数据后
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Read before setOrg runs, so initEntry receives the in-org as it stood when the bill was
        // created rather than the value setOrg writes.
        DynamicObject org = (DynamicObject)getModel().getValue(getTransInOrgKey());
        // The in-org is filled, or cleared, from the transfer type whether or not the new bill
        // has one yet.
        String transType = getModel().getDataEntity().getString("transtype");
        setOrg(transType);
        //结算币别
        DynamicObject outorg = (DynamicObject)getModel().getValue(getTransOutOrgKey());
        setSettleCurrency(outorg);
        //如果操作员存在，设置调出操作员
        initOutOperatorAndGroup();

        initEntry(org, outorg);

        // Only row 0 is locked here; rows added later are locked in afterAddRow.
        getView().setEnable(Boolean.FALSE, 0, new String[] {"inlotnumber"});
        getView().setEnable(Boolean.FALSE, 0, new String[] {"inlot"});
    }

    /**
     * Copies the pk of operator and operatorgroup into outoperator and outoperatorgroup; a source
     * that is empty or not a DynamicObject leaves its target unchanged.
     */
    private void initOutOperatorAndGroup() {
        Object value = getModel().getValue("operator");
        if (value instanceof DynamicObject) {
            getModel().setValue("outoperator", ((DynamicObject)value).getPkValue());
        }

        Object operatorGroup = getModel().getValue("operatorgroup");
        if (operatorGroup instanceof DynamicObject) {
            getModel().setValue("outoperatorgroup", ((DynamicObject)operatorGroup).getPkValue());
        }

    }

    //property值更改事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited isPropertyChange check rejects the event, nothing below runs. Only
        // the first entry of the change set is read, and its row index drives every row-level
        // update.
        if (!this.isPropertyChange(e)) {return;}
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        int index = changeSet.getRowIndex();
        // Runs when the value was cleared or actually differs from the old one; setting the same
        // non-null value again does nothing.
        if (CommonUtils.isNull(newValue) || !newValue.equals(oldValue)) {
            String key = e.getProperty().getName();
            // updateLogisticBill runs for every key before the field-specific handler.
            this.updateLogisticBill(key);
            switch (key.toLowerCase(Locale.ENGLISH)) {
                case "outorg":
                    this.changeOutorg(e);
                    break;
                case "org":
                    this.changeOrg(e);
                    break;
                case "transtype":
                    this.changeTranstype(e);
                    break;
                case "owner":
                    this.changeOwner(e);
                    break;
                case "invscheme":
                    this.changeInvScheme(e);
                    break;
                case "isfreegift":
                    this.changeIsPresent(newValue, index);
                    break;
                case "outinvtype":
                    this.changeOutinvtype(e, newValue, index);
                    break;
                case "inlot":
                    this.changeLot(e, key, index);
                    break;
                case "inlotnumber":
                    this.changeInLotNumber(index);
                    break;
                case "outinvstatus":
                    this.changeOutinvstatus(newValue, index);
                    break;
                default:
                    // Keys without a case, including material and lotnumber, reach the parent
                    // handler here before the follow-up steps below.
                    super.propertyChanged(e);
            }

            if (key.equalsIgnoreCase("material")) {
                // A new material invalidates the in-lot, so both in-lot fields are cleared before
                // the row's editability is recalculated.
                getModel().setValue("inlotnumber", null, index);
                getModel().setValue("inlot", (DynamicObject)null, index);
                List<String> errMsg = new ArrayList<>();
                this.inLot4Enable(index, (DynamicObject)newValue, errMsg);
                // A material with no inventory info for the in-org has already been cleared by
                // dealWithMaterialStrategy; the user is told which one, and the rest of the
                // handler is skipped.
                if (!errMsg.isEmpty()) {
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), new Object[]{String.join(",", errMsg), org.getString("name")});
                    this.getView().showErrorNotification(notification);
                    return;
                }
            }
            if (key.equalsIgnoreCase("org")) {
                List<String> errMsg = new ArrayList<>();
                // After changeOrg, every row is checked against the new in-org; when some material
                // lacks info, changeInOrg either opens the confirm dialog or clears lot fields,
                // and the lot copying below is skipped.
                this.changeInOrg(newValue, oldValue, index, errMsg);
                if (!errMsg.isEmpty()) {
                    return;
                }
            }
            String transType = (String)getModel().getValue("transtype");
            // 调拨类型为A时，调入批号跟随调出批号
            if (key.equalsIgnoreCase("lotnumber") && "A".equals(transType)) {
                getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
                getModel().setValue("inlot", getModel().getValue("lot", index), index);
            }
            if (key.toLowerCase(Locale.ENGLISH).equals("lot") && "A".equals(transType)) {
                getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
                getModel().setValue("inlot", getModel().getValue("lot", index), index);
            }
        }
    }

    /**
     * Hands the in-lot change to LotMainFileHelper, with billentry.inlot as the lot id path
     * (fieldKey is inlot when called from propertyChanged) and inlotnumber as the number field it
     * keeps in step.
     */
    private void changeLot(PropertyChangedArgs e, String fieldKey, int index) {
        String entryName = "billentry";
        String lotidField = "billentry." + fieldKey;
        String lotnumberField = "inlotnumber";
        LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, index, lotidField, lotnumberField);
    }

    /**
     * Normalises spaces in the typed in-lot number first, then empties the inlot reference so it
     * does not stay tied to a number entered by hand.
     */
    private void changeInLotNumber(int rowIndex) {
        this.relInLotNumberSpace(rowIndex);
        this.setValue("inlot", null, rowIndex, false);
    }

    /**
     * Recomputes one row's lot values and editability after its material changes. For transfer
     * types other than A, with both a material and an in-org present, it then loads that
     * material's bd_materialinventoryinfo records for the in-org and lets dealWithMaterialStrategy
     * set in-lot editability or reject the material. Under type A it stops after setLotEnable.
     */
    private void inLot4Enable(int index, DynamicObject material, List<String> errMsg) {
        String transType = (String)this.getModel().getValue("transtype");
        this.setLotValue(transType, index);
        this.setLotEnable(index, material);
        if ("A".equals(transType) || material == null) {
            return;
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // The base data filter limits records to those usable by the in-org, and masterid.id ties
        // them to the chosen material's master record.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue());
        DynamicObject[] materialinventory = (DynamicObject[])BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enablelot,ctrlstrategy", new QFilter[]{new QFilter("masterid.id", "=", material.getLong("masterid.id")), baseDataFilter});
        this.dealWithMaterialStrategy(materialinventory, material, errMsg, index);
    }

    /**
     * Checks every row's material against the in-org in one batched query. If any material lacks
     * inventory info, the user is either asked to confirm clearing or, with no in-org, the lot
     * fields are emptied. Otherwise each row's lot values and editability are refreshed, and
     * dealWithMaterialStrategy applies the in-org's enablelot setting.
     */
    private void changeInOrg(Object newValue, Object oldValue, int index, List<String> errMsg) {
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        List<Object> ids = new ArrayList<>(entryRowCount);

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", i);
            if (material != null) {
                ids.add(material.get("masterid.id"));
            }
        }

        // With no in-org, getMaterialInvs adds nothing, so every row with a material ends up in
        // errMsg and the clearing branch below runs.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);
        this.getMaterialInvs(org, ids, masterIdToInvsMap);

        for(int i = 0; i < entryRowCount; ++i) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", i);
            if (material != null) {
                Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
                // A material counts as missing when its master id has no key, or an empty set, in
                // the map.
                if (materialInvs == null || materialInvs.size() == 0) {
                    errMsg.add(material.getString("masterid.name"));
                }
            }
        }

        if (!errMsg.isEmpty()) {

            // With no in-org there is nothing to ask about, so each row's in-lot fields are
            // emptied and locked without a dialog.
            if (org == null) {
                for(int i = 0; i < entryRowCount; ++i) {
                    this.getModel().setValue("inlotnumber", null, i);
                    this.getModel().setValue("inlot", 0, i);
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"inlotnumber", "inlot"});
                }
            } else {
                // The old and new org ids and the row count travel as JSON in the dialog's custom
                // value, so confirmCallBack can either undo the org change or finish the clearing.
                ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterialInfo", this);
                Map<Object, Object> confirmInfo = new HashMap(4);
                confirmInfo.put("oldvalue", oldValue == null ? null : ((DynamicObject)oldValue).getPkValue());
                confirmInfo.put("newvalue", newValue == null ? null : ((DynamicObject)newValue).getPkValue());
                confirmInfo.put("rowcount", entryRowCount);
                String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), new Object[]{String.join(",", errMsg), org.getString("name")});
                this.getView().showConfirm(IMStringUtils.append(notification, new Object[]{ResManager.loadKDString("将清除物料行信息，是否确认清除？", "TransDirBillClearMatetial_0", "scmc-im-formplugin", new Object[0])}), (String)null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
            }
        } else {
            String transType = (String)this.getModel().getValue("transtype");

            for(int i = 0; i < entryRowCount; ++i) {
                DynamicObject material = (DynamicObject)this.getModel().getValue("material", i);
                this.setLotValue(transType, i);
                this.setLotEnable(i, material);
                if (material != null && org != null) {
                    Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
                    DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
                    // A fresh list is passed because every material was already found above and no
                    // message is shown on this path.
                    this.dealWithMaterialStrategy(array, material, new ArrayList(), i);
                }
            }

        }
    }

    /**
     * Bulk form of inLot4Enable for all rows. The first pass resets lot values only when
     * setLotValue is true, refreshes editability and gathers master ids. The second pass runs only
     * with an in-org and a transfer type other than A; it loads inventory info once for all ids,
     * applies dealWithMaterialStrategy row by row, and appends the names of rejected materials to
     * errMsg.
     */
    private void multiInLot4Enable(List<String> errMsg, int entryRowCount, boolean setLotValue) {
        String transType = (String)this.getModel().getValue("transtype");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        List<Object> ids = new ArrayList<>(entryRowCount);

        for(int index = 0; index < entryRowCount; ++index) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", index);
            if (setLotValue) {
                this.setLotValue(transType, index);
            }

            this.setLotEnable(index, material);
            if (material != null) {
                ids.add(material.get("masterid.id"));
            }
        }

        // Type A rows copy the out-lot, so no in-org inventory check is made for them.
        if (org != null && !"A".equals(transType)) {
            Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);
            this.getMaterialInvs(org, ids, masterIdToInvsMap);

            for(int index = 0; index < entryRowCount; ++index) {
                DynamicObject material = (DynamicObject)this.getModel().getValue("material", index);
                if (material != null) {
                    Set<DynamicObject> materialInvs = masterIdToInvsMap.get(material.get("masterid.id"));
                    DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
                    this.dealWithMaterialStrategy(array, material, errMsg, index);
                }
            }

        }
    }

    /**
     * Base editability from the material card: the in-lot fields need an in-org and an enablelot
     * material, and the out lot number needs an out-org and the same flag. A row without a
     * material has all three locked. dealWithMaterialStrategy may later override the in-lot result
     * with the in-org's own setting.
     */
    private void setLotEnable(int index, DynamicObject material) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject outOrg = (DynamicObject)this.getModel().getValue("outorg");
        boolean enableInLot = org != null && material != null && material.getBoolean("enablelot");
        boolean enableOutLot = outOrg != null && material != null && material.getBoolean("enablelot");
        this.getView().setEnable(enableInLot, index, new String[] {"inlotnumber", "inlot"});
        this.getView().setEnable(enableOutLot, index, new String[] {"lotnumber"});
    }

    /**
     * Clears the in-lot when there is no in-org and the out-lot when there is no out-org, setting
     * the lot references to 0. The out-lot is copied across only when both orgs are present and
     * the type is A; for other types, existing in-lot values are left alone.
     */
    private void setLotValue(String transType, int index) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject outOrg = (DynamicObject)this.getModel().getValue("outorg");
        if (org == null) {
            this.getModel().setValue("inlotnumber", null, index);
            this.getModel().setValue("inlot", Integer.valueOf(0), index);
        }

        if (outOrg == null) {
            this.getModel().setValue("lotnumber", null, index);
            this.getModel().setValue("lot", Integer.valueOf(0), index);
        }

        if (outOrg == null || org == null) {
            return;
        }

        if ("A".equals(transType)) {
            this.getModel().setValue("inlotnumber", this.getModel().getValue("lotnumber", index), index);
            this.getModel().setValue("inlot", this.getModel().getValue("lot", index), index);
        }

    }

    /**
     * Decides in-lot editability from a material's inventory info records for the in-org. When
     * several records come back, the first whose ctrlstrategy is "7" is used, otherwise the first
     * in the array; for example, records with strategies "2" then "7" use the second. With no
     * records, the material name goes to errMsg and the row's material is cleared.
     */
    private void dealWithMaterialStrategy(DynamicObject[] materialinventory, DynamicObject material, List<String> errMsg, int index) {
        if (materialinventory != null && materialinventory.length != 0) {
            DynamicObject materialInfo = materialinventory[0];
            String privateCtrlStrategy = "7";

            for (DynamicObject dynamicObject : materialinventory) {
                String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                if (privateCtrlStrategy.equals(ctrlStrategy)) {
                    materialInfo = dynamicObject;
                    break;
                }
            }

            boolean enableLot = materialInfo.getBoolean("enablelot");
            this.getView().setEnable(enableLot, index, new String[] {"inlotnumber"});
            this.getView().setEnable(enableLot, index, new String[] {"inlot"});
        } else {
            errMsg.add(material.getString("masterid.name"));
            this.getModel().setValue("material", null, index);
        }
    }

    /**
     * Loads, in one query, the inventory info records for all given master ids that pass the
     * in-org's base data filter, and groups them by master id; a master id with no record gets no
     * key. The map is filled in place, and a null org leaves it untouched.
     */
    private void getMaterialInvs(DynamicObject org, List<Object> ids, Map<Object, Set<DynamicObject>> masterIdToInvsMap) {
        if (org == null) {
            return;
        }
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue());
        DynamicObject[] materialInventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enablelot,ctrlstrategy", new QFilter[]{new QFilter("masterid.id", "in", ids), baseDataFilter});
        for (DynamicObject materialInv : materialInventory) {
            Object masterId = materialInv.get("masterid.id");
            Set<DynamicObject> set = masterIdToInvsMap.computeIfAbsent(masterId, (key) -> {
                return new HashSet();
            });
            set.add(materialInv);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Only the clearMaterialInfo dialog from changeInOrg is handled here, and a blank custom
        // value ends the handling.
        if ("clearMaterialInfo".equals(callBackId)) {
            String customValue = e.getCustomVaule();
            if (StringUtils.isBlank(customValue)) {
                return;
            }

            Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
            // On Yes, multiInLot4Enable runs with setLotValue true: it resets each row's lot
            // values and clears materials that have no info for the new in-org, and the collected
            // names are discarded because the dialog already listed them.
            if (MessageBoxResult.Yes.equals(result)) {
                Object rowCount = confirmInfo.get("rowcount");
                if (rowCount != null) {
                    this.multiInLot4Enable(new ArrayList<>(), Integer.parseInt(rowCount.toString()), true);
                }

            } else {
                // Any other answer puts the previous in-org id back between beginInit and endInit
                // and refreshes the org field on screen; the rows are left as they are.
                this.getModel().beginInit();
                this.getModel().setValue("org", confirmInfo.get("oldvalue"));
                this.getView().updateView("org");
                this.getModel().endInit();
            }
        }
    }

    @Override
    protected void changeInvScheme(PropertyChangedArgs e) {
        // After the parent handles the scheme change, entries are re-initialised with the current
        // in-org and out-org, which also recomputes out-location editability.
        super.changeInvScheme(e);
        DynamicObject inorg = (DynamicObject)getModel().getValue(getTransInOrgKey());
        DynamicObject outorg = (DynamicObject)getModel().getValue(getTransOutOrgKey());
        initEntry(inorg, outorg);
    }

    protected void changeTranstype(PropertyChangedArgs e) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        // Re-derives the in-org from the new transfer type, then calls clearDTFiled for warehouse.
        this.setOrg(newValue);
        clearDTFiled("warehouse");
    }

    /**
     * Type A with an out-org flagged fisinventory copies the out-org into the in-org and locks it.
     * Any other combination empties the in-org together with dept, operator and operatorgroup, and
     * unlocks it. If the out-org or the transfer type is missing, nothing changes.
     */
    private void setOrg(Object transType) {
        IDataModel model = getModel();
        DynamicObject outOrg = model.getDataEntity().getDynamicObject(getTransOutOrgKey());
        if (CommonUtils.isNull(outOrg) || CommonUtils.isNull(transType)) {return;}
        boolean isInv = outOrg.getBoolean("fisinventory");

        if (isInv && "A".equals(transType)) {
            model.setValue("org", outOrg);
            getView().setEnable(Boolean.FALSE, new String[] {"org"});
        } else {
            model.setValue("org", null);
            model.setValue("dept", null);
            model.setValue("operator", null);
            model.setValue("operatorgroup", null);
            getView().setEnable(Boolean.TRUE, new String[] {"org"});
        }
    }

    /**
     * Applies a new in-org: the department comes from setDeptByOrg, clearDTFiled runs for
     * warehouse, each row's keeper and owner go through dealKeeper and dealOwner, and warehouse
     * and owner stay editable only while an in-org is set. sendFormAction is then called with this
     * view.
     */
    protected void changeOrg(PropertyChangedArgs e) {
        DynamicObject org = (DynamicObject)getModel().getValue(getTransInOrgKey());
        setDeptByOrg(org, "dept");
        clearDTFiled("warehouse");
        DynamicObjectCollection entry = getModel().getEntryEntity("billentry");
        for (int i = 0; i < entry.size(); i++) {
            dealKeeper("keepertype", i);
            dealOwner("ownertype", i);
            getView().setEnable(org != null, i, new String[]{"warehouse", "owner"});
        }
        getView().sendFormAction(getView());
    }

    /**
     * Picks a department for the org: the first id of its administrative org relation or, when
     * there is none, the org itself if getAllToOrg lists it. With a null org, or when neither case
     * applies, the field keeps its value.
     */
    private void setDeptByOrg(DynamicObject org, String dept) {
        if (org != null) {
            Long orgId = (Long)org.getPkValue();
            List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
            if (deptIds != null && deptIds.size() > 0) {
                getModel().setValue(dept, deptIds.get(0));
                return;
            }
            deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
            if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
                getModel().setValue(dept, orgId);
            }
        }
    }

    /**
     * Only under transfer type A, and only on rows that have an owner type, the new owner's id is
     * written to owner on the same row.
     */
    protected void changeOwner(PropertyChangedArgs e) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        int index = changeSet.getRowIndex();

        Object transType = getModel().getValue("transtype");
        if ("A".equals(transType)) {
            Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
            if (getModel().getValue("ownertype", index) != null) {
                getModel().setValue("owner", inOwnerId, index);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) { super.itemClick(evt); }

    /**
     * 工具栏执行操作，调用到具体执行方法之前，校验参数、业务数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For scmcgenlotnum under transfer type B, the operation is cancelled with a tip while the
        // in-org is empty; all other operations pass through unchanged.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "scmcgenlotnum":
                String transType = (String)this.getModel().getValue("transtype");
                if("B".equals(transType)) {
                    Object org = this.getModel().getValue("org");
                    if(null == org){
                        this.getView().showTipNotification(ResManager.loadKDString("调入组织不能为空，请选择调入组织", "TransBillDir_0", "scmc-im-formplugin"));
                        e.setCancel(true);
                    }
                }
                break;
            default: break;
        }
    }

    //选择器事件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // material gets both the material filters and the warehouse setup filter, inlot builds a
        // lot filter, and the remaining keys reach the parent.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (fieldKey) {
            case "org":
                this.beforeSelectOrg(e);
                break;
            case "outorg":
                this.beforeSelectOutOrg(e);
                break;
            case "material":
                beforeSelectMaterial(e);
                //仓库设置
                MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, getModel(), "warehouse");
                break;
            case "inlot":
                beforeSelectInlot(e, fieldKey);
                break;
                case "outowner":
                    this.beforeSelectOutOwner(e);
            default:
                super.beforeF7Select(e);
        }
    }

    /**
     * When the business type's domain is "6", a supplier-type out-owner list shows only suppliers
     * with enablevmi set to true; setFilter replaces any filter already on the list.
     */
    public void beforeSelectOutOwner(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        int rowIndex = e.getRow();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        String type = (String)this.getModel().getValue("outownertype", rowIndex);
        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
        if ("bd_supplier".equals(type) && bizType != null && "6".equals(bizType.get("domain"))) {
            QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
            showParameter.getListFilterParameter().setFilter(f);
        }

    }

    /**
     * The row comes from the entry's current row index rather than from the event;
     * LotMainFileHelper then builds the lot list filter from the whole bill and that row, using
     * the billentry.inlot path.
     */
    private void beforeSelectInlot(BeforeF7SelectEvent e, String fieldKey) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        String lotidField = "billentry." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }

    /**
     * Without an in-org, the condition '1' != '1' matches nothing and leaves the material list
     * empty. With one, bill type, business type and line type must all be set, each missing one
     * raising a KDBizException, and materials are limited to master records with status C and
     * enable 1.
     */
    private void beforeSelectMaterial(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

        if (org == null) {
            QFilter orgFilter = new QFilter("'1'", "!=", "'1'");
            showParameter.getListFilterParameter().getQFilters().add(orgFilter);
        } else {
            //单据类型必录
            DynamicObject billType = (DynamicObject)model.getValue("billtype");
            if (billType == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
            }

            //业务类型必录
            DynamicObject bizType = (DynamicObject)model.getValue("biztype");
            if (bizType == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入业务类型。", "ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
            }

            //行类型必录
            DynamicObject lineType = (DynamicObject)model.getValue("linetype");
            if (lineType == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入行类型。", "ImBillBeforeF7Select_3", "scmc-im-formplugin", new Object[0]));
            }

            QFilter qFilter = new QFilter("masterid.status", "=", "C");
            qFilter.and("masterid.enable", "=", "1");
            QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType(billType.getLong("id"), bizType.getLong("id"), lineType.getLong("id"), true);
            // When the line-type helper returns filters, the value of the first one, if it is
            // present and not equal to Integer 1, restricts materials to ids listed against it in
            // t_bd_mtsserviceattribute.
            if (qFilterByLineType != null) {
                Object value = qFilterByLineType[0].getValue();
                if (value != null && !value.equals(1)) {
                    QFilter serviceAttrFilter = QFilter.sqlExpress("masterid.id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + value + " ) ");
                    qFilter.and(serviceAttrFilter);
                }
            }

            //VMI（Vendor Managed Inventory） # VMI供应商管理库存
            Object domain = bizType.get("domain");
            // Business type domain "6" also requires masterid.enablevmi to be true.
            if ("6".equals(domain)) {
                qFilter.and("masterid.enablevmi", "=", Boolean.TRUE);
            }

            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * The in-org list excludes the current out-org, so the same org cannot be picked on both sides
     * from this list; orgFuncId is set to "05" in every case.
     */
    protected void beforeSelectOrg(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject)getModel().getValue("outorg");
        QFilter qFilter = null;
        if (org != null) {
            qFilter =  new QFilter("id", "!=", org.getPkValue());
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (qFilter != null) {
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setCustomParam("orgFuncId", "05");
    }

    /**
     * The out-org list is limited to the inventory org ids that NewInvOrgHelper returns for this
     * form's entity name and the app id of the form.
     */
    protected void beforeSelectOutOrg(BeforeF7SelectEvent e) {
        String formid = getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "in", orgIdList);
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Out-org field key, read by afterCreateNewData, setOrg and changeInvScheme.
     */
    protected String getTransOutOrgKey() {
        return "outorg";
    }

    /**
     * In-org field key, read by afterCreateNewData, changeInvScheme, changeOrg and afterAddRow.
     */
    protected String getTransInOrgKey() {
        return "org";
    }

    /**
     * After the parent's initialisation, each row's out-location editability is set from its
     * out-warehouse through updateEnableLocation.
     */
    protected void initEntry(DynamicObject inorg, DynamicObject outorg) {
        super.initEntry(inorg, outorg);

        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            String location = "outlocation";
            this.updateEnableLocation(location, (DynamicObject)getModel().getValue("outwarehouse", i), i);
        }
    }

    /**
     * Gift rows lock price and amount; other rows unlock them.
     */
    private void initPriceField(boolean isPresent, int rowIndex) {
        IFormView view = getView();
        boolean isEnable = !isPresent;
        view.setEnable(isEnable, rowIndex, new String[] {"price"});
        view.setEnable(isEnable, rowIndex, new String[] {"amount"});
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        super.setBillEntryEnable(row);
        // Per-row editability on top of the parent's: price fields follow the gift flag. For rows
        // with a material, the out-lot fields follow its enablelot, the in-lot fields need the
        // same flag plus an in-org, and outlocation opens only when the out-warehouse has
        // isopenlocation set. Rows without a material keep the parent's lot settings.
        DynamicObject dynamicObject = row.getDataEntity();
        Boolean isPresent = dynamicObject.getBoolean("isfreegift");
        int rowIndex = row.getRowIndex();
        this.initPriceField(isPresent, rowIndex);
        DynamicObject stockMaterial = dynamicObject.getDynamicObject("material");
        if (stockMaterial == null) {return;}

        boolean enableLot = stockMaterial.getBoolean("enablelot");
        Object org = getModel().getValue("org");
        this.getView().setEnable(enableLot, rowIndex, new String[] {"lotnumber", "lot"});
        this.getView().setEnable(enableLot && org != null, rowIndex, new String[] {"inlotnumber", "inlot"});
        DynamicObject warehouse = dynamicObject.getDynamicObject("outwarehouse");
        boolean isOpenLocation = warehouse != null && warehouse.getBoolean("isopenlocation");
        this.getView().setEnable(isOpenLocation, rowIndex, new String[] {"outlocation"});
    }

    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        // A drawn row also locks the gift flag; for rows that are not drawn, the parent's setting
        // stands.
        super.setBillEntryEnable4IsDraw(row, isDraw);
        IFormView view = getView();
        int index = row.getRowIndex();
        if (isDraw) {
            view.setEnable(!isDraw, index, new String[] {"isfreegift"});
        }
    }

    /**
     * Ticking the gift flag locks price and amount and zeroes both; unticking unlocks them but
     * keeps the zero values.
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = getModel();
        boolean isPresent = (Boolean)newValue;
        this.initPriceField(isPresent, rowIndex);
        if (isPresent) {
            model.setValue("price", Constants.ZERO, rowIndex);
            model.setValue("amount", Constants.ZERO, rowIndex);
        }
    }

    /**
     * Copies the out inventory status to invstatus on the same row when the bill's inventory
     * scheme lists a status with the same masterid in invstatusentry; with no match, invstatus is
     * untouched. The masterid values are compared as strings made by String.valueOf.
     */
    private void changeOutinvstatus(Object newValue, int rowIndex) {
        if (newValue == null){return;}
        IDataModel bill = getModel();
        DynamicObject dynewValue = (DynamicObject) newValue;
        String masterid = String.valueOf(dynewValue.get("masterid"));
        //根据invstatus查询方案的状态页签
        if (masterid == null) {return;}
        DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
        DynamicObjectCollection invstatusentry = scheme.getDynamicObjectCollection("invstatusentry");
        for (DynamicObject dynamicObject : invstatusentry) {
            DynamicObject invstatus = dynamicObject.getDynamicObject("invstatus");
            String  smasterid = String.valueOf(invstatus.get("masterid"));
            if(masterid.equals(smasterid)){
                getModel().setValue("invstatus", newValue, rowIndex);
            }
        }
    }

    /**
     * Uses the same matching as changeOutinvstatus, against invtypeentry and setting invtype. The
     * parent's property handling runs first, since propertyChanged routes outinvtype here instead
     * of to the parent.
     */
    private void changeOutinvtype(PropertyChangedArgs e, Object newValue, int rowIndex) {
        super.propertyChanged(e);
        if (newValue == null){return;}
        IDataModel bill = getModel();
        DynamicObject dynewValue = (DynamicObject) newValue;
        String masterid = String.valueOf(dynewValue.get("masterid"));
        //根据invtype查询方案的类型页签
        if (masterid == null) {return;}
        DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
        DynamicObjectCollection invtypeentry = scheme.getDynamicObjectCollection("invtypeentry");
        //调出invtype=方案调入invtype
        for (DynamicObject dynamicObject : invtypeentry) {
            DynamicObject invtype = dynamicObject.getDynamicObject("invtype");
            String  smasterid = String.valueOf(invtype.get("masterid"));
            if(masterid.equals(smasterid)){
                getModel().setValue("invtype", newValue, rowIndex);
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New billentry rows get warehouse and owner editable only when an in-org is set, and
        // their lot and location fields start locked until material and warehouse choices
        // re-enable them.
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        DynamicObject org = (DynamicObject)getModel().getValue(getTransInOrgKey());
        if("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                getView().setEnable(org != null, row.getRowIndex(), new String[]{"warehouse", "owner"});
                getView().setEnable(Boolean.FALSE, row.getRowIndex(),
                        new String[]{"lotnumber", "inlotnumber", "inlot", "outlocation", "location"});
            }
        }
    }

    private void relInLotNumberSpace(int row) {
        DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
        String lotnumber = dynamicObject.getString("inlotnumber");
        if(lotnumber!=null) {
            lotnumber = lotnumber.replaceAll("　", " ").trim();
            setValue("inlotnumber", lotnumber, row, false);
        }
    }
}
