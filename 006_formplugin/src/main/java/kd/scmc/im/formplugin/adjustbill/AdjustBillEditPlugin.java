/*
 * Runs the edit form of an adjustment bill. Its header entry "billentry" holds before-conversion
 * rows, and each header row has a nested "afterentity" sub-entry of after-conversion rows. Form
 * events (property changes, added rows, row clicks, toolbar clicks and F7 lookups) all route into
 * helpers. These helpers copy values from a header row to its after rows, lock after-row fields
 * picked by business type, switch location and keeper fields on or off, and recompute after-row
 * quantity from base quantity for unit adjustment. Much of the logic depends on the current
 * "billentry" row index, so methods set or read that index before they touch "afterentity".
 */
package kd.scmc.im.formplugin.adjustbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.AdjustBizTypeHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 调整单 editbillPlugin
 *
 */
public class AdjustBillEditPlugin extends ImTransformBillEditPlugin {
    /**
     * Header fields that a new non-first header row takes from row 0 in copyFirstEntry.
     */
    private static String[] beforeFields = new String[] {"warehouse","location","invstatus","invtype","owner","ownertype","keeper","keepertype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers these two toolbars so that their item clicks reach itemClick.
        this.addItemClickListeners("advcontoolbarap1");
        this.addItemClickListeners("lot1");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        //转换后增加行操作
        if("newaferentry".equals(opKey)){
            IDataModel model = this.getModel();
            int parentindex = model.getEntryCurrentRowIndex("billentry");
            Object material = model.getValue("material",parentindex);
            // If the current header row has no material, the operation is cancelled, so an after
            // row never exists without a source material.
            if(material == null){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择转换前物料。","AdjustBillEditPlugin_7","scmc-im-formplugin"));
                return;
            }
            // Reads the current header row index and sets it again before the add goes on.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            this.getModel().setEntryCurrentRowIndex("billentry",entryCurrentRowIndex);

            DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
            Object bizTypeId = bizType == null ? null : bizType.getPkValue();
            // 当前业务类型 转换后分录不允许多条（状态调整、序列号更新、单位转换、其它调整、质检调整）
            if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId) || AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)
                    || AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId) || AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)
                    || AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
                // With one after row already present, any further add is cancelled, so these
                // business types keep at most one after row.
                int entryRowCount = this.getModel().getEntryRowCount("afterentity");
                if (entryRowCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务类型，转换后分录不允许有多条。","AdjustBillEditPlugin_0", "scmc-im-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey =evt.getItemKey();
        IDataModel model =this.getView().getModel();
        // Only "scmcgenlotnum" is handled; every other item falls through to the superclass
        // handling above.
        switch (itemKey){
            //获取转换后批号事件
            case "scmcgenlotnum":
                // Lot numbers are generated first, and then the lot main file is handled for the
                // same after rows.
                getLotCode(model);
                saveLotMainFileInfo(itemKey, model);
                break;
            default:
        } 
    }

    /**
     * Generates after-row lot numbers through LotCodeRuleService, which is passed the entry,
     * material and lot field names. It is called only if at least one after row needs a number.
     * The returned map is keyed by a 1-based row sequence, hence the seq - 1 row index, and each
     * value is either a lot number or an "ERROR"-prefixed message.
     */
    private void getLotCode(IDataModel model) {
        Map<String, String> param = new HashMap<String, String>(16);
        param.put("entryfield", "afterentity");
        param.put("material", "material1");
        param.put("lotmap", "lotnumber1");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
        // 如果物料属性启用批号&&单据体中的批号字段为空，才会进行生成
        boolean flag = false;
        if (dataEntity != null) {
            for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext();) {
                DynamicObject row = iterator.next();
                String lotnum = row.getString("lotnumber1");
                // A row counts only when its material enables lots and its lot number is a
                // non-null blank string such as "  ". A null lot number does not trigger
                // generation.
                if (row.getBoolean("material1.enablelot") && lotnum != null && StringUtils.isEmpty(lotnum.trim())) {
                    flag = true;
                    break;
                }
            }
        }
        if (!flag) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<Integer, String> map = (Map<Integer, String>)DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getLotCode", new Object[] {dataEntity, entryEntity, param});
        String lotKey = "lotnumber1";
        StringBuilder sb = new StringBuilder();
        // The values are written in init mode, so after endInit each written row is refreshed
        // explicitly through updateView.
        this.getView().getModel().beginInit();
        List<Integer> index = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            Integer seq = entry.getKey();
            String msg = entry.getValue();
            // For example, entry (3, "ERRORno rule") adds the line "no rule" to the message, while
            // entry (2, "L001") writes "L001" into after row 1.
            if (msg.startsWith("ERROR")) {
                sb.append(msg.substring("ERROR".length())).append('\n');
            } else {
                this.getView().getModel().setValue(lotKey, msg, seq - 1);
                index.add(seq - 1);
            }
        }
        this.getView().getModel().endInit();
        index.forEach(p -> this.getView().updateView(lotKey, p.intValue()));
        // All failures are collected and shown together in one message after the successful rows
        // are written.
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("生成批号异常","AdjustBillEditPlugin_6", "scmc-im-formplugin"), sb.toString(), MessageTypes.Commit);
        }

    }

    /**
     * Hands the bill, the after rows, the lot id path "billentry.afterentity.lot1" and the lot
     * number field to LotMainFileHelper, together with the clicked item key.
     */
    private void saveLotMainFileInfo(String itemKey, IDataModel model) {
        String lotidField = "billentry.afterentity.lot1";
        String lotnumber = "lotnumber1";
        DynamicObject bill = model.getDataEntity();
        DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
        LotMainFileHelper.handleLotMainFileNumber(this.getView(), bill, entryEntity, itemKey, lotidField, lotnumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets keeper editability on every header row, because that state depends on each row's
        // keeper type.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            this.setKeeperEnable(i);
        }

        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        // -1 means there is no current header row, so the after-row locking is skipped.
        if(entryCurrentRowIndex != -1)
            this.subBillEntryUI(entryCurrentRowIndex);
    }

    // 非首行从首行复制仓库、库位、库存状态、货主、保管者等字段，首行设置保管者默认值
    @Override
    protected void initNewBeforeEntry(int rowIndex) {
        // Row 0 gets the keeper default, and later rows copy row 0's warehouse, owner and keeper
        // fields.
        super.initNewBeforeEntry(rowIndex);
        if (rowIndex != 0) {
            copyFirstEntry(rowIndex);
        } else {
            this.setKeeperDefaltValue(rowIndex);
        }
        this.setKeeperEnable(rowIndex);

        // The location field is editable only if the row's warehouse enables locations. A null
        // warehouse disables it.
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse",rowIndex);
        boolean isopenlocation = warehouse == null ? false : warehouse.getBoolean("isopenlocation");
        this.getView().setEnable(isopenlocation,rowIndex,new String[] {"location"});
    }


    /**
     * Copies each beforeFields value from header row 0 into rowIndex, in array order.
     */
    private void copyFirstEntry(int rowIndex) {
        IDataModel model = this.getModel();
        for (String field : beforeFields) {
            this.setValue(field, model.getValue(field,0), rowIndex,false);
        }
    }

    // 转换后分录新增行后，从转换前分录带出数据
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Only additions to "afterentity" are handled. Each new after row is filled from the
        // current header row.
        String name = e.getEntryProp().getName();
        switch (name) {
            case "afterentity":
                RowDataEntity[] rows = e.getRowDataEntities();
                int i = this.getModel().getEntryCurrentRowIndex("billentry");
                for (RowDataEntity row : rows) {
                    this.addAfterRow(i,row);
                }
                break;
            default:

        }
    }

    /**
     * Fills the new after row from header row rowIndex, then applies material settings and field
     * locks to it.
     */
    private void addAfterRow(int rowIndex,RowDataEntity row) {
        int subRow = row.getRowIndex();
        this.copyBeforeRow(rowIndex,subRow);
        this.setSubRowAfterAddRow(rowIndex, subRow);
    }

    private void setSubRowAfterAddRow(int rowIndex, int subRow){
       // Applies material-driven sub-row settings before the view locks and location enablement.
       this.setSubEntryByMaterial(subRow);
       this.setSubRowViewAfterAddRow(rowIndex,subRow);
    }

    private void setSubRowViewAfterAddRow(int rowIndex, int subRow) {
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();
        // The lock list depends on the business type. addSubKey renames the fields to their
        // after-entry keys by appending subSuffix.
        List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
        String[] fields = fieldArray.toArray(new String[0]);
        this.addSubKey(fields);
        this.lockEntryFields(subRow, fields);
        // 转换前仓库启用库位时，转换后库位才能编辑
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse",rowIndex);
        if (warehouse == null) { return; }
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        if (isopenlocation) {
            this.getView().setEnable(Boolean.TRUE, subRow, "location1");
        } else {
            this.getView().setEnable(Boolean.FALSE, subRow, "location1");
        }
    }

    /**
     * Reapplies the business-type locks to an existing after row. If the row has a material, it
     * also reapplies material settings using the material and its "masterid" object.
     */
    private void setSubRowViewByEntryClick(int rowIndex, int subRowIndex){
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();
        List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
        String[] fields = fieldArray.toArray(new String[0]);
        this.addSubKey(fields);
        this.lockEntryFields(subRowIndex, fields);

        DynamicObject material = (DynamicObject) this.getModel().getValue("material1",subRowIndex);
        if(material != null) {
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            this.setSubEntryByMaterial(material, masterMaterial, subRowIndex);
        }
    }

    /**
     * Changes the array in place. The array from toArray(new String[0]) is a new array, so the
     * helper's list keeps its original names.
     */
    private void addSubKey(final String[] lockFields) {
        for (int i = 0; i < lockFields.length; i++) {
            lockFields[i] += subSuffix;
        }
    }

    private void lockEntryFields(final int row, final String[] lockFields) {
        // An empty lock list skips the setEnable call altogether.
        if (lockFields.length > 0) {
            this.getView().setEnable(Boolean.FALSE, row, lockFields);
        }
    }

    /**
     * Walks every field of the "billentry" entity type and copies only those in the business
     * type's copy list from header row resRow to after row disRow, as name plus subSuffix. "id"
     * and "invaccid" are never copied, even if they are listed.
     */
    private void copyBeforeRow(final int resRow, final int disRow) {
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();
        if (!AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
        }
        List<String> needCopyFields = AdjustBizTypeHelper.getNeedCopyFields(bizTypeId);
        AbstractGrid grid = this.getView().getControl("billentry");
        // Selects the source header row in the grid before the values are read.
        grid.selectRows(resRow);
        Map<String, EntityType> type = this.getModel().getDataEntityType().getAllEntities();
        EntityType entityType = type.get("billentry");
        Map<String, IDataEntityProperty> map = entityType.getFields();
        String[] notCopyFields = new String[] {"id", "invaccid"};
        List<String> notCopyArrays = Arrays.asList(notCopyFields);
        for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
            String beforeKey = field.getKey();
            if (!needCopyFields.contains(beforeKey)|| notCopyArrays.contains(beforeKey)) {
                continue;
            }
            Object beforeValue = this.getModel().getValue(beforeKey, resRow);
            this.setValue(beforeKey + subSuffix, beforeValue, disRow, false);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        int rowIndex = evt.getRow();
        // A negative row index means no row was clicked, and it is ignored.
        if(rowIndex >= 0)
            this.subBillEntryUI(rowIndex);
    }

    /**
     * Makes the row current so that "afterentity" refers to that row's after rows, then reapplies
     * locks to each of them. Nothing happens if the sub-entry control is absent.
     */
    private void subBillEntryUI(int row) {
        IDataModel model = this.getModel();
        model.setEntryCurrentRowIndex("billentry",row);
        SubEntryGrid subEntry = (SubEntryGrid) this.getControl("afterentity");

        if(subEntry != null){
            int entryRowCount = this.getModel().getEntryRowCount("afterentity");
            for(int i =0;i<entryRowCount;i++){
                this.setSubRowViewByEntryClick(row,i);
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // A thread-local flag that is explicitly false suppresses all handling here, including the
        // superclass handling. A null or true flag lets processing continue.
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change's row is used for the copy steps below.
        int row = valueSet[0].getRowIndex();

        // A material change clears that header row's after rows before the superclass runs, and
        // this happens even when isChanged is false later.
        if ("material".equals(propName)) {
            this.changeMaterial(row);
        }

        super.propertyChanged(e);

        // If isChanged reports no real change, none of the sync or recompute steps run.
        if(!this.isChanged(e)){
            return;
        }

        switch (propName){
            case "biztype":
                this.changeBizType();
                break;
            case "warehouse1":
                this.changeAfterWarehouse(valueSet);
                break;
        }

        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();

        // Fields in the business type's sync list are mirrored into the after rows. For example, a
        // change to "ownertype" copies ownertype and then owner, so the after rows never keep an
        // owner of the old type.
        List<String> fields = this.getNeedSyncFields();
        if (fields.contains(propName)) {
            this.copyFieldToAfterEntry(propName, row);
            if("ownertype".equals(propName)) {
                this.copyFieldToAfterEntry("owner", row);
            }else if("keepertype".equals(propName)) {
                this.copyFieldToAfterEntry("keeper", row);
            }else if("lot".equals(propName)) {
                this.copyFieldToAfterEntry("lotnumber", row);
                // 刷新转换后分录的锁定状态
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                this.subBillEntryUI(entryCurrentRowIndex);
            }else if("lotnumber".equals(propName)) {
                this.copyFieldToAfterEntry("lot", row);
            } else if ("unit".equals(propName) || "qty".equals(propName) || "qtyunit2nd".equals(propName)) {
                // Unit and quantity changes also recompute the after-row quantities and units
                // through the superclass helpers.
                this.dealQtyFieldToAfterEntry(propName, row);
            }
        }else if (propName.equals("qty") && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
            this.copyFieldToAfterEntry("baseqty", row);
        }
        // 修改转换后基本数量，数量根据比率自动带出（单位转换的）
        if ((("baseqty1".equals(propName) || "qty1".equals(propName) || ("baseqty".equals(propName)) || ("qty".equals(propName))))
                && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
            IDataModel model = this.getModel();
            int size = this.getModel().getEntryRowCount("afterentity");
            for(int i=0;i<size;i++){
                calQtyByAfterBaseQty(i,model);
            }
        }
    }


    /**
     * For each changed after row, clears location1, because the old location belongs to the
     * previous warehouse, and sets location1's editability from the new warehouse.
     */
    private void changeAfterWarehouse(ChangeData[] valueSet) {
        for(int i =0;i <valueSet.length;i++){
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            if (!(newValue == oldValue)){
                int rowindex = valueSet[i].getRowIndex();
                this.getModel().setValue("location1",null,rowindex);
                setAfterLocationEnable(rowindex,(DynamicObject)newValue);
            }
        }
    }

    /**
     * A null warehouse or one without locations disables location1.
     */
    private void setAfterLocationEnable(int rowIndex,DynamicObject warehouse) {
        if(warehouse != null){
            boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
            if (isOpenLocation){
                this.getView().setEnable(Boolean.TRUE,rowIndex,new String[]{"location1"});
            }else{
                this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"location1"});
            }
        }else {
            this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"location1"});
        }
    }


    // 修改转换前数量、单位，转换后数量、单位、辅助单位跟随上
    private void dealQtyFieldToAfterEntry(String propName, int row) {
        IDataModel model = this.getModel();
        // propName becomes the after-entry key, and each after row's current value of that key is
        // passed to the quantity and unit helpers.
        propName = propName+subSuffix;
        int size = this.getModel().getEntryRowCount("afterentity");
        for(int i=0;i<size;i++){
            Object newValue = model.getValue(propName, i);
            this.setAfterBizQtyAndUnit(model,i,propName,newValue);
            this.setAfterAuxBizQtyAndUnit(model,i,propName,newValue);
            // Refreshes each after row once its quantities have been recomputed.
            BillViewHelper.updateViewRow(this.getView(), i,"afterentity");
        }
    }

    /**
     * Makes the row current first, so that deleteEntryData removes that header row's after rows.
     */
    private void changeMaterial(int row) {
        this.getModel().setEntryCurrentRowIndex("billentry",row);
        this.getModel().deleteEntryData("afterentity");
    }

    @Override
    protected void changeQty1OrUnit1(final String propName, final Object newValue,final int rowIndex) {
        IDataModel bill = this.getModel();

        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();
        //单位转换数量跟随基本数量
        if("unit1".equals(propName) && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)){
            this.calQtyByAfterBaseQty(rowIndex,bill);
        }else{
            super.changeQty1OrUnit1(propName, newValue, rowIndex);
        }
    }

    /**
     * Sets qty1 to baseqty1 divided by the conversion rate for material, unit and base unit. The
     * result is rounded to the unit's precision using the rounding from its precisionaccount. For
     * example, baseqty1 12, rate 12 and precision 2 give 1.00.
     */
    private void calQtyByAfterBaseQty(int rowIndex,IDataModel bill) {
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1",rowIndex);
        DynamicObject unit = (DynamicObject) bill.getValue("unit1",rowIndex);
        DynamicObject materialInv = (DynamicObject) bill.getValue("material1",rowIndex);
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInv);
        BigDecimal baseQty = (BigDecimal)bill.getValue("baseqty1",rowIndex);
        BigDecimal unitRate = null;
        if (material != null && baseUnit != null && unit != null) {
            unitRate = this.getUnitRateConv((Long)material.getPkValue(), (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
        }

        // qty1 is set to null when the material, unit, base unit, rate or base quantity is
        // missing, or when the base quantity or the rate is zero. So a zero base quantity clears
        // qty1 instead of writing 0.
        BigDecimal qty = null;
        if (unitRate != null && baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0
                && unitRate.compareTo(BigDecimal.ZERO) != 0) {
            qty = baseQty.divide(unitRate, unit.getInt("precision"),
                    PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
        }
        this.setValue("qty1", qty,rowIndex,false);
    }

    /** 获取分录需要同步的关键字段，与转换后单据体关联 */
    private List<String> getNeedSyncFields() {
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        Object bizTypeId = bizType == null ? null : bizType.getPkValue();
        return AdjustBizTypeHelper.getNeedSyncFields(bizTypeId);
    }

    /**
     * Writes the header row's value straight into its nested after-row objects under propName +
     * "1". The write happens in init mode, and afterwards every after row is refreshed for every
     * touched key.
     */
    private void copyFieldToAfterEntry(String propName, int row) {
        IDataModel model = this.getModel();
        model.beginInit();
        DynamicObject rowDys = model.getEntryRowEntity("billentry",row);
        DynamicObjectCollection entries = rowDys.getDynamicObjectCollection("afterentity");
        String subkey = propName+"1";
        Set<String> updateViewKeyes = new HashSet<>();
        updateViewKeyes.add(subkey);
        // A project change also refreshes the derived projectname1 column.
        if("project".equals(propName)){
            updateViewKeyes.add("projectname1");
        }
        DynamicObject material = rowDys.getDynamicObject("material");
        boolean isOnShelf = false;
        Date produceDate = null;
        Date expireDate = null;
        if (material != null) {
            // When isOnShelf is true, the production and expiry dates are copied together instead
            // of only the single field.
            isOnShelf = material.getBoolean("enableshelflifemgr") && ("producedate".equals(propName)) || "expirydate".equals(propName);
            if (isOnShelf) {
                produceDate = rowDys.getDate("producedate");
                expireDate = rowDys.getDate("expirydate");
                updateViewKeyes.add("producedate1");
                updateViewKeyes.add("expirydate1");
            }
        }


        Object value = rowDys.get(propName);

        for(int i = 0; i < entries.size(); ++i) {
            // Warehouse and location fill only after rows whose warehouse1 is still empty, so an
            // after warehouse the user already chose is not overwritten.
            if (!"warehouse".equals(propName) && !"location".equals(propName)) {
                if (isOnShelf) {
                    DynamicObject entry = entries.get(i);
                    entry.set("producedate1", produceDate);
                    entry.set("expirydate1", expireDate);
                } else {
                    entries.get(i).set(subkey, value);
                }
            } else if (entries.get(i).get("warehouse1") == null) {
                entries.get(i).set(subkey, value);
                this.setAfterLocationEnable(i, (DynamicObject)value);
            }
        }
        model.endInit();
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        for(int i=0;i<entryRowCount;i++){
            for(String updateViewKey :updateViewKeyes){
                this.getView().updateView(updateViewKey, i);
            }
        }
    }
 

    /**
     * Clears all header rows and starts one new row, so no rows built under the previous business
     * type's copy and lock lists remain.
     */
    private void changeBizType() {
        this.getModel().deleteEntryData("billentry");
        this.getModel().createNewEntryRow("billentry");
    }
    
    /**
     * With keeper type "bos_org", the keeper defaults to the bill's org id, or to null when there
     * is no org. Customer, supplier, empty and other types leave the keeper unchanged.
     */
    private void setKeeperDefaltValue(int row) {
        IDataModel model = this.getModel();
        String type = (String)model.getValue("keepertype", row);
        if (StringUtils.isEmpty(type)) {
            return;
        }
        
        switch (type) {
            case "bos_org":
                DynamicObject org = (DynamicObject) model.getValue("org");
                this.setValue("keeper", org == null ? org : org.getPkValue(), row,false);
                break;
            case "bd_customer":
            case "bd_supplier":
                break;
            default:
                
        }
    }
    
    /**
     * An org keeper is locked, while a customer or supplier keeper is editable. Empty and other
     * types leave the current state unchanged.
     */
    private void setKeeperEnable(final int row) {
        IDataModel model = this.getModel();
        String type = (String)model.getValue("keepertype", row);
        if (StringUtils.isEmpty(type)) {
            return;
        }
        
        switch (type) {
            case "bos_org":
                this.getView().setEnable(Boolean.FALSE, row, "keeper");
                break;
            case "bd_customer":
                this.getView().setEnable(Boolean.TRUE, row, "keeper");
                break;
            case "bd_supplier":
                this.getView().setEnable(Boolean.TRUE, row, "keeper");
                break;
            default:
                
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        IDataModel model = this.getModel();
        // Both material fields share the same business-type filter.
        switch (fieldKey) {
            case "material":
            case "material1":
                this.beforeMaterialSelect(e);
                break;
            default :
        }
    }

    /** 物料字段添加过滤条件 */
    private void beforeMaterialSelect(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject biztype = model.getDataEntity().getDynamicObject("biztype");
        if (biztype == null) {
            return;
        }
        Object bizType = biztype.getPkValue();
        // Serial adjustment lists only serial-enabled materials, and lot adjustment lists only
        // lot-enabled ones. With no business type, no filter is applied.
        if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizType)) {
            showParameter.getListFilterParameter().setFilter(new QFilter("enableserial", "=", Boolean.TRUE));
        }
        if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizType)) {
            showParameter.getListFilterParameter().setFilter(new QFilter("enablelot", "=", Boolean.TRUE));
        }
    }


    /**
     * Collects the owners that OwnerHelper returns for the bill's org and then appends the "id"
     * from that org's company lookup. With no org it returns an empty list.
     */
    public ArrayList<Object> getOwnerList() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        ArrayList<Object> array = new ArrayList<>();
        if(org != null){
            Long orgId = (Long) org.getPkValue();
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);

            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if(companyByOrg != null){
                settleOrgId = companyByOrg.get("id");
                array.add(settleOrgId);
            }
        }
        return array;
    }
}
