/*
 * Drives the other-outbound bill edit form. New data follows the inherited path unless custom
 * parameter isMeasureAdjust is true. In that case a tail-difference helper builds the bill, each
 * entry row then gets its line type and material name, and the book date is set; either way the
 * settlement currency defaults to the org's base currency. The isMeasureAdjust field, or a
 * business type numbered "380", switches header and entry editing into a locked-down mode in which
 * only non-zero quantities stay editable. Property changes cascade price, quantity and amount on a
 * row, copy the customer into customer-typed owner and keeper fields, and reapply quantity
 * must-input rules when the business type changes.
 */
package kd.scmc.im.formplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.MeasureDeviationAdjustHelper;
import kd.scmc.im.business.helper.TailDiffAdjust;
import kd.scmc.im.business.helper.TailDiffAdjustBillHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 其他出库单插件
 *
 */
public class OtherOutBillPlugin extends ImBillEditPlugin {

    /**
     * Key of the custom show parameter that marks a form opened to create a measure-adjustment
     * bill.
     */
    private static final String ISMEASUREAJUST = "isMeasureAdjust";

    /**
     * Set only by dealTailAdjust; once true, setBillEntryEnable and setEnable4IsDraw use the
     * adjustment lock-down whatever the business type is.
     */
    private boolean isMeasureAdjust = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing or false parameter means normal creation; a present value must be a Boolean
        // for the cast to succeed.
        if (customParams.get(ISMEASUREAJUST) != null && (Boolean) customParams.get(ISMEASUREAJUST)) {
            dealTailAdjust(customParams);
        } else {
            super.afterCreateNewData(e);
        }
        // 默认本位币
        initCurrency();

