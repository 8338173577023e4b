/*
 * Edit-form plugin for a location transfer bill: it keeps each entry row's keeper, owner,
 * location, price and amount fields consistent with the header organization, the row's warehouse
 * and the free-gift flag. Form events drive the flow: new, copied, loaded and bound data
 * initialise defaults and enablement. Field edits reach propertyChanged, which sends each key to a
 * handler. F7 pickers get filters in beforeF7Select, with warehouse and location lookups narrowed
 * by the selected warehouse. Many handlers write through the model inside beginInit/endInit so
 * their own writes do not fire further change events.
 */
package kd.scmc.im.formplugin.locationtransfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillBeforeF7Select;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.formplugin.transbill.TransBillCommonBeforeF7SelectListener;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class LocationTransferEditPlugin extends ImBillEditPlugin {

    /**
     * Operation key for the available-quantity query, one of the two operations that
     * afterDoOperation passes on to the parent class.
     */
    private static final String SCMCAVBINVQUERY = "scmcavbinvquery";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[] { "tbmain" });

        FormUtils.addF7Listener(this, new String[] { "warehouse", "location", "outlocation", "owner", "keeper","org","biztype", "invstatus",
                "invtype", "unit", "lot", "operatorgroup", "operator", "dept", "owner", "keeper", "mversion"});

        addItemClickListeners(new String[] { "advcontoolbarap" });
        addItemClickListeners(new String[] { "seradvcontoolbarap" });

        // The import, download and serial-number controls are looked up by key and get a click
        // listener only when the form layout actually has them.
        Button btnOk = this.getControl("btn_import");
        if (null != btnOk) {
            btnOk.addClickListener(this);
        }

        Button btnDown = this.getControl("btn_download");
        if (null != btnDown) {
            btnDown.addClickListener(this);
        }

        TextEdit te = this.getControl("serialnumber");
        if (null != te) {
            te.addClickListener(this);
        }
        FlexEdit auxpty = (FlexEdit) this.getView().getControl("auxpty");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The header organization is read once and passed on, so the settlement currency and every
        // existing row start from the same org.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 设置默认结算币
        setSettleCurrency(org);
        // 初始化单据体
        this.initEntry(org);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy starts as a normal bill: both charge-off flags are reset so the new bill does not
        // inherit the source's reversal state.
        super.afterCopyData(e);

        // 是否已冲销
        this.getModel().setValue("ischargeoff", Boolean.FALSE);
        // 是否已冲回
        this.getModel().setValue("ischargeoffed", Boolean.FALSE);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The change details are captured before super.propertyChanged runs, so the row index and
        // the old value refer to the edit that raised this event.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        int index = changeSet.getRowIndex();
        String key = e.getProperty().getName();
        super.propertyChanged(e);

        // A thread-local flag set to FALSE suppresses this plugin's cascading handlers; when the
        // flag is unset (null) processing continues.
        Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null) {
            if (!triggerChangeEventLocal) {
                return;
            }
        }
        // A null new value always goes on to the switch; a non-null value equal to the old one
        // ends handling with no recalculation.
        if (null != newValue) {
            if (newValue.equals(oldValue)) {
                return;
            }
        }

        /** 更改金额影响价格 */
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "price":
            case "qty":
            case "qtyunit2nd":
                setAmount(index);
                break;
            case "amount":
                // The old amount is passed so setPrice can restore it if the user enters a
                // negative amount.
                setPrice(index, oldValue);
                break;
            case "keepertype":
                dealKeeper(index);
                break;
            case "ownertype":
                dealOwner(index);
                break;
            case "isfreegift":
                // 是否赠品
                changeIsPresent(newValue, index);
                break;
            case "warehouse":
                // 仓库改变，是否启用库位根据仓库变化而变化
                setLocationIsEnableByWarehouse((DynamicObject) newValue, index);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();

        // Party and org pickers use the transfer-bill listener, both location pickers use the
        // local location filter, and every other field uses the generic bill F7 filter.
        switch (fieldKey) {
            case "owner":
            case "keeper":
            case "inkeepertype":
            case "warehouse":
            case "org": {
                BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(getView());
                listener.beforeF7Select(e);
                break;
            }
            case "location":
            case "outlocation":
                this.beforeSelectLocation(e);
                break;
            default: {
                ImBillBeforeF7Select selecter = new ImBillBeforeF7Select(getView());
                selecter.beforeF7Select(e);
            }
                break;
        }

        // After the shared listener has run, the warehouse picker is further limited to warehouses
        // with location management switched on, plus the bill-specific warehouse isolation filter.
        if ("warehouse".equals(fieldKey)) {
            ListShowParameter cardF7Param = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = cardF7Param.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("isopenlocation", "=", true));
            String formId = this.getModel().getDataEntityType().getName();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, cardF7Param);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("billentry".equals(e.getEntryProp().getName())) {
            // When the form was opened with a matching-rule parameter, new rows keep whatever the
            // caller put in them and get no defaults here.
            Object matchingrule = this.getView().getFormShowParameter().getCustomParam("matchingrule");
            // 存在匹配规则参数时不处理
            if (null != matchingrule) {
                return;
            }
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // For each added row, the configured code is locked, the default line type is set,
                // and then keeper, owner and location enablement are initialised.
                getView().setEnable(Boolean.FALSE, rowIndex, "configuredcode");
                // 分录处理
                this.initEntryLineType(rowIndex);
                this.initEntryRow(rowIndex);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        // 不允许复制已冲销单据
        if ("bar_copy".equals(key)) {
            // A charged-off bill cannot be copied: the tip is shown and the click is cancelled
            // before any copy runs.
            boolean aBoolean = this.getModel().getDataEntity().getBoolean("ischargeoff");
            if (aBoolean) {
                this.getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。",
                        "ImBillEditPlugin_33", "scmc-im-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /** 初始化分录 */
    protected void initEntry(DynamicObject org) {
        // Applies the per-row initialisation to every existing entry row; for an empty entry
        // nothing happens.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");

        for (int i = 0; i < entryRowCount; i++) {
            this.initEntryRow(i);
        }
    }

    /**
     * Row setup: keeper and owner defaults first, then both location fields are editable only when
     * the row's warehouse manages locations, and locked when there is no warehouse.
     */
    private void initEntryRow(int i) {

        this.dealKeeper(i);
        this.dealOwner(i);
        DynamicObject ware = (DynamicObject) this.getModel().getValue("warehouse", i);
        if (null != ware) {
            boolean isopenlocation = ware.getBoolean("isopenlocation");
            this.getView().setEnable(isopenlocation, i, "location");
            this.getView().setEnable(isopenlocation, i, "outlocation");
        } else {
            this.getView().setEnable(false, i, "outlocation");
            this.getView().setEnable(false, i, "location");
        }
    }

    /**
     * Keeper rule by keeper type: organization sets the keeper to the header org (or null) and
     * locks it; supplier or customer clears it for manual entry; no type clears and locks it. Any
     * other type value leaves the row untouched.
     */
    private void dealKeeper(int i) {
        Object keeperTypeObj = this.getModel().getValue("keepertype", i);

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (keeperTypeObj != null) {
            switch (keeperTypeObj.toString()) {
            case "bos_org":
                model.setValue("keeper", org == null ? null : org.getPkValue(), i);
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "keeper" });
                break;
            case "bd_supplier":
            case "bd_customer":
                model.setValue("keeper", null, i);
                this.getView().setEnable(Boolean.TRUE, i, new String[] { "keeper" });
                break;
            }
        } else {
            model.setValue("keeper", null, i);
            this.getView().setEnable(Boolean.FALSE, i, new String[] { "keeper" });
        }

    }
    
    /**
     * @功能描述：设置结算币默认值<br>
     */
    protected void setSettleCurrency(DynamicObject org) {
        IDataModel model = this.getModel();
        if (org != null) {
            // Uses the base currency from the org's currency and exchange-rate table; when the org
            // is null or the lookup returns null, the settlement currency falls back to id 1.
            Map<String, Long> currencyinfo = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
            if (currencyinfo != null) {
                model.setValue("settlescurrency", currencyinfo.get("baseCurrencyID"));
                return;
            }
        }
        model.setValue("settlescurrency", 1L);
    }

    @Override
    protected void initNewDataEntry(IFormView view, int rowIndex) {
        // New rows start with location, out-location, auxiliary property, second-unit quantity and
        // lot number locked, then get keeper and owner defaults.
        view.setEnable(Boolean.FALSE, rowIndex, new String[] { "location" });
        view.setEnable(Boolean.FALSE, rowIndex, new String[] { "outlocation" });
        view.setEnable(Boolean.FALSE, rowIndex, new String[] { "auxpty" });
        view.setEnable(Boolean.FALSE, rowIndex, new String[] { "qtyunit2nd" });
        view.setEnable(Boolean.FALSE, rowIndex, new String[] { "lotnumber" });

        dealKeeper(rowIndex);
        dealOwner(rowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel bill = this.getModel();

        // 控制单据头字段的Enable
        setShowbindData(view, bill);

    }

    /**
     * 选择库位<br>
     *
     * @param e
     */
    public void beforeSelectLocation(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // The warehouse comes from the entry's current row, while the exclusion filter below reads
        // the row from the event.
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);
        // Order matters: the exclusion filter is added to the filter list first, then
        // commonLocationFilter sets the warehouse filter.
        addSelectLocaltionFilter(e);
        commonLocationFilter(warehouse, e);
    }

    /**
     * 选择库位的数据过滤
     *
     * @param e
     */
    private void addSelectLocaltionFilter(BeforeF7SelectEvent e) {
        // Each location picker excludes the location already chosen in the other field of the same
        // row, so the source and target locations differ; if the other field is empty no exclusion
        // is added.
        int row = e.getRow();
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        DynamicObject localtion = null;
        if ("location".equals(key)) {
            localtion = (DynamicObject) model.getValue("outlocation", row);
        } else if ("outlocation".equals(key)) {
            localtion = (DynamicObject) model.getValue("location", row);
        }
        if (localtion == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qFilter = new QFilter("id", "!=", localtion.getPkValue());
        // Added to the list's filters, which commonLocationFilter's setFilter afterwards keeps.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 添加通用的库位过滤条件<br>
     *
     * @param warehouse
     * @param e
     */
    private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no warehouse on the row, the location picker is cancelled and does not open.
        if (warehouse == null) {
            e.setCancel(true);
        } else {
            QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Collects the primary keys of the location referenced by locationkey in each element; a null
     * or empty collection gives an empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {
        List<Long> ids = new ArrayList<Long>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject(locationkey);
            ids.add(Long.valueOf(location.getPkValue().toString()));
        }
        return ids;
    }

    /**
     * Only an owner type of organization triggers defaulting; other owner types keep the current
     * owner. With no header org the owner is cleared, otherwise it is the org's default owner.
     */
    protected void dealOwner(int rowIndex) {
        String field = "ownertype";
        Object ownerType = this.getModel().getValue(field, rowIndex);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String ownerkey = "owner";
        if (!"bos_org".equals(ownerType)) {
            return;
        }
        // 货主类型为组织时，按组织取默认货主
        if (org == null) {
            this.getModel().setValue(ownerkey, (DynamicObject) null, rowIndex);
            return;
        }
        Long orgId = (Long) org.getPkValue();
        Object ownerID = OwnerHelper.getOwnerDefValue(orgId);
        this.getModel().setValue(ownerkey, ownerID, rowIndex);
    }

    /**
     * @功能描述：核算组织根据 库存组织 匹配<br>
     */
    protected Object getAccountOrgId(DynamicObject org) {
        // An accounting org is its own accounting org; otherwise the company found for the org
        // supplies the id.
        Long orgId = (Long) org.getPkValue();
        Object accountingId = null;
        Boolean isaccounting = org.getBoolean("fisaccounting");
        if (isaccounting) {
            accountingId = orgId;
        } else {
            Map<String, Object> companys = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            accountingId = companys.get("id");
        }

        return accountingId;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Only unaudit and the available-quantity query run the parent's post-operation handling;
        // every other operation ends here with no extra handling.
        switch (operateKey) {
            case "unaudit":// 反审核
            case SCMCAVBINVQUERY:// 可用量查询
                super.afterDoOperation(e);
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    protected void setAmount(int index) {
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", index);
        // A nonzero quantity gives amount = qty × price rounded half-up to the settlement
        // currency's amount precision, e.g. 3 × 1.235 = 3.705 → 3.71 at precision 2; a product
        // above the maximum constant raises a business error instead.
        if (qty != null && BigDecimal.ZERO.compareTo(qty) != 0) {
            BigDecimal price = (BigDecimal) getModel().getValue("price", index);
            int precision = this.getPrecision("settlescurrency", "amtprecision");
            BigDecimal amount_all = qty.multiply(price);
            if(amount_all.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            	throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
            }
            BigDecimal amount = (BigDecimal) amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP);
            this.setValue("amount", amount, index, false);
        } else {
            // A null or zero quantity zeroes both amount and price inside init mode, so these
            // writes do not re-enter propertyChanged.
            getModel().beginInit();
            getModel().setValue("amount", BigDecimal.ZERO, index);
            getModel().setValue("price", BigDecimal.ZERO, index);
            getModel().endInit();
        }
    }

    protected void setPrice(int index, Object oldValue) {
        BigDecimal amount = (BigDecimal) getModel().getValue("amount", index);
        // 如果改为负数，则会按照旧数返回。
        if (amount != null && (amount.compareTo(BigDecimal.ZERO) < 0)) {
            getModel().beginInit();
            getModel().setValue("amount", oldValue, index);
            getModel().endInit();
            return;
        }
        calPriceByAmountChange(index, "price", "qty", "amount", "settlescurrency");
    }

    /**
     * @功能描述：仓库改变，是否启用库位根据仓库变化而变化<br>
     * @param warehouse
     */
    protected void setLocationIsEnableByWarehouse(DynamicObject warehouse, int rowindex) {
        // Both locations are cleared first, since any location chosen before belongs to the
        // previous warehouse.
        getModel().setValue("location", null, rowindex);
        getModel().setValue("outlocation", null, rowindex);
        if (warehouse != null) {
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            this.getView().setEnable(isopenlocation, rowindex, "location");
            this.getView().setEnable(isopenlocation, rowindex, "outlocation");
        } else {
            this.getView().setEnable(false, rowindex, "location");
            this.getView().setEnable(false, rowindex, "outlocation");
        }
    }

    private void initPriceField(boolean isPresent, int rowIndex) {
        IFormView view = this.getView();
        // Free-gift rows have price and amount locked; non-gift rows have them editable.
        boolean isEnable = !isPresent;
        view.setEnable(isEnable, rowIndex, new String[] { "price" });
        view.setEnable(isEnable, rowIndex, new String[] { "amount" });
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        super.setBillEntryEnable(row);
        DynamicObject dynamicObject = row.getDataEntity();
        Boolean isPresent = dynamicObject.getBoolean("isfreegift");
        initPriceField(isPresent, row.getRowIndex());

        int rowIndex = row.getRowIndex();
        // Same keeper-type rule as dealKeeper but only for enablement: the stored keeper value is
        // not changed when rows are re-bound.
        Object keeperTypeObj = this.getModel().getValue("keepertype", rowIndex);
        if (keeperTypeObj != null) {
            switch (keeperTypeObj.toString()) {
            case "bos_org":
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "keeper" });
                break;
            case "bd_supplier":
            case "bd_customer":
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "keeper" });
                break;
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "keeper" });
        }
    }

    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        IFormView view = this.getView();
        int index = row.getRowIndex();
        // 记账后不允许修改是否赠品选项
        if (isDraw) {
            view.setEnable(!isDraw, index, new String[] { "isfreegift" });
        }
    }

    /**
     * @功能描述：更改是否赠品处理<br>
     * @param newValue
     * @param rowIndex
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        boolean isPresent = (Boolean) newValue;
        // 赠品，不允许改单价和金额
        initPriceField(isPresent, rowIndex);
        // Marking a row as a gift zeroes price and amount through normal setValue calls, so their
        // change handlers run; unmarking leaves the current values and just unlocks them.
        if (isPresent) {
            model.setValue("price", Constants.ZERO, rowIndex);
            model.setValue("amount", Constants.ZERO, rowIndex);
        }
    }

    private void setShowbindData(IFormView view, IDataModel bill) {
        // The data entity is fetched with the flag set to true before the header enablement is
        // applied.
        bill.getDataEntity(true);
        setHeadEnable();
    }

    private void initEntryLineType(int rowIndex) {
        List<Long> bizTypes = new ArrayList<Long>();
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        // Without a business type the row's line type is left unchanged.
        if(bizType == null) {
        	return;
        }
        Long bizTypeId = (Long)bizType.getPkValue();
        Long lineType = null;
        bizTypes.add(bizTypeId);
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        // An empty result from the line-type lookup leaves lineType null, so the row's line type
        // is cleared; otherwise the business type's default line type is used.
        if(lineTypeByBillType.size() != 0) {
        	LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
        	lineType = lineTypeParam.getDeafaultLineType();
        }
        // The value is written in init mode so no change event fires, and the view is then
        // refreshed explicitly for that row.
        this.getModel().beginInit();
        this.getModel().setValue("linetype", lineType, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("linetype", rowIndex);
    }

}