        // 调整生成的其他出库单隐藏选单按钮
        if (isMeasureAdjust) {
            // Bills built by the adjustment path hide the draw button; the flag is already true
            // here because dealTailAdjust ran above.
            this.getView().setVisible(false, new String[] {"tbldraw"});
        }

    }

    /**
     * 处理尾差调整 生成的数据
     * 
     * @param customParams 自定义参数
     */
    private void dealTailAdjust(Map<String, Object> customParams) {
        isMeasureAdjust = true;
        // isNewAdjust picks the helper: TailDiffAdjustBillHelper when true,
        // MeasureDeviationAdjustHelper when absent or false. Both receive the view and the full
        // parameter map.
        boolean isNewAdjust =
            customParams.get("isNewAdjust") != null && (boolean) customParams.get("isNewAdjust");
        // 根据自定义参数，生成其他出库单
        TailDiffAdjust measureDeviationAdjustHelper = isNewAdjust
            ? new TailDiffAdjustBillHelper(this.getView(), customParams)
            : new MeasureDeviationAdjustHelper(this.getView(), customParams);

        // Fills the model through the chosen helper, so the entry row count read next reflects the
        // rows it created.
        measureDeviationAdjustHelper.dealMeasureDeviAdjust();

        // Each helper-created row gets its line type from the header business type and its
        // material name from the material master record.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            // 初始化分录行业务线类型
            initNewEntryLineType(i);
            // 初始化分录物料名称
            initMaterialName(i);
        }
        // Book date is initialised last, from the form entity id and the fully loaded data entity.
        CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers F7 listeners so that beforeF7Select can filter these three fields.
        FormUtils.addF7Listener(this, new String[] {"owner", "outowner", "bizdept",});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String fieldKey = e.getProperty().getName();

        // Owner pickers are filtered by their matching owner-type field and the business
        // department picker by org relation; other fields keep only the inherited filtering.
        switch (fieldKey) {
            case "owner":
                this.setOwnerFilter(e, "ownertype");
                break;
            case "outowner":
                this.setOwnerFilter(e, "outownertype");
                break;
            case "bizdept":
                setBizDeptFilter(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 数量级联金额 触发事件开关
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        // When the shared triggerChangeEventLocal flag holds false, all handling is skipped,
        // including the inherited handling; null or true lets the event through.
        if (null != triggerChangeEventLocal && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);
        // The row index comes from the first change only; header fields such as customer and
        // biztype do not use it.
        int index = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        // Keys are lower-cased with a fixed English locale, so matching does not depend on the
        // server's default locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "customer":
                setDefCoustomer();
                break;
            case "price":
                handlePriceChangeEvent(index);
                break;
            case "amount":
                handleAmountChangeEvent(index);
                break;
            case "qty":
                handleQtyChangeEvent(index);
                break;
            case "qtyunit2nd":
                handleQtyunit2ndChangeEvent(index);
                break;
            // 修改完其他出库单后，库存单位中，数量不为灰色
            case "biztype":
                // 改变业务类型将数量必录性变更
                this.setQtyMustinput();
                // Besides resetting must-input rules, a business type change re-enables qty on
                // every entry row.
                this.SetQtyEnable();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	// Must-input and matching-rule enablement are reapplied every time data is bound, not only
    	// when the business type changes.
    	this.setQtyMustinput();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = (e.getEntryProp()).getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            IFormView view = this.getView();
            // 库存基本数量字段，单据体行锁定
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // Newly added entry rows always start with the base quantity locked.
                view.setEnable(Boolean.FALSE, rowIndex, new String[] {"baseqty"});
            }
        }
    }

    /**
     * 设置数量是否必录
     */
    private void setQtyMustinput() {
        String[] inCheckFields = new String[] {"qty", "baseqty"};
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject biztype = (DynamicObject) model.getValue("biztype");
        // Without a business type, qty and baseqty are required and the matching-rule enablement
        // is left unchanged.
        if (null == biztype) {
            this.setControlMustInput(view, true, inCheckFields);
            return;
        }
        String biztypeNum = biztype.getString("number");
        // For number "380" only materialname is made required; the early return leaves the qty
        // requirements and the matching-rule state as they were.
        if ("380".equals(biztypeNum)) { // 380	计量尾差调整
            // 其他出库单计量调整生成时，物料名称必录
            this.setControlMustInput(view, true, "materialname");
            return;
        } else if ("351".equals(biztypeNum)) {
            // 351 数量、基本数量非必录
            this.setControlMustInput(view, false, inCheckFields);
            this.handleMatchingRuleEnable(false);
        } else {
            this.setControlMustInput(view, true, inCheckFields);
            // 负数单据的匹配规则字段不可编辑
            boolean negativeBill = InverseBillHelper.isNegativeBill(this.getModel());
            if (negativeBill) {
                this.handleMatchingRuleEnable(false);
            } else {
                this.handleMatchingRuleEnable(true);
            }
        }
    }

    /**
     * 处理匹配规则 可编辑事件
     * 
     * @param enable 是否可编辑
     */
    private void handleMatchingRuleEnable(boolean enable) {
        // Applies to the header-level matchingruleout control.
        this.getView().setEnable(enable, new String[] {"matchingruleout"});
    }

    @Override
    protected void setHeadEnable() {
        super.setHeadEnable();
    }

    @Override
    protected void setEntryEnable(IFormView view, int rowIndex, boolean b, String... fieldName) {
        super.setEntryEnable(view, rowIndex, b, fieldName);
        // After the inherited rule, the inventory scheme further restricts the row. Inbound-side
        // fields are enabled only when isinupdate is set and isnotupdate is not, and outbound-side
        // fields likewise with isoutupdate. Example: isinupdate true, isoutupdate false,
        // isnotupdate false leaves owner editable and outowner locked. Without a scheme the
        // inherited result stands.
        DynamicObject bill = this.getBill();
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if (invScheme != null) {
            boolean inUpdate = invScheme.getBoolean("isinupdate");
            boolean outUpdate = invScheme.getBoolean("isoutupdate");
            boolean notUpdate = invScheme.getBoolean("isnotupdate");
            view.setEnable(inUpdate && !notUpdate, rowIndex, new String[] {"invtype", "invstatus", "owner",
                "ownertype", "keeper", "keepertype"});
            view.setEnable(outUpdate && !notUpdate, rowIndex, new String[] {"outinvtype",
                "outinvstatus", "outowner", "outownertype", "outkeeper", "outkeepertype"});
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        List<RowDataEntity> rows = e.getRows();
        if (!rows.isEmpty()) {
            IFormView view = this.getView();
            DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
            // Applies only to bills drawn via BOTP that have a business type. For the single
            // hard-coded business type ID, every entry field except price and amount is locked on
            // each bound row.
            if (this.isDrawByBOTP() && bizType != null) {
                long bizTypeId = (long) bizType.getPkValue();
                // 该业务类型只允许编辑单价和金额
                if (688865858117916672L == bizTypeId) {
                    MainEntityType dt =
                        EntityMetadataCache.getDataEntityType("im_otheroutbill");
                    // The field keys come from the im_otheroutbill metadata's billentry entity,
                    // not from the form's controls.
                    Map<String, IDataEntityProperty> billentryFields =
                        ((EntityType) dt.getAllEntities().get("billentry")).getFields();
                    if (billentryFields.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < rows.size(); i++) {
                        for (String key : billentryFields.keySet()) {
                            if ("amount".equals(key) || "price".equals(key)) {
                                view.setEnable(Boolean.TRUE, rows.get(i).getRowIndex(), new String[] {key});
                            } else {
                                view.setEnable(Boolean.FALSE, rows.get(i).getRowIndex(), new String[] {key});
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        // 判断是否调整
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        // Adjustment mode is on when this form created an adjustment bill or when the loaded
        // bill's business type number is "380".
        boolean isMeasureAdjustBizType = bizType != null && "380".equals(bizType.get("number")); // 380为计量尾差调整
        IFormView view = this.getView();
        if (isMeasureAdjust || isMeasureAdjustBizType) {
            int rowIndex = row.getRowIndex();
            view.setEnable(Boolean.FALSE, rowIndex,
                new String[] {"material", "auxpty", "unit", "baseunit", "auxpty", "lotnumber",
                    "producedate", "expirydate", "location", "warehouse", "invtype", "invstatus",
                    "ownertype", "owner", "keepertype", "keeper", "outinvtype", "outinvstatus",
                    "outownertype", "outowner", "outkeepertype", "outkeeper", "project",
                    "logisticsbill", "linetype", "materialname", "lot", "tracknumber", "configuredcode"});
            // 数量为零的字段不可编辑
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("billentry");
            // Reads the row's own data by index to decide whether each quantity field is editable.
            DynamicObject dynamicObject = entryEntity.get(rowIndex);

            BigDecimal qty = dynamicObject.getBigDecimal("qty");// 库存数量
            BigDecimal baseQty = dynamicObject.getBigDecimal("baseqty");// 库存基本数量
            BigDecimal qty2nd = dynamicObject.getBigDecimal("qtyunit2nd");// 辅助单位数量

            // In adjustment mode each quantity stays editable only when it is non-zero. For
            // example, qty 5, baseqty 5 and qtyunit2nd 0 leave qty and baseqty editable and lock
            // qtyunit2nd.
            view.setEnable(qty.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] {"qty"});
            view.setEnable(baseQty.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] {"baseqty"});
            view.setEnable(qty2nd.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] {"qtyunit2nd"});
        } else {
            super.setBillEntryEnable(row);
            int rowIndex = row.getRowIndex();
            // Outside adjustment mode, baseqty is still locked after the inherited rules, matching
            // afterAddRow.
            view.setEnable(Boolean.FALSE, rowIndex, new String[] {"baseqty"});
        }

    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        IFormView view = this.getView();
        // 判断是否调整
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        boolean isMeasureAdjustBizType = bizType != null && "380".equals(bizType.get("number")); // 380为计量尾差调整
        if (isMeasureAdjust || isMeasureAdjustBizType) {
            // Adjustment mode keeps the people, date and comment header fields editable. It locks
            // org, type, scheme, currency and the row-editing buttons, and hides serial-number
            // entry and bar_copy, whatever isDraw is.
            view.setEnable(Boolean.TRUE,
                new String[] {"dept", "bizdept", "operator", "operatorgroup", "supplier", "biztime", "comment"});
            view.setEnable(Boolean.FALSE, new String[] {"org", "billtype", "biztype", "invscheme",
                "billstatus", "settlecurrency", "addrow", "splitrow", "fillbatch", "generatelot",
                "qinvacc", "snnumber","matchingruleout"});
            view.setVisible(Boolean.FALSE, new String[] {"snnumber", "bar_copy"});// 隐藏序列号录入
        } else {
            super.setEnable4IsDraw(isDraw);
            // Normal mode reapplies the inherited draw-state rules, then forces bizdept editable.
            view.setEnable(Boolean.TRUE, new String[] {"bizdept"});
        }
    }

    private void SetQtyEnable() {
        // Enables qty on every entry row, which overrides earlier locks such as the
        // adjustment-mode lock on a zero quantity.
        int size = this.getModel().getEntryEntity("billentry").size();
        for (int index = 0; index < size; index++) {
            this.getView().setEnable(Boolean.valueOf(true), index, new String[] {"qty"});
        }
    }

    /** 数量级联变更开始......Begin */
    private void handleQtyChangeEvent(int rowIndex) {
        // A quantity change recomputes the row's amount from price and qty, using settlecurrency.
        this.calAmonutByQtyChange(rowIndex, "price", "qty",
            "amount", "settlecurrency");

    }
    
    private void handleQtyunit2ndChangeEvent(int rowIndex) {
        // A second-unit quantity change triggers the same qty-based amount recalculation as qty.
        this.calAmonutByQtyChange(rowIndex, "price", "qty",
        "amount", "settlecurrency");
    }

    private void handleAmountChangeEvent(int rowIndex) {
        // An amount change back-calculates the row's price from amount and qty.
        this.calPriceByAmountChange(rowIndex, "price", "qty",
            "amount", "settlecurrency");
    }

    private void handlePriceChangeEvent(int rowIndex) {
        // A price change recomputes the row's amount from price and qty.
        this.calAmonutByPriceChange(rowIndex, "price", "qty",
            "amount", "settlecurrency");
    }

    /** 数量级联变更结束......End */

    protected void setDefCoustomer() {
        // Rows that came from push or draw keep their owner and keeper values; on every other row,
        // each field whose type is bd_customer receives the header customer.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            if (!this.isPushOrDraw(i)) {
                this.setDefCoustomerByType(i, "ownertype", "owner");
                this.setDefCoustomerByType(i, "outownertype", "outowner");
                this.setDefCoustomerByType(i, "keepertype", "keeper");
                this.setDefCoustomerByType(i, "outkeepertype", "outkeeper");
            }
        }
    }

    /**
     * @param row 当前行
     * @param type 持有者类型
     * @param basef 基础资料 客户
     */
    protected void setDefCoustomerByType(int row, String type, String basef) {
        // For example, with ownertype bd_customer and outownertype something else, only owner is
        // overwritten with the header customer.
        if ("bd_customer".equals(this.getModel().getValue(type, row))) {
            this.getModel().setValue(basef, this.getModel().getValue("customer"), row);
        }
    }

    protected void setBizDeptFilter(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org selected, the department picker is left unfiltered.
        if (org == null) {
            return;
        }
        // Departments related to the org's admin structure, with the second argument true, become
        // the picker's ID filter; a null or empty result leaves the picker unfiltered.
        List<Long> dept = OrgUnitServiceHelper.getAdminOrgRelation(
            Collections.singletonList((long) org.getPkValue()), true);
        if (dept != null && dept.size() > 0) {
            setF7IdFilter(e, dept.toArray());
        }
    }

    protected void initCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A missing org falls back to id 0; the currency is set only when a table map comes back,
        // and then to whatever baseCurrencyID maps to.
        Long orgId = CommonUtils.isNull(org) ? 0L : org.getLong("id");
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (map != null) {
            this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
        }
    }

    /**
     * 初始化新增行业务线类型，表体行的业务类型为单据的业务类型,
     * 
     * @param row 行号
     */
    private void initNewEntryLineType(int row) {
        // Wraps the header business type in a single-element list for the lookup.
        List<Long> bizTypes = new ArrayList<Long>();
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (bizType == null) {
            return;
        }
        Long bizTypeId = (Long) bizType.getPkValue();
        Long lineType = null;
        bizTypes.add(bizTypeId);

        Map<Long, LineTypeParam> lineTypeByBillType =
            BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        // An empty lookup result sets linetype to null for the row.
        if (lineTypeByBillType.size() != 0) {
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
            lineType = lineTypeParam.getDeafaultLineType();
        }
        // Writing between beginInit and endInit avoids firing change events, so updateView is
        // needed to show the value.
        this.getModel().beginInit();
        this.getModel().setValue("linetype", lineType, row);
        this.getModel().endInit();
        this.getView().updateView("linetype", row);
    }

    /**
     * 初始化新增行物料名称
     * 
     * @param row 行号
     */
    private void initMaterialName(int row) {
        // The material field holds an inventory-info record, and the name is read from its
        // masterid record; a row lacking either keeps its materialname.
        DynamicObject materialInvInfo = (DynamicObject) this.getModel().getValue("material", row);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material != null) {
            String materialName = material.getString("name");
            this.getModel().setValue("materialname", materialName, row);
        }
    }
}
