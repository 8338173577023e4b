/*
 * Backs the purchase receipt bill's edit form by answering form lifecycle events (new, load, copy,
 * bind), field changes, F7 lookups, toolbar clicks and operations, then writing defaults, derived
 * values and enable states back into the bill model and view. Most edits enter through
 * propertyChanged, which routes each changed value by field key to a helper and then passes the
 * event to a lazily created tax calculator so amounts are recomputed. Changes to the supplier, the
 * business org and the owner or keeper type spread across every billentry row. Inspection flags
 * are recalculated through InspectionHelper. Many derived writes are bracketed by the model's
 * beginInit/endInit and followed by explicit updateView calls.
 */
package kd.scmc.im.formplugin.recbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 描述：采购收货单单据表单插件。
 */
public class PurReceBillPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 发票供应商
     */
    private static final String PROP_INVOICESUPPLIER = "invoicesupplierid";
    /**
     * 收票供应商
     */
    private static final String PROP_RECEIVINGSUPPLIER = "receivingsupplierid";
    /**
     * 送货供应商
     */
    private static final String PROP_DELIVERSUPPLIER = "deliversupplierid";
    /**
     * 结算币别
     */
    private static final String PROP_SETTLEMENTCY = "settlementcyid";
    /**
     * 结算方式
     */
    private static final String PROP_SETTLEMENTTYPE = "settlementtypeid";
    /**
     * 付款条件
     */
    private static final String PROP_PAYCOND = "paycond";
    /**
     * 联系人
     */
    private static final String PROP_ENTRY_LINKMAN = "entry_linkman";
    /**
     * 是否默认联系人
     */
    private static final String PROP_ISDEFAULT_LINKMAN = "isdefault_linkman";
    /**
     * 供应商
     */
    private static final String PROP_SUPPLIERID = "supplierid";
    /**
     * 更换供应商
     */
    public static final String BTN_CHANGESUPPLIER = "changesupplier";
    /**
     * 新增供应商
     */
    public static final String BTN_ADDSUPPLIER = "addsupplier";
    /**
     * 新增供应商标签
     */
    public static final String LAB_ADDSUPPLIER = "addlb";
    /**
     * 新增供应商文本
     */
    public static final String TXT_ADDSUPPLIER = "addsupplierlb";
    /**
     * 采购订单分录ID
     */
    public static final String PURBILLENRTYID = "purbillentryid";

    /**
     * 采购订单单据编号
     */
    public static final String PURORDERBILLNUMBER = "purorderbillnumber";

    /**
     * 标准采购收货的单据类型编码
     */
    private static final String PURREC_BILLTYPE_NUMBER = "im_purreceivebill_STD_BT_S";

    /**
     * 委外采购收货的单据类型编码
     */
    private static final String IM_PURRECEIVEBILL_WW_BT_S = "im_purreceivebill_WW_BT_S";

    /* 默认发票业务 */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;


    /**
     * Tax calculator bound to this plugin's view. It stays null until getAlgorithm is first
     * called, and that one instance is then reused for every recalculation this plugin triggers.
     */
    private TaxAlgorithmForForm algo = null;

    /**
     * Creates the calculator on first use and returns the same instance afterwards.
     * propertyChanged and afterCopyData reach the calculator only through this accessor, so they
     * share its state.
     */
    protected TaxAlgorithmForForm getAlgorithm() {
        if (algo == null) {
            algo = new TaxAlgorithmForForm(getView());
        }

        return algo;
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for F7 and click events on the supplier, linkman, operator,
        // department, org, owner/keeper, tax rate and invoice-business controls, plus the
        // add/change-supplier button and label keys. beforeF7Select below switches on many of
        // these keys.
        FormUtils.addF7Listener(this, new String[] {"providersupplier", "receivesupplier", "invoicesupplier",
                "providerlinkman", BTN_ADDSUPPLIER, BTN_CHANGESUPPLIER, LAB_ADDSUPPLIER, TXT_ADDSUPPLIER,
                "bizoperatorgroup", "bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
                "keeper", "outkeeper", "entrysettleorg", "supplier", "taxrateid", "invoicebiztype"});
        // Item clicks on this toolbar reach itemClick, which acts only on the "checkinspection"
        // key.
        addItemClickListeners(new String[] {"advcontoolbarap"});
    }

    /**
     * 新增时的处理
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's defaults are applied first, so currency, exchange rate table, owner and
        // keeper logic below can read the org, supplier and row types it has already filled.
        super.afterCreateNewData(e);
        // 初始化币别和汇率表
        initNewData();
        // Each row that exists when the bill is created gets its owner and keeper from the row's
        // type fields, then the inherited per-row defaults. With zero rows the loop is skipped and
        // only header values are set.
        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            // 初始化货主及保管者
            initOwnerAndKeep(i);
            // 分录行默认值设置
            initNewDataEntry(this.getView(), i);
        }
        //处理“统计维度”显示情况 
        this.handleProductTypeVisible();

        // 只有前端界面才走这里，非WebApi
        @SuppressWarnings("ConstantConditions")
        boolean fromWebApi = ((BillModel)this.getModel()).isFromWebApi();
        // The default invoice business id is written only when the bill is created from the
        // interactive form. Bills created through the WebApi keep whatever invoicebiztype is
        // already in the model.
        if (!fromWebApi){
            getModel().setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A loaded bill may carry any bill type, so producttype visibility is recalculated from
        // that type rather than left as the form opened it.
        super.afterLoadData(e);
        //处理“统计维度”显示情况
        this.handleProductTypeVisible();
    }
    
    /**
     * 控制分录字段状态
     */
    @Override
    protected void setEntryRow(IFormView view, int rowIndex) {
        // Acceptance date, qualified and unqualified quantities and emrelease are locked here, and
        // doAcceptance reopens them. The next line reopens emrelease only when the row is flagged
        // for inspection, so the lock must come first or the inspection flag would be overridden.
        setEntryEnable(view, rowIndex, false, "acceptancedate", "qualifiedqty", "unqualifiedqty", "qualifiedunit2nd",
            "unqualifiedunit2nd", "unqualifiedbaseqty", "qualifiedbaseqty", "emrelease");
        Boolean isInspect = (Boolean) getModel().getValue("isinspect", rowIndex);
        this.getView().setEnable(isInspect, rowIndex, new String[] {"emrelease"});
    }

    /**
     * 复制时的处理
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill keeps the source's header values, so currency, exchange rate and
        // charge-off state are recalculated for the copy below.
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // 处理“统计维度”显示情况
        handleProductTypeVisible();

        // 设置币别和汇率表别
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null != org) {
            // Fills currency and exchange rate table from the org only where they are still empty;
            // values copied from the source are kept.
            this.initCurrencyAndExrateTable((Long) org.getPkValue());
        }

        // The exchange rate date follows the copy's business date, and that same date is used to
        // look up the rate.
        Date bizDate = (Date) getModel().getValue("biztime");

        // 设置汇率日期
        model.setValue("exratedate", bizDate);

        // 根据币别、结算币别、汇率表和汇率日期自动取汇率
        Map<String, Object> exchangeRateMap =
            ExchangeRateHelper.getExRateMap(this.getModel().getValue("currency"), this.getModel().getValue("settlecurrency"), this.getModel().getValue("exratetable"), bizDate);
        // When the helper returns no map, the exchange rate and quotation fields keep their copied
        // values, and the check below receives null as the rate.
        if (null != exchangeRateMap) {
            Object quoteType = exchangeRateMap.get("quoteType");
            Object exchangeRate = exchangeRateMap.get("exchangeRate");
            if (null != quoteType) {
                // A true quote type is stored as "1" and false as "0". When no quote type comes
                // back, the quotation keeps its copied value.
                this.getModel().setValue("quotation", ((Boolean) quoteType).booleanValue() ? "1" : "0");
            }
            this.getModel().setValue("exchangerate", exchangeRate);
        }
        // 检查汇率
        this.checkExchangeRate(true,
            exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"));
        // Recomputes the amounts as though the exchange rate had been edited, because the copied
        // amounts were derived from the source's rate.
        this.getAlgorithm().calByChange("exchangerate");

        // 复制后重置冲销状态
        model.setValue("ischargeoff", Boolean.FALSE);
        model.setValue("ischargeoffed", Boolean.FALSE);

        String appId = this.getView().getFormShowParameter().getAppId();

        // The whole bill entity is passed, together with the form's app id, to the helper that
        // handles an empty invoice business.
        DynamicObject bill = (DynamicObject) model.getDataEntity();

        // 发票业务为空时的处理
        InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
    }
    /**
     * 新增分录行时执行
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only additions to billentry are handled; rows added to other entries only get the
        // parent's behaviour.
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Casts istax to a primitive boolean, so the bill is expected to hold a value there before
        // rows are added.
        boolean isTax = (boolean)getModel().getValue("istax");
        IFormView view = getView();
        DynamicObject supplier = getModel().getValue("supplier")==null?null:(DynamicObject) getModel().getValue("supplier");
        // The supplier's default address and linkman are looked up once per event and then copied
        // into every added row. With no header supplier, the helpers receive null.
        Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
        DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);
        //分录新增行业务
        if("billentry".equals(entryName)){
            for(RowDataEntity rowDataEntity :rowDataEntities){
                // Per-row order: price field enable states first, then the row defaults (org,
                // owner/keeper, entry suppliers), then acceptance locks, and the address and
                // linkman last.
                int rowIndex = rowDataEntity.getRowIndex();
                //初始化价格字段可编辑性
                this.initPriceField(isTax, false, rowIndex);
                this.initNewEntry(rowIndex);
                setEntryRow(view, rowIndex);
                getModel().setValue("provideraddress", providerAddress, rowIndex);
                getModel().setValue("providerlinkman", linkman, rowIndex);
            }
        }
    }



    /**
     * 属性变动执行
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent's handling runs before the local-linkage check, so only this class's linkage
        // is skipped when linkage is turned off.
        super.propertyChanged(e);
        // 关闭了值变更联动时不执行以下逻辑
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        // Only an explicit FALSE in the thread-local stops processing; a null or TRUE value lets
        // the change through.
        if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
            return;
        }
        String propName = e.getProperty().getName();// 变更字段 key
        ChangeData[] valueSet = e.getChangeSet();

        // Each entry of the change set is handled on its own with its own row index. The tax
        // calculator is also called once per entry at the bottom of the loop.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            int rowIndex = valueSet[i].getRowIndex();
            // Order matters: changeSupplier first fills settle currency and the entry suppliers,
            // then owner and keeper read the new header supplier, and finally the inspection flags
            // are rebuilt from the whole bill.
            if ("supplier".equals(propName)) {
                // 供应商
                changeSupplier(newValue);
                // 设置货主及保管者
                setOwnerAndKeeperBySupplier();
                //触发是否需要送检
                markIsInspectByBill();
            } else if ("providersupplier".equals(propName)) {
                DynamicObject providerSupplier = (DynamicObject) newValue;
                // 供货供应商
                changeProviderSupplier(providerSupplier, rowIndex);
            } else if ("istax".equals(propName)) {
                // 是否含税
                changeIsTax(newValue);
            } else if ("ispresent".equals(propName)) {
                // 是否赠品
                changeIsPresent(newValue, rowIndex);
            } else if ("priceandtax".equals(propName) || "price".equals(propName)) {
                // 单价(含税)单价
                setByIspresent(newValue, (Boolean) getModel().getValue("ispresent", rowIndex), rowIndex);
            } else if ("actualprice".equals(propName)) {
                // 实际单价
                changeActualPrice(rowIndex, newValue, oldValue);
            } else if ("actualtaxprice".equals(propName)) {
                // 实际含税单价
                changeActualTaxPrice(oldValue, newValue, rowIndex);
            } else if ("discounttype".equals(propName) || "discountrate".equals(propName)) {
                // 折扣类型 or 折扣率
                changeDiscountType(propName, oldValue, newValue, rowIndex);
            } else if ("discountamount".equals(propName)) {
                // 单位折扣值
                BigDecimal discountAmount = (BigDecimal) newValue;
                changeDiscountAmount(propName, oldValue, discountAmount, rowIndex);
            } else if ("taxrateid".equals(propName)) {// 变更税率时
                // Clearing the tax rate record resets the numeric rate to 0 directly; a selected
                // record copies its rate through changeTaxRateID.
                if (null != newValue) {
                    DynamicObject taxRateID = (DynamicObject) newValue;
                    changeTaxRateID(taxRateID, rowIndex);
                } else {
                    IDataModel model = getModel();
                    model.setValue("taxrate", 0, rowIndex);
                }
            } else if ("exchangerate".equals(propName)) {// 变更汇率时
                changeExChangeRate(propName, oldValue, newValue);
            } else if ("bizoperator".equals(propName)) {// 业务员变更
                // Choosing an operator fills its group and department; clearing it clears only the
                // group here.
                if (null != newValue) {
                    DynamicObject bizOperator = (DynamicObject) newValue;
                    changeBizOperator(bizOperator);
                } else {
                    getModel().setValue("bizoperatorgroup", null);
                }
            } else if ("bizoperatorgroup".equals(propName)) {// 业务员分组变更
                DynamicObject bizGrp = (DynamicObject) newValue;
                changeBizOperatorGroup(bizGrp);
            } else if ("bizorg".equals(propName)) {// 业务组织变更
                DynamicObject bizOrg = (DynamicObject) newValue;
                // changeBizOrg refreshes currency, exchange rate table and department and clears
                // the operator, then change4BizOrg recomputes owners and keepers on every row for
                // the new org.
                changeBizOrg(newValue);
                // 变更货主，保管者
                change4BizOrg(bizOrg);
            } else if ("entryreqorg".equals(propName)) {// 变更需求组织
                // Recomputes all four owner/keeper values of the row, then sets the inspection org
                // derived from the new requesting org.
                setDefaltOwnerAndKeeper(rowIndex);
                getModel().setValue("insporg", InspectionHelper.getInspOrg((DynamicObject)newValue));
            } else if ("entrysettleorg".equals(propName)) {// 变更 收货组织
                setDefaltOwnerAndKeeper(rowIndex);
            } else if ("ownertype".equals(propName) || "keepertype".equals(propName) || "outkeepertype".equals(propName)) {// 货主类型变更
                // A change to any of the three type fields recomputes owner, keeper, out-owner and
                // out-keeper of the row, not only the field whose type changed.
                setDefaltOwnerAndKeeper(rowIndex);
                // 数量变更 或者基本数量变化
            } else if ("qty".equals(propName) || "qtyunit2nd".equals(propName)) {
                // 当修改数量或者数量2nd时，合格数量、合格基本数量、合格数量2nd取对应数量
                setQualifiedQty(rowIndex);
            } else if ("qualifiedqty".equals(propName) || "unqualifiedqty".equals(propName) || "qualifiedbaseqty".equals(propName)
                || "unqualifiedbaseqty".equals(propName) || "qualifiedunit2nd".equals(propName)
                || "unqualifiedunit2nd".equals(propName)) {
                // 合格或不合格数量变化时，重算对应的另一数量
                BigDecimal curQty = (BigDecimal) newValue;
                // One side of the qualified/unqualified pair was edited, so the other side is
                // recalculated as the total minus the edit.
                calculateQualifiedQty(propName, curQty, rowIndex);
            } else if ("biztime".equals(propName)) {
                // 单据日期变更，行上的税率变更
                changeBizTime(getModel());
            } else if ("isinspect".equals(propName)) {
                // 是否送检变更
                changeIsInspect((Boolean) newValue, rowIndex);
            } else if ("insporg".equals(propName)) {
                // 检验组织变更，判断是否送检
                markIsInspectByInspOrg((DynamicObject)newValue, rowIndex);
            } else if ("material".equals(propName)) {
                //物料变化，判断是否送检
                markIsInspectByMaterial((DynamicObject)newValue, rowIndex);
                // 物料变更时，设置缺省的税率
                DefaultTaxRateHelper.changeMaterial(this.getModel(), "supplier", (DynamicObject) newValue, rowIndex);
            }else if ("currency".equals(propName) || "settlecurrency".equals(propName)
                || "exratetable".equals(propName) || "exratedate".equals(propName)) {
                // 币别变化，判断汇率
                checkExchangeRate(false, null);
            }

            // 结算币别变动时的处理
            if ("settlecurrency".equals(propName)) {
                changeSettleCurrency(oldValue, newValue);
            }
            // 都需要触发计算器重新计算
            getAlgorithm().calByChange(e);
        }
    }


    /**
     * 单据日期变更时，清空不在生效期内的分录税率
     * @param model
     */
    private void changeBizTime(IDataModel model){
        // Works over every billentry row. A row keeps its tax rate only if activedate ≤ biztime
        // and biztime ≤ expdate, with a null expdate meaning no end. Example: a rate valid from
        // day 10 with no expiry is kept on day 12 and cleared on day 5.
        int rowCount = model.getEntryRowCount("billentry");
        Date bizTime = (Date)model.getValue("biztime");
        if(rowCount>0){
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
            for(int i=0;i<dynamicObjects.size();i++){
                DynamicObject dynamicObject = dynamicObjects.get(i);
                DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
                // 如果存在税率，则需要判断当前业务日期是否在日期内
                if (taxrate != null){
                    Date activedate =  taxrate.getDate("activedate");
                    Date expdate =  taxrate.getDate("expdate");
                    // A null business date counts as outside every period, so it clears the tax
                    // rate on every row that has one.
                    boolean needClear = bizTime == null || bizTime.before(activedate) || (expdate != null && bizTime.after(expdate));
                    if(needClear){
                        //清空税率
                        this.setValue("taxrateid",null,i,false);
                        //税率值置0
                        this.changeTaxRateID(null,i);
                    }
                }
            }
        }
    }

    /**
     * 数量或数量2nd改变时，合格数量、合格基本数量、合格数量2nd取对应数量
     */
    private void setQualifiedQty(int rowIndex){
        // Copies qty, baseqty and qtyunit2nd into the qualified counterparts inside
        // beginInit/endInit. This keeps the writes from being handled as edits of the qualified
        // fields, which would otherwise run calculateQualifiedQty again.
        IDataModel bill = this.getModel();
        bill.beginInit();
        bill.setValue("qualifiedqty", bill.getValue("qty",rowIndex), rowIndex); //合格数量取数量
        bill.setValue("qualifiedbaseqty", bill.getValue("baseqty",rowIndex), rowIndex); //合格基本数量取基本数量

        bill.setValue("qualifiedunit2nd", bill.getValue("qtyunit2nd",rowIndex), rowIndex); //合格数量2nd取数量2nd
        bill.endInit();
    }
    /**
     * 改变合格数量 或者不合格数量
     * @param propName
     * @param curQty
     */
    private void calculateQualifiedQty(String propName, BigDecimal curQty,int rowIndex){
        // For each of the six fields, the counterpart becomes total minus the edited value. An
        // edit above the total is reset to 0, so the counterpart takes the whole total. Example:
        // qty 10, qualified 7 gives unqualified 3; qualified 12 becomes 0 and unqualified becomes
        // 10.
        IDataModel bill = this.getModel();
        //基本数量
        BigDecimal baseQty = (BigDecimal)bill.getValue("baseqty",rowIndex);
        BigDecimal qty = (BigDecimal)bill.getValue("qty",rowIndex);
        BigDecimal qtyunit2nd = (BigDecimal)bill.getValue("qtyunit2nd",rowIndex);
        // Writes happen in init mode, so each changed cell is refreshed explicitly with updateView
        // after its value is set.
        bill.beginInit();
        if("qualifiedqty".equals(propName)){
            if(curQty.compareTo(qty) > 0){
                curQty = BigDecimal.ZERO;
                bill.setValue(propName, curQty, rowIndex);
                this.getView().updateView(propName,rowIndex);
            }
            bill.setValue("unqualifiedqty", qty.subtract(curQty), rowIndex);
            this.getView().updateView("unqualifiedqty",rowIndex);
        }else if("unqualifiedqty".equals(propName)){
            if(curQty.compareTo(qty) > 0){
                curQty = BigDecimal.ZERO;
                bill.setValue(propName, curQty, rowIndex);
                this.getView().updateView(propName,rowIndex);
            }
            bill.setValue("qualifiedqty", qty.subtract(curQty), rowIndex);
            this.getView().updateView("qualifiedqty",rowIndex);
        }else if("qualifiedbaseqty".equals(propName)){
            if(curQty.compareTo(baseQty) > 0){
                curQty = BigDecimal.ZERO;
                bill.setValue(propName, curQty, rowIndex);
                this.getView().updateView(propName,rowIndex);
            }
            bill.setValue("unqualifiedbaseqty", baseQty.subtract(curQty), rowIndex);
            this.getView().updateView("unqualifiedbaseqty",rowIndex);
        }else if("unqualifiedbaseqty".equals(propName)){
            if(curQty.compareTo(baseQty) > 0){
                curQty = BigDecimal.ZERO;
                bill.setValue(propName, curQty, rowIndex);
                this.getView().updateView(propName,rowIndex);
            }
            bill.setValue("qualifiedbaseqty", baseQty.subtract(curQty), rowIndex);
            this.getView().updateView("qualifiedbaseqty",rowIndex);
        }else if("qualifiedunit2nd".equals(propName)){
            // With a second-unit quantity of 0, both second-unit fields are forced to 0, whatever
            // value was entered.
            if(qtyunit2nd.compareTo(BigDecimal.ZERO)==0){
                bill.setValue("qualifiedunit2nd", BigDecimal.ZERO, rowIndex); 
                bill.setValue("unqualifiedunit2nd", BigDecimal.ZERO, rowIndex);
                this.getView().updateView("qualifiedunit2nd",rowIndex);
                this.getView().updateView("unqualifiedunit2nd",rowIndex);
            }else{
                if(curQty.compareTo(qtyunit2nd) > 0){
                    curQty = BigDecimal.ZERO;
                    bill.setValue(propName, curQty, rowIndex); 
                    this.getView().updateView(propName,rowIndex);
                }
                bill.setValue("unqualifiedunit2nd", qtyunit2nd.subtract(curQty), rowIndex);
                this.getView().updateView("unqualifiedunit2nd",rowIndex);
            }           
        }else if("unqualifiedunit2nd".equals(propName)){
            if(qtyunit2nd.compareTo(BigDecimal.ZERO)==0){
                bill.setValue("qualifiedunit2nd", BigDecimal.ZERO, rowIndex); 
                bill.setValue("unqualifiedunit2nd", BigDecimal.ZERO, rowIndex);
                this.getView().updateView("qualifiedunit2nd",rowIndex);
                this.getView().updateView("unqualifiedunit2nd",rowIndex);
            }else{
                if(curQty.compareTo(qtyunit2nd) > 0){
                    curQty = BigDecimal.ZERO;
                    bill.setValue(propName, curQty, rowIndex); 
                    this.getView().updateView(propName,rowIndex);
                }
                bill.setValue("qualifiedunit2nd", qtyunit2nd.subtract(curQty), rowIndex);
                this.getView().updateView("qualifiedunit2nd",rowIndex);
            }
        }
        bill.endInit();
    }

    /**
     * 确认验收、取消验收前读取选中的物料分录行ID
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only confirm and cancel acceptance are intercepted; any other operation passes through
        // after the parent's checks.
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String btnKey = op.getOperateKey();
        // 确认验收、取消验收
        if ("confirmacceptance".equals(btnKey ) || "cancelacceptance".equals(btnKey )){
            // 获取选中的物料分录
            String entryIds = getSelectEntryID();
            // With no selected rows, a message is shown and the operation is cancelled. The empty
            // id string is still stored as the operation variable.
            if (entryIds.length() == 0){
                this.getView().showMessage(ResManager.loadKDString("请选择分录数据", "PurReceBillPlugin_0", "scmc-im-formplugin", new Object[0]));
                e.setCancel(true);
            }
            // 保存选中的物料分录id到参数
            ((AbstractOperate)e.getSource()).getOption().setVariableValue("entrySelectIds",entryIds);
        }
    }

    /**
     * 获得选中分录的id
     * @return 以$分隔的分录id
     */
    private String getSelectEntryID() {
        // Joins the ids of the selected billentry rows, each followed by '$'. Example: rows with
        // ids 101 and 102 give "101$102$". With no selection it returns an empty string.
        StringBuilder selectEntryIds = new StringBuilder();
        EntryGrid entryGrid = this.getControl("billentry");
        int[] index = entryGrid.getSelectRows();
        for(int i=0;i<index.length;i++) {
            int rowIndex = index[i];
            String id = this.getModel().getEntryRowEntity("billentry", rowIndex).get("id").toString();
            // Ids of one character, such as "0", are left out of the list.
            if (id != null && id.length() > 1) {
                selectEntryIds.append(id).append('$');
            }
        }
        return selectEntryIds.toString();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate key = (FormOperate)e.getSource();
        // Acceptance opens the acceptance fields; confirming or cancelling acceptance runs
        // setEntryRow on every row again, which locks them.
        switch (key.getOperateKey()){
            case "acceptance":  //验收
                doAcceptance();
                break;
            case "cancelacceptance": //取消验收
            case "confirmacceptance": //确认验收
                handleEntryEnable();
                break;
            default:
                break;
        }

    }

    /**
     * 控制分录字段状态
     */
    @Override
    protected void handleEntryEnable() {
        // Applies setEntryRow to every billentry row, so locks and the emrelease state follow each
        // row's current isinspect flag.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            setEntryRow(view, i);
        }
    }

    /**
     * 验收：写入验收日期，开放验收字段；物料启用辅助单位时开放数量2nd字段
     */
    private void doAcceptance(){
        // Stamps one shared timestamp as the acceptance date on every row, opens the five
        // acceptance quantity and date fields, and opens the second-unit fields only for materials
        // whose master has an auxiliary unit.
        DynamicObject entity = (DynamicObject)this.getModel().getDataEntity();
        // 分录收货物料明细
        DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
        int entrySize = billentry.size();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //开始写值
        model.beginInit();
        //按行设置信息
        Date now = new Date();
        List<String> fields = new ArrayList<String>();
        fields.add("acceptancedate");//验收日期
        fields.add("qualifiedqty"); //合格数量
        fields.add("unqualifiedqty");//不合格数量
        fields.add("qualifiedbaseqty"); //合格基本数量
        fields.add("unqualifiedbaseqty"); //不合格基本数量
        List<String> fieldUnit2nds = new ArrayList<String>();
        fieldUnit2nds.add("qualifiedunit2nd"); //合格数量2nd
        fieldUnit2nds.add("unqualifiedunit2nd");//不合格数量2nd
        InvBillErrorCode invBillErrorCode = new InvBillErrorCode();
        // 取出每行的物料
        for (int i=0; i<entrySize; i++ ) {

            model.setValue("acceptancedate",now,i);//验收日期
            view.setEnable(Boolean.TRUE, i, fields.toArray(new String[0]));
            view.updateView("acceptancedate",i);
            DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", i);
            DynamicObject material = materialInvInfo.getDynamicObject("masterid");
            // A row whose material has no master record stops the operation with a business
            // exception carrying the material error code.
            if(material == null){
                ErrorCode errorCode = invBillErrorCode.getERROR_MATERIAL_INV();
                throw  new KDBizException(CommonUtils.getCodeErrorMessage(errorCode));
            }

            DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
            // 如果辅助单位存在，启用分录字段
            Boolean isUseAuxptyUnit = auxptyUnit != null;
            if(isUseAuxptyUnit){
                view.setEnable(Boolean.TRUE, i, fieldUnit2nds.toArray(new String[0]));
            }
        }
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, producttype visibility and the row locks are applied to the bound data.
        super.afterBindData(e);
        //处理“统计维度”显示情况
        this.handleProductTypeVisible();
        // 处理分录字段状态
        this.handleEntryEnable();
        // 设置汇率的可用性
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // The rate field is locked when currency and settle currency have the same primary key; it
        // is not unlocked here when they differ.
        if (null != currency && null != settleCurrency && currency.getPkValue().equals(settleCurrency.getPkValue())) {
            this.getView().setEnable(Boolean.FALSE, "exchangerate");
        }
    }

    /**
     * F7选择前增加过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        final String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        IDataModel bill = this.getModel();
        DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
        // Row-level lookups (linkman, keeper, out-keeper) use the grid's current row index, taken
        // once before the switch.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        switch (fieldKey) {
            case "material":
                // 物料
                FarmProductsHelper.materialSelect(this.getModel(), showParameter);
                handleOutSourceFilter(showParameter, bill);
                break;
            case "supplier":
                // 供应商
                supplierSelect(e);
                break;
            case "bizoperatorgroup":
                // 业务员分组
                bizOperatorGroupSelect(e, bizOrg, showParameter);
                break;
            case "bizoperator":
                // 业务员
                bizOperatorSelect(e, bizOrg, showParameter);
                break;
            case "bizdept":
                // 业务部门
                bizDeptSelect(e, bizOrg, showParameter);
                break;
            case "providersupplier":
            case "invoicesupplier":
            case "receivesupplier":
                // 供货供应商， 发票供应商，收票供应商
                supplierInfoSelect(e, fieldKey);
                break;
            case "providerlinkman":
                // 联系人
                providerLinkmanSelect(e, rowIndex, showParameter);
                break;
            case "owner":
                //货主
                ownerSelect(e);
                break;
            case "keeper":
                //保管者
                keeperSelect(rowIndex, showParameter);
                break;
            case "outkeeper":
                //代管者
                outKeeperSelect(rowIndex, showParameter);
                break;
            case "taxrateid":
                //税率
                taxrateSelect(e, showParameter);
                break;
            case "invoicebiztype":
                //发票业务
                InvoiceBizHelper.invoiceBizSelect(this.getView(), showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Only the outsourced purchase receipt bill type restricts materials, adding
     * masterid.enableoutsource = true to the filters already in the list. Other or missing bill
     * types leave the list unchanged.
     */
    private void handleOutSourceFilter(ListShowParameter showParameter, IDataModel bill) {
        DynamicObject dataEntity = (DynamicObject) bill.getDataEntity();
        DynamicObject billType = dataEntity.getDynamicObject("billtype");
        if (billType != null) {
            String billNumber = billType.getString("number");
            if (IM_PURRECEIVEBILL_WW_BT_S.equals(billNumber)) {
                // 委外采购收货只能选择可委外的物料
                QFilter qFilter = new QFilter("masterid.enableoutsource", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * 供应商
     * @param e
     */
    private void supplierSelect(BeforeF7SelectEvent e) {

        // 企业间VMI过滤
        addVMISelect(e);

        // The VMI restriction is added first, then the inherited business-function filter for the
        // supplier field.
        this.addBizFunctionFilter(e, "supplier");
    }



    /**
     * 业务类型的领域为6时，只能选择启用VMI的供应商
     * @param e
     */
    private void addVMISelect(BeforeF7SelectEvent e) {
        // When the business type's domain is "6", only suppliers with enablevmi = "1" can be
        // chosen. Any other domain, or no business type, adds nothing. ownerSelect also uses this.
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (bizType != null) {
            String domain = bizType.getString("domain");
            if ("6".equals(domain)) {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }


    /**
     * Sets currency and exchange rate table from the org and copies biztime into exratedate.
     * Unlike afterCopyData, no exchange rate is looked up here.
     */
    private void initNewData() {
        IDataModel model = this.getModel();

        // 设置币别和汇率表别
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null != org) {
            this.initCurrencyAndExrateTable((Long) org.getPkValue());
        }

        Date bizDate = (Date) this.getModel().getValue("biztime");
        // 设置汇率日期
        model.setValue("exratedate", bizDate);
    }

    /**
     * 功能描述：根据组织设置币别和汇率表信息
     * @param bizOrg
     */
    private void initCurrencyAndExrateTable(Long bizOrg) {
        // An org id of 0 skips the lookup. Currency and exchange rate table are filled only when
        // empty, from the map keys "baseCurrencyID" and "exchangeRateTableID".
        if (bizOrg != 0) {
            IDataModel model = this.getModel();
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
            if (map != null) {
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                if (currency == null) {
                    model.setValue("currency", map.get("baseCurrencyID"));
                }

                DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
                if (exRateTable == null) {
                    model.setValue("exratetable", map.get("exchangeRateTableID"));
                }
            }
        }
    }

    /**
     * Used only at creation. A supplier-type owner takes the header supplier and an org-type
     * keeper takes the header org; other types leave the row's owner and keeper as they are.
     */
    private void initOwnerAndKeep(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if ("bd_supplier".equals(ownerType)) {
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            model.setValue("owner", null == supplier ? null : supplier.getPkValue(), rowIndex);
        }

        String keepType = (String) model.getValue("keepertype", rowIndex);
        if ("bos_org".equals(keepType)) {
            model.setValue("keeper", null == org ? null : org.getPkValue(), rowIndex);
        }
    }

    /**
     * 描述: 处理界面“统计维度”字段是否显示
     */
    private void handleProductTypeVisible() {
        // producttype is hidden only for the standard purchase receipt bill type and shown for any
        // other. Without a bill type, its visibility is not changed.
        IDataModel model = this.getModel();
        // 判断单据类型，根据类型控制字段是否显示
        DynamicObject billType = model.getDataEntity().getDynamicObject("billtype");
        if (billType != null) {
            String billNumber = billType.getString("number");
            if (PURREC_BILLTYPE_NUMBER.equals(billNumber)) {
                this.getView().setVisible(Boolean.FALSE, "producttype");
            } else {
                this.getView().setVisible(Boolean.TRUE, "producttype");
            }
        }
    }

    /**
     * 描述: 表头业务组织变更时，带出币别、汇率表和业务部门，并清空业务员及业务员分组
     */
    private void changeBizOrg(Object newValue) {
        // Values that are not a DynamicObject, including null, are ignored. Operator and operator
        // group are cleared because they were chosen under the previous org.
        if (newValue instanceof DynamicObject) {
            DynamicObject bizOrg = (DynamicObject) newValue;
            Long bizOrgId = (Long) bizOrg.getPkValue();
            initCurrencyAndExrateTable(bizOrgId);
            changeBizDept(bizOrgId);
            getModel().setValue("bizoperator", null);
            getModel().setValue("bizoperatorgroup", null);
        }
    }

    /**
     * The department comes from the first related administrative org if there is one. Otherwise it
     * is the business org itself, when the org-to-admin view lookup includes that org. Otherwise
     * the department is cleared. Example: no relation, but the lookup returns [bizOrg] gives
     * bizdept = bizOrg.
     */
    private void changeBizDept(Long bizOrg) {
        // 先取组织关联的行政组织
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(bizOrg), true);
        if (deptIds != null && deptIds.size() > 0) {
            getModel().setValue("bizdept", deptIds.get(0));
            return;
        }
        // 业务组织本身属于行政视图时取其本身，否则清空
        deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
            OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), bizOrg, true);
        if (deptIds != null && deptIds.size() > 0) {
            if (deptIds.contains(bizOrg)) {
                getModel().setValue("bizdept", bizOrg);
                return;
            }
        }
        getModel().setValue("bizdept", null);
    }

    /**
     * 描述: 业务员分组F7过滤，只能选择当前业务员所在的分组
     * @param e
     * @param bizOrg
     * @param showParameter
     */
    private void bizOperatorGroupSelect(BeforeF7SelectEvent e, final DynamicObject bizOrg,
        ListShowParameter showParameter) {
        // The group lookup needs a business org. Without one, a "please select <bizorg label>"
        // error appears and the F7 is cancelled.
        if (bizOrg == null) {
            String displayName = getBizOrgDisplayName();
            this.getView().showErrorNotification(IMStringUtils.append(
                ResManager.loadKDString("请选择", "PurReceBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
            e.setCancel(true);
            return;
        }

        DynamicObject bizoperator = (DynamicObject)getModel().getValue("bizoperator");
        if (null == bizoperator){
            // With no operator chosen, the group list is filtered to id = 0.
            QFilter filterGird = new QFilter("id","=",0);
            showParameter.getListFilterParameter().setFilter(filterGird);
        }else {
            bizoperator =  BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
            //根据人员查找其所在的分组
            QFilter qFilter01 = new QFilter("operatorid","=",bizoperator.getDynamicObject("operatorid").getPkValue());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] {qFilter01});
            if(map.size()!= 0){
                ArrayList<DynamicObject> list = new ArrayList<>(map.values());
                //获取到的组集合
                ArrayList<Long> groupList = new ArrayList<>();
                for(int i =0 ; i<list.size(); i++){
                    groupList.add(list.get(i).getLong("operatorgrpid"));
                }
                //过滤得到组别为选择人员存在的组别
                QFilter qFilterGrp = new QFilter("id","in",groupList);
                showParameter.getListFilterParameter().setFilter(qFilterGrp);
            }
        }
    }




    /**
     * 描述: 业务员F7过滤，只能选择业务组织下可用分组中的业务员
     * @param e
     * @param bizOrg
     * @param showParameter
     */
    private void bizOperatorSelect(final BeforeF7SelectEvent e, final DynamicObject bizOrg,
                                   ListShowParameter showParameter) {
        // The operator lookup also needs a business org; the same message and cancel as for the
        // group lookup apply.
        if (bizOrg == null) {
            String displayName = getBizOrgDisplayName();
            this.getView().showErrorNotification(IMStringUtils.append(
                    ResManager.loadKDString("请选择", "PurReceBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
            e.setCancel(true);
            return;
        }
        BasedataEdit control = this.getControl("bizoperatorgroup");
        BasedataProp property = (BasedataProp) control.getProperty();
        // Operator groups are loaded under three conditions: the group field's own core filter,
        // the base-data filter for this org, and enabled status. Only their ids are kept.
        FilterBuilder buildCoreFilter = property.buildCoreFilter(getModel());
        QFilter filterGridFilter = buildCoreFilter.getQFilter();
        long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
        QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id", new QFilter[] {filterGridFilter,operatorGroupIdFilter,enableFilter});
        //当前组织没有可用分组时不能选择人
        if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()){
            // No usable group means the operator list is filtered on operatorgrpid in null.
            // Otherwise operators in those groups that are not invalid are shown, replacing any
            // filters already in the list.
            QFilter qFilterYh = new QFilter("operatorgrpid", "in", null);
            showParameter.getListFilterParameter().setFilter(qFilterYh);
        }else {
            Set<Object> keySet = new HashSet<Object>(currentBizOrgBizOperatorGroup.keySet());
            //当前组织可用的组集合
            List<Object> groupList = new ArrayList<Object>(keySet);
            QFilter qFilter = new QFilter("operatorgrpid","in",groupList);
            QFilter qFilter1 = new QFilter("invalid","=",InvalidEnum.NO.getValue());
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter,qFilter1));
        }
    }

    /**
     * 描述: 业务部门选择时的处理，当前不加过滤
     * @param e
     * @param bizOrg
     * @param showParameter
     */
    private void bizDeptSelect(BeforeF7SelectEvent e, final DynamicObject bizOrg, ListShowParameter showParameter) {
    }

    /**
     * Returns the business org field's display label, used in the "please select" messages.
     */
    private String getBizOrgDisplayName() {
        BasedataEdit bizOrgEdit = (BasedataEdit)this.getControl("bizorg");
        IDataEntityProperty orgProp = (IDataEntityProperty)bizOrgEdit.getProperty();
        LocaleString displayName = orgProp.getDisplayName();
        return displayName.toString();
    }

    /**
     * 业务员分组变更，清空时同时清空业务员
     * @param bizGrp
     *            新值
     */
    private void changeBizOperatorGroup(DynamicObject bizGrp) {
        // Clearing the group also clears the operator; choosing a group leaves the operator
        // unchanged.
        if (bizGrp == null) {
            getModel().setValue("bizoperator", null);
            return;
        }
    }

    /**
     * 选择业务员后自动带出其分组和所在部门
     * @param bizOperator
     */
    private void changeBizOperator(DynamicObject bizOperator) {
        if (bizOperator != null) {
            // The operator is reloaded from cache to read its group and person. Both are written
            // in init mode and then refreshed explicitly.
            bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
            getModel().beginInit();
            getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
            getModel().endInit();
            this.getView().updateView("bizoperatorgroup");

            DynamicObject bizOrg = (DynamicObject)this.getModel().getValue("bizorg");
            // Without a business org, only the group is filled and the department stays as it was.
            if (null == bizOrg) {
                return;
            }
            // 业务组织下的行政部门
            List<Long> deptids =
                OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long)bizOrg.getPkValue(), true);
            // When the org has administrative departments, the first department of the operator's
            // person that is among them is used. If none match, bizdept is left unchanged. Without
            // such departments, the person's first department is used.
            if (deptids != null && deptids.size() > 0) {
                List<Long> userdeptIds = UserServiceHelper
                    .getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    for (Long deptId : userdeptIds) {
                        if (deptids.contains(deptId)) {
                            // 取业务员所在且属于业务组织的部门
                            getModel().beginInit();
                            getModel().setValue("bizdept", deptId);
                            getModel().endInit();
                            this.getView().updateView("bizdept");
                            return;
                        }
                    }

                }
            } else {
                List<Long> userdeptIds = UserServiceHelper
                    .getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    getModel().beginInit();
                    getModel().setValue("bizdept", userdeptIds.get(0));
                    getModel().endInit();
                    this.getView().updateView("bizdept");
                }
            }
        }else {
            getModel().beginInit();
            getModel().setValue("bizoperatorgroup", null);
            getModel().setValue("bizdept",null);
            getModel().endInit();
            this.getView().updateView("bizoperatorgroup");
            this.getView().updateView("bizdept");
        }
    }

    /**
     * 功能描述：根据是否含税、是否赠品和折扣类型设置价格相关字段的可编辑性
     * @param isTax
     *            是否含税
     */
    protected void initPriceField(boolean isTax, boolean inputAmount, int rowIndex) {
        // Sets the per-row edit states. taxrateid is locked for gifts. discounttype is locked for
        // gifts and for rows drawn by BOTP. Discount rate and amount are locked for gifts or
        // discount type NULL. Example: a non-gift row with istax true gets actualtaxprice,
        // amountandtax and taxamount editable and actualprice and amount locked.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean isPresent = (boolean)model.getValue("ispresent", rowIndex);
        // 赠品不可编辑税率
        view.setEnable(!isPresent, rowIndex, new String[] {"taxrateid"});
        view.setEnable(!isPresent && !this.isDrawByBOTP(), rowIndex, new String[] {"discounttype"});

        boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));

        view.setEnable(!isDiscount && !isPresent, rowIndex, new String[] {"discountrate"});
        view.setEnable(!isDiscount && !isPresent, rowIndex, new String[] {"discountamount"});

        boolean isEnable = !isPresent && !isTax;// 不是赠品，并且是不含税
        view.setEnable(isEnable, rowIndex, new String[] {"actualprice"});
        view.setEnable(isEnable, rowIndex, new String[] {"amount"});

        isEnable = !isPresent && isTax; // 不是赠品，并且是含税
        view.setEnable(isEnable, rowIndex, new String[] {"actualtaxprice"});
        view.setEnable(isEnable, rowIndex, new String[] {"amountandtax"});
        view.setEnable(isEnable, rowIndex, new String[] {"taxamount"});

        // 设置单价等字段的可用性
        setPriceEnable(isPresent, isTax, rowIndex);
    }

    /**
     * 描述: 汇率变更时的处理，当前无额外逻辑
     * @param propName
     *            汇率字段名
     * @param oldValue
     *            旧汇率值
     * @param newValue
     *            新汇率值
     */
    private void changeExChangeRate(String propName, Object oldValue, Object newValue) {
    }

    /**
     * 供应商变动
     */
    private void changeSupplier(Object newValue) {
        // With no supplier, payment condition, settlement type and the five supplier-related row
        // fields are cleared. settlecurrency and invoicebiztype keep their values.
        DynamicObject supplier = (DynamicObject)newValue;

        // 供应商带出付款条件、结算方式、结算币别，分录行带出发票/收票/供货供应商
        DynamicObject invoiceSupplier = null;
        DynamicObject receivingSupplier = null;
        DynamicObject settlementCy = null;
        DynamicObject settlementType = null;
        DynamicObject payCond = null;

        IDataModel bill = getModel();
        int size = bill.getEntryEntity("billentry").size();
        if (null == supplier) {
            // 供应商清空时，清空表头及分录上的相关字段
            bill.setValue("paycondition", null);
            bill.setValue("settletype", null);
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                bill.setValue("invoicesupplier", null, rowIndex);
                bill.setValue("receivesupplier", null, rowIndex);
                bill.setValue("providersupplier", null, rowIndex);
                bill.setValue("provideraddress", null, rowIndex);
                bill.setValue("providerlinkman", null, rowIndex);
            }
            return;
        }

        invoiceSupplier = supplier.getDynamicObject(PROP_INVOICESUPPLIER);
        receivingSupplier = supplier.getDynamicObject(PROP_RECEIVINGSUPPLIER);
        settlementCy = supplier.getDynamicObject(PROP_SETTLEMENTCY);
        settlementType = supplier.getDynamicObject(PROP_SETTLEMENTTYPE);
        payCond = supplier.getDynamicObject(PROP_PAYCOND);

        // Header fields are written only if the bill's metadata has them, so forms without these
        // fields still accept a supplier.
        if (MetaDataHelper.isExistField(bill, "paycondition")) {
            bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
        }
        if (MetaDataHelper.isExistField(bill, "settletype")) {
            bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
        }

        //如果"结算币别"字段存在：供应商有结算币别时带出，否则取单据币别
        if (MetaDataHelper.isExistField(bill, "settlecurrency")) {
            // The supplier's settlement currency wins; otherwise the settle currency follows the
            // bill's currency, or becomes null if there is none.
            if (settlementCy != null) {
                bill.setValue("settlecurrency", settlementCy.getPkValue());
            } else {
                DynamicObject currency = (DynamicObject)bill.getValue("currency");
                bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
            }

        }
        // 根据供应商的发票类别带出发票业务
        DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
        String appId = this.getView().getFormShowParameter().getAppId();
        // Without an invoice category or app id, the default invoice business is set. Otherwise
        // the "getInvoiceBizType" service of "CommonHelperService" is called with the category id
        // and app id, and the default is used when it returns null.
        if (invoiceType==null||appId==null){
            bill.setValue("invoicebiztype",DEFAULT_INVOICE_BIZ);
        }else {
            Long invoiceTypeId = invoiceType.getLong("id");
            DynamicObject invoiceBizType = null;
            invoiceBizType = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getInvoiceBizType", new Object[]{invoiceTypeId, appId});
            if (invoiceBizType != null) {
                bill.setValue("invoicebiztype", invoiceBizType);
            } else {
                // 取不到时使用默认发票业务
                bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
            }
        }
        Object bizFunction = supplier.get("bizfunction");
        // The business function is read as a string and matched by substring. Example: "1,2" with
        // no configured invoice or receiving supplier gives invoicesupplier = providersupplier =
        // supplier and receivesupplier = null.
        String bizFunctionStr = bizFunction == null ? "" : bizFunction.toString();

        Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
        DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);

        // 分录行带出发票/收票/供货供应商、地址和联系人
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            // A configured invoice or receiving supplier takes precedence. Only when it is missing
            // does the bill's supplier itself fill the slot, and only if its business function
            // contains the matching digit.
            bill.setValue("invoicesupplier",
                invoiceSupplier == null
                    ? bizFunctionStr.contains("2") ? supplier.getPkValue() : null
                    : invoiceSupplier.getPkValue(),
                rowIndex);
            bill.setValue("receivesupplier",
                receivingSupplier == null
                    ? bizFunctionStr.contains("3") ? supplier.getPkValue() : null
                    : receivingSupplier.getPkValue(),
                rowIndex);
            bill.setValue("providersupplier", bizFunctionStr.contains("1") ? supplier.getPkValue() : null, rowIndex);
            bill.setValue("provideraddress", providerAddress, rowIndex);
            bill.setValue("providerlinkman", linkman, rowIndex);
        }
    }


    /**
     * 供货供应商
     * @param providerSupplier
     * @param rowIndex
     */
    private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
    }

    /**
     * 是否含税
     * @param newValue
     */
    private void changeIsTax(Object newValue) {
        // Values that are not Boolean are ignored. The discount rate scale is read once and every
        // row is re-enabled and has its discount rate checked against the new tax mode.
        if (newValue instanceof Boolean) {
            boolean isTax = (boolean)newValue;
            IDataModel model = getModel();
            int entryRowCount = getModel().getEntryRowCount("billentry");
            int discountRateScale = getDiscountRateScale();
            for (int i = 0; i < entryRowCount; i++) {
                this.initPriceField(isTax, false, i);
                checkAndSetDiscountRate(isTax, model, discountRateScale, i);

            }
        }
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity entry) {
        // Runs for each row as the bill's rows are processed. Edit states come from the saved
        // istax on the bill, and a NULL discount type locks discount rate and amount.
        super.setBillEntryEnable(entry);
        DynamicObject bill = getBill();
        IDataModel model = getModel();
        IFormView view = getView();
        int index = entry.getRowIndex();
        boolean isTax = bill.getBoolean("istax");
        this.initPriceField(isTax, false, index);
        String discountType = (String)model.getValue("discounttype", index);
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            view.setEnable(Boolean.FALSE, index, new String[] {"discountrate"});
            view.setEnable(Boolean.FALSE, index, new String[] {"discountamount"});
        }
    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        // When isDraw is true, bill type, business org, settle currency, exchange rate table,
        // transaction path and supplier are locked; when it is false, they are unlocked.
        super.setEnable4IsDraw(isDraw);
        IFormView view = getView();
        view.setEnable(!isDraw,
            new String[] {"billtype", "bizorg", "settlecurrency", "exratetable", "transactepath", "supplier"});
    }

    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        IFormView view = getView();
        int index = row.getRowIndex();
        // Row fields are only locked here when isDraw is true; a false value leaves them as the
        // parent set them.
        if (isDraw) {
            view.setEnable(Boolean.FALSE, index,
                new String[] {"ispresent", "entrysettleorg", "ownertype", "taxrate", "discounttype", "discountrate",
                    "discountamount", "producttype", "providersupplier"});
        }
    }

    /**
     * 是否赠品
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        // The new gift flag is already in the model, so initPriceField reads it there. The
        // inherited presentChange then gets the row's current price.
        IDataModel model = getModel();
        boolean isPresent = (boolean)newValue;//判断赠品是否为是
        boolean isTax = (boolean)model.getValue("istax");
        this.initPriceField(isTax, false, rowIndex);//字段可编辑
        Object price = getModel().getValue("price",rowIndex);
        presentChange(price, isPresent,rowIndex);
    }

    /**
     * 实际单价
     */
    protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
        // An actual price above the unit price is put back to the old value with a tip. Example:
        // price 100, actual 105 is reverted; actual 90 is kept, and the discount type is
        // defaulted.
        IDataModel model = getModel();
        BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);//获取当前单价
        BigDecimal actualPrice = (BigDecimal)newValue;
        if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
            model.setValue("actualprice", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("实际单价不能大于单价。", "PurReceBillPlugin_3", "scmc-im-formplugin", new Object[0]));
            return;
        }
        // 设置默认的折扣类型值
        setDefaultDiscountType(rowIndex);
    }

    /**
     * An empty or NULL discount type becomes unit discount. It is written in init mode so
     * changeDiscountType is not run for it; the cell is then refreshed and both discount fields
     * are unlocked.
     */
    private void setDefaultDiscountType(int i) {
        IDataModel model = getModel();
        IFormView view = getView();
        String discountType = (String)model.getValue("discounttype", i);
        // 折扣类型为空或为无时，默认为单位折扣额
        if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            model.beginInit();
            model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
            model.endInit();
            BillViewHelper.updateViewField(this.getView(), i, "discounttype");
            view.setEnable(true, i, new String[] {"discountrate"});
            view.setEnable(true, i, new String[] {"discountamount"});
        }
    }

    /**
     * 实际含税单价
     */
    protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
        // Same rule as changeActualPrice, but compared with the price including tax.
        IDataModel model = getModel();
        BigDecimal price = (BigDecimal)model.getValue("priceandtax", rowIndex);
        BigDecimal actualPrice = (BigDecimal)newValue;
        if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
            model.setValue("actualtaxprice", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能大于含税单价。", "PurReceBillPlugin_4", "scmc-im-formplugin", new Object[0]));
            return;
        }
        setDefaultDiscountType(rowIndex);

    }

    /**
     * 描述：折扣类型
     * @param fieldName
     *            字段名称
     * @param oldValue
     *            旧值
     * @param newValue
     *            新值
     * @param rowIndex
     *            位置
     */
    private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        // Handles edits of both discount type and discount rate; a null rate is treated as 0. Any
        // rejected edit restores the old value of whichever field triggered the call.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int discountRateScale = 4;
        String discountType = (String)model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", rowIndex);
        if (discountRate == null) {
            discountRate = BigDecimal.ZERO;
        }
        /* 折扣类型为折扣率 */
        if(discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // Rate mode rounds half-up to 4 decimals and writes the rounded value back before the
            // 100% check. Example: 12.34567 becomes 12.3457, and 120 is rejected.
            discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
            model.setValue("discountrate", discountRate, rowIndex);
            if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
                model.setValue(fieldName, oldValue, rowIndex);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。", "PurReceBillPlugin_5", "scmc-im-formplugin", new Object[0]));
                return;
            }
            view.setEnable(true, rowIndex, new String[] {"discountrate"});
            view.setEnable(true, rowIndex, new String[] {"discountamount"});
        } else if(discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            DynamicObject settleCurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
            if(settleCurrency != null) {
                // Unit-discount mode rounds to the settle currency's price precision, or to 4
                // decimals without one. It compares as double with priceandtax when istax is true,
                // otherwise with price. Example: priceandtax 50, discount 60 is rejected.
                discountRateScale = this.getPrecision("settlecurrency", "priceprecision");
            }
            discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
            /* 折扣类型为单位折扣额 */
            boolean isTax = (boolean)model.getValue("istax");
            double amount = discountRate.doubleValue();
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
                if (amount > priceAndTax.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurReceBillPlugin_6",
                            "scmc-im-formplugin", new Object[0]));
                    return;
                }
            } else {
                BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
                if (amount > price.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "PurReceBillPlugin_7", "scmc-im-formplugin", new Object[0]));
                    return;
                }
            }
            // The rounded unit discount is written only after it has passed the price comparison.
            model.setValue("discountrate", discountRate, rowIndex);

            view.setEnable(true, rowIndex, new String[] {"discountrate"});
            view.setEnable(true, rowIndex, new String[] {"discountamount"});
        } else if(null != discountRate && DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            // Discount type NULL clears and locks both discount fields.
            model.setValue("discountrate", null, rowIndex);
            view.setEnable(false, rowIndex, new String[] {"discountrate"});
            model.setValue("discountamount", null, rowIndex);
            view.setEnable(false, rowIndex, new String[] {"discountamount"});
        } else {
            view.setEnable(true, rowIndex, new String[] {"discountrate"});
            view.setEnable(true, rowIndex, new String[] {"discountamount"});
        }
    }

    /**
     * 描述：折扣额不能为负，也不能大于价税合计，否则恢复旧值
     *
     * @param fieldName
     *            字段名
     * @param oldValue
     *            旧值
     * @param discountAmount
     *            新的折扣额
     * @param rowIndex
     *            所在的位置
     */
    private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
        // Computes the row's total including tax: qty × priceandtax when istax is true, otherwise
        // qty × price × (1 + taxrate/100). The discount must lie between 0 and that total.
        // Example: qty 2, price 50, rate 13 gives 113, so 120 is reverted with a tip.
        IDataModel model = getModel();

        boolean isTax = (boolean)model.getValue("istax");
        BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
        BigDecimal priceAndPrice = (BigDecimal)model.getValue("priceandtax", rowIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty", rowIndex);
        BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex);
        BigDecimal amoutAndTax = BigDecimal.ZERO;
        if (isTax) {
            amoutAndTax = qty.multiply(priceAndPrice);
        } else {
            amoutAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)));
        }

        if (discountAmount.compareTo(amoutAndTax) <= 0 && discountAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }
        model.setValue("discountamount", oldValue, rowIndex);
        this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));

    }

    /**
     * Copies the "taxrate" value of the selected tax rate record into the row; a null record sets
     * 0.
     */
    private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        if (null == taxRateID) {
            getModel().setValue("taxrate", 0, rowIndex);
            return;
        }
        IDataModel model = getModel();
        model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);// 基础资料上的税率
    }

    /**
     * 表头业务组织变更后更新分录上的数据
     */
    private void change4BizOrg(DynamicObject bizOrg) {
        // A null business org leaves every row's owner and keeper unchanged.
        int entryRowCount = getModel().getEntryRowCount("billentry");
        if (null != bizOrg) {
            for (int i = 0; i < entryRowCount; i++) {
                setDefaltOwnerAndKeeper(i);
            }
        }
    }

    /**
     * Owner, keeper, out-owner and out-keeper are recomputed in that order, each from its own type
     * field on the row.
     */
    private void setDefaltOwnerAndKeeper(int rowIndex) {
        setOwner(rowIndex);
        setKeeper(rowIndex);
        setOutOwner(rowIndex);
        setOutKeeper(rowIndex);
    }

    /**
     * 供应商变更，更新货主和保管者
     */
    private void setOwnerAndKeeperBySupplier() {
        // Applies the owner and keeper defaults to every row, because supplier-type owners and
        // keepers follow the header supplier.
        int size = getModel().getEntryEntity("billentry").size();
        for (int x = 0; x < size; x++) {
            setDefaltOwnerAndKeeper(x);
        }
    }

    /**
     * Returns the id written to the row's owner. An empty type or an unknown type clears it. Org
     * type takes the inventory scheme's default owner for the row. Customer type keeps the current
     * owner. Supplier type takes the header supplier. The last two also unlock the field.
     */
    private Long setOwner(int rowIndex) {
        Long owner = null;
        IDataModel bill = getModel();
        DynamicObject supplier = (DynamicObject)bill.getValue("supplier");
        String outOwnerType = (String)getModel().getValue("ownertype", rowIndex);
        if (StringUtils.isEmpty(outOwnerType)) {
            bill.setValue("owner", owner, rowIndex);
            return owner;
        }
        switch (outOwnerType) {
            case "bos_org":// 组织
                // 取默认方案的货主
                InvSchemeService service = this.getInvSchemeService();
                Object defalutOwner = service.getDefalutOwner("bos_org", rowIndex);
                owner = defalutOwner == null ? null : Long.valueOf(defalutOwner.toString());
                break;

            case "bd_customer":// 客户 
                DynamicObject ownerDyn = (DynamicObject)bill.getValue("owner", rowIndex);
                if (null != ownerDyn) {
                    owner = (Long)ownerDyn.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"owner"});
                break;
            case "bd_supplier":// 供应商
                if (supplier != null) {
                    owner = (Long)supplier.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"owner"});
                break;
            default:
                break;
        }
        bill.setValue("owner", owner, rowIndex);
        return owner;
    }

    /**
     * Same rules as setOwner for the out-owner, using the scheme's default out-owner for org type.
     * The supplier branch leaves the field's enable state unchanged.
     */
    private void setOutOwner(int rowIndex) {
        Object outOwner = null;
        IDataModel bill = getModel();
        DynamicObject supplier = (DynamicObject)bill.getValue("supplier");
        String outOwnerType = (String)getModel().getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(outOwnerType)) {
            bill.setValue("outowner", outOwner, rowIndex);
            return;
        }
        switch (outOwnerType) {
            case "bos_org":// 组织
                // 取默认方案的货主
                InvSchemeService service = this.getInvSchemeService();
                Object defalutOwner = service.getDefalutOutOwner("bos_org", rowIndex);
                outOwner = defalutOwner == null ? null : Long.valueOf(defalutOwner.toString());
                break;

            case "bd_customer":// 客户
                DynamicObject outOwnerDyn = (DynamicObject)bill.getValue("outowner", rowIndex);
                if (null != outOwnerDyn) {
                    outOwner = outOwnerDyn.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outowner"});
                break;
            case "bd_supplier":// 供应商
                if (supplier != null) {
                    outOwner = supplier.getPkValue();
                }
                break;
            default:
                break;
        }
        bill.setValue("outowner", outOwner, rowIndex);
    }

    /**
     * 描述: 设置保管者，并锁定或解锁字段；
     * @param rowIndex
     *            分录行索引
     * @return 保管者id
     */
    private Long setKeeper(int rowIndex) {
        // An org keeper is the header org and is locked. A customer keeper keeps its current value
        // and is unlocked. A supplier keeper is the header supplier and is unlocked. An empty or
        // unknown type clears the keeper.
        Long keeperId = null;
        IDataModel bill = getModel();
        DynamicObject org = (DynamicObject)bill.getValue("org");
        DynamicObject supplier = (DynamicObject)bill.getValue("supplier");
        String keeperType = (String)getModel().getValue("keepertype", rowIndex);

        if (StringUtils.isEmpty(keeperType)) {
            bill.setValue("keeper", keeperId, rowIndex);
            return keeperId;
        }

        switch (keeperType) {
            case "bos_org":// 组织
                if (null != org) {
                    keeperId = (Long)org.getPkValue();
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"keeper"});
                break;
            case "bd_customer":// 客户
                DynamicObject keeper = (DynamicObject)bill.getValue("keeper", rowIndex);
                if (null != keeper) {
                    keeperId = (Long)keeper.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"keeper"});
                break;
            case "bd_supplier":// 供应商
                if (supplier != null) {
                    keeperId = (Long)supplier.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"keeper"});
                break;
            default:
                break;
        }
        bill.setValue("keeper", keeperId, rowIndex);
        return keeperId;
    }

    /**
     * Same rules as setKeeper, applied to the out-keeper and its type field.
     */
    private Long setOutKeeper(int rowIndex) {
        Long outKeeperId = null;
        IDataModel bill = getModel();
        DynamicObject supplier = (DynamicObject)bill.getValue("supplier");
        String keeperType = (String)getModel().getValue("outkeepertype", rowIndex);

        if (StringUtils.isEmpty(keeperType)) {
            bill.setValue("outkeeper", outKeeperId, rowIndex);
            return outKeeperId;
        }

        switch (keeperType) {
            case "bos_org":// 组织
                DynamicObject org = (DynamicObject)bill.getValue("org");
                if (null != org) {
                    outKeeperId = (Long)org.getPkValue();
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"outkeeper"});
                break;
            case "bd_customer":// 客户
                DynamicObject outKeeper = (DynamicObject)bill.getValue("outkeeper", rowIndex);
                if (null != outKeeper) {
                    outKeeperId = (Long)outKeeper.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outkeeper"});
                break;
            case "bd_supplier":// 供应商
                if (supplier != null) {
                    outKeeperId = (Long)supplier.getPkValue();
                }
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outkeeper"});
                break;
            default:
                break;
        }
        bill.setValue("outkeeper", outKeeperId, rowIndex);

        return outKeeperId;
    }

    /**
     * 新增分录行的默认值
     * @param rowIndex
     *            新添加的分录行索引
     */
    private void initNewEntry(int rowIndex) {
        // The business org is written to the row only when the header has one, and owner and
        // keeper defaults follow it in that case. Supplier defaults are set in every case.
        IDataModel bill = getModel();
        // 新增分录行时，默认带出业务组织、保管者、货主
        DynamicObject bizorg = (DynamicObject)bill.getValue("bizorg");
        if (null != bizorg) {
            bill.setValue("bizorg", bizorg, rowIndex);
            setDefaltOwnerAndKeeper(rowIndex);
        }
        // 供货/收票/发票供应商
        setDefaultSupplierInfo(rowIndex);

        // A newly added row starts with no purchase order number and a purchase order entry id of
        // 0.
        bill.setValue(PURORDERBILLNUMBER, null, rowIndex);
        bill.setValue(PURBILLENRTYID, 0, rowIndex);
    }

    /**
     * 描述：根据表头供应商设置分录的供货供应商、收票供应商、发票供应商
     * @param rowIndex
     *            新添加的分录行索引
     */
    private void setDefaultSupplierInfo(int rowIndex) {
        // Uses the same precedence as changeSupplier, but fills only the three supplier fields and
        // not the address or linkman. With no header supplier, all three are cleared.
        IDataModel bill = getModel();
        DynamicObject supplier = (DynamicObject)getModel().getValue("supplier");

        DynamicObject invoiceSupplier = null;
        DynamicObject receivingSupplier = null;
        DynamicObject defaultSupplier = null;
        if (supplier != null) {
            String bizFunction = supplier.get("bizfunction") == null ? "" : supplier.get("bizfunction").toString();
            DynamicObject invoiceSupplierDyn = supplier.getDynamicObject(PROP_INVOICESUPPLIER);
            // 未设置发票供应商时，业务职能含2则取供应商本身
            invoiceSupplier = invoiceSupplierDyn == null ? (bizFunction.contains("2") ? supplier : null) : invoiceSupplierDyn;
            // 未设置收票供应商时，业务职能含3则取供应商本身
            DynamicObject receivingSupplierDyn = supplier.getDynamicObject(PROP_RECEIVINGSUPPLIER);
            receivingSupplier = receivingSupplierDyn == null ? (bizFunction.contains("3") ? supplier : null) : receivingSupplierDyn;
            // 业务职能含1时，供货供应商取供应商本身
            defaultSupplier = bizFunction.contains("1") ? supplier : null;
        }
        bill.setValue("providersupplier", defaultSupplier == null ? null : defaultSupplier.getPkValue(), rowIndex);
        bill.setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(), rowIndex);
        bill.setValue("receivesupplier", receivingSupplier == null ? null : receivingSupplier.getPkValue(), rowIndex);
    }

    /**
     * 供应商信息--供货供应商、发票供应商、收票供应商 F7选择的过滤条件
     * @param e
     */
    private void supplierInfoSelect(BeforeF7SelectEvent e, String propName) {
        // Supplier-role lookups need a header supplier first. Without one, a tip is shown and the
        // F7 is cancelled; otherwise the inherited business-function filter for that field is
        // added.
        DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");

        if (null == supplier) {
            this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_NEWSUPPLIER()));
            e.setCancel(true);
            return;
        }
        // 供应商
        this.addBizFunctionFilter(e, propName);

    }

    private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
        DynamicObject providerSupplier = (DynamicObject)getModel().getValue("supplier", rowIndex);
        if (null == providerSupplier) {
            this.getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
            e.setCancel(true);

        } else {
            // Linkmen are limited to records whose supplierid matches the supplier read here and
            // that are not invalid. This replaces any filters already in the list.
            showParameter.getListFilterParameter().setQFilters(Collections
                .singletonList(new QFilter(PROP_SUPPLIERID, "=", providerSupplier.getPkValue()).and("invalid", "=", false)));

        }
    }

    /** F7过滤： 货主 **/
    private void ownerSelect(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        String type = (String)getModel().getValue("ownertype", rowIndex);
        // An empty owner type returns before the list filter is touched. The supplier type adds
        // the VMI restriction.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        QFilter f = null;
        switch (type) {
            case "bos_org":// 组织
                break;
            case "bd_customer":// 客户
                break;
            case "bd_supplier":// 供应商：业务类型领域为6时增加企业间VMI的过滤
                addVMISelect(e);
                break;
            default:
                break;

        }
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * 保管者F7过滤
     */
    protected void keeperSelect(int rowIndex, ListShowParameter showParameter) {
        QFilter f = null;
        showParameter.getListFilterParameter().setFilter(f);
    }
    /**
     * 代管者F7过滤
     */
    protected void outKeeperSelect(int rowIndex, ListShowParameter showParameter) {
        QFilter f = null;
        showParameter.getListFilterParameter().setFilter(f);
    }

    //税率
    protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        // Without a business date, a tip is shown and the F7 is cancelled. Otherwise only rates
        // whose period covers the date are listed, matching the rule changeBizTime uses to clear
        // rates.
        IDataModel dataModel = this.getModel();
        Object bizTime = dataModel.getValue("biztime");
        if (bizTime ==null){
            getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
            e.setCancel(true);
            return;
        }
        //业务日期在税率的生效期内
        QFilter f = new QFilter("activedate", "<=", bizTime);
        QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
        // The expiry condition is expdate ≥ biztime or expdate is null, and it is then joined to
        // the activedate condition with and.
        fExpdate.or(new QFilter("expdate","is null",null));
        f.and(fExpdate);
        showParameter.getListFilterParameter().setFilter(f);
    }


    /**
     * 工具栏按钮点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "checkinspection":
                itemClickCheckInspection(evt);
                break;
            default:
                break;
        }
    }


    /**
     * 打开选中分录的检验明细
     *
     * @param evt
     */
    private void itemClickCheckInspection(ItemClickEvent evt) {
        // Collects the ids of every selected row and opens the inspection detail form modally,
        // passing them as a JSON list under "recbillentryid". With no selection it shows a tip and
        // opens nothing.
        EntryGrid grid = (EntryGrid)this.getView().getControl("billentry");
        int[] rows = grid.getSelectRows();
        List<Long> entryIds = new ArrayList<>(rows.length);
        for (int i : rows) {
            Long entryId = this.getModel().getEntryRowEntity("billentry", i).getLong("id");
            entryIds.add(entryId);
        }
        if (entryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条物料明细分录。", "plsSelectEntry", "scmc-im-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // 检验明细
        showParameter.setFormId("im_inspectiondetail");
        // 传递参数
        showParameter.getCustomParams().put("recbillentryid", SerializationUtils.toJsonString(entryIds));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 对全部分录批量判断是否送检
     */
    private void markIsInspectByBill() {
        // Every row index from 0 to size-1 is checked together. The parameters are built from a
        // fresh read of the bill via getBill(true) and then passed to handleInsp.
        DynamicObjectCollection entries = getModel().getEntryEntity("billentry");
        List<Integer> list = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            list.add(i);
        }
        Map<String, JSONObject> inspParams = InspectionHelper.buildInspectionParams(this.getBill(true), list);
        handleInsp(list, inspParams);
    }

    private void markIsInspectByMaterial(DynamicObject material, int rowIndex) {
        JSONObject inspParam = InspectionHelper.buildInspectionParam((DynamicObject)getModel().getValue("supplier"), material,
                (DynamicObject)getModel().getValue("insporg", rowIndex));
        // No inspection parameters for this supplier, material and inspection org means the row
        // does not need inspection, so isinspect is set to false without calling the helper.
        if (inspParam == null) {
            // 质检参数为空，不需要送检，直接给isinspect赋值false即可。
            getModel().setValue("isinspect", Boolean.FALSE, rowIndex);
        } else {
            // The single-entry map is keyed by the row index as a string, which is the key
            // handleInsp looks up.
            handleInsp(Collections.singletonList(rowIndex), Collections.singletonMap(String.valueOf(rowIndex), inspParam));
        }

    }
    /**
     * Same as markIsInspectByMaterial, but uses the new inspection org with the row's current
     * material.
     */
    private void markIsInspectByInspOrg(DynamicObject InspOrg, int rowIndex) {
        JSONObject inspParam = InspectionHelper.buildInspectionParam((DynamicObject)getModel().getValue("supplier"),
                (DynamicObject)getModel().getValue("material", rowIndex),InspOrg);
        if (inspParam == null) {
            // 质检参数为空，不需要送检，直接给isinspect赋值false即可。
            getModel().setValue("isinspect", Boolean.FALSE, rowIndex);
        } else {
            handleInsp(Collections.singletonList(rowIndex), Collections.singletonMap(String.valueOf(rowIndex), inspParam));
        }
    }


    private void handleInsp(List<Integer> list, final Map<String, JSONObject> inspParams) {
        // calInspect returns the row indexes, as strings, that need inspection. Example: list
        // [0,1,2] and result {"1"} mark row 1 true and rows 0 and 2 false.
        Set<String> needInspect = InspectionHelper.calInspect(inspParams);
        this.getModel().beginInit();
        boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
        for (Integer index : list) {
            boolean newIsInspect = needInspect.contains(String.valueOf(index));
            // When the inter-system call switch checked here is off, the material master's
            // enableinspect flag replaces the calculated result, if the material can be loaded.
            if (!enableImQmc) {
                Long materialMasterId = (Long)getModel().getValue("materialmasterid", index);
                DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(materialMasterId, "bd_material", "enableinspect");
                if (mat != null) {
                    newIsInspect = mat.getBoolean("enableinspect");
                }
            }
            boolean oldIsInspect = (Boolean)this.getModel().getValue("isinspect", index);
            // 改了，触发变更
            if (newIsInspect != oldIsInspect) {
                this.getModel().setValue("isinspect", newIsInspect, index);
                changeIsInspect(newIsInspect, index);
            }
        }

        this.getModel().endInit();
        // 刷新全部相关行的送检字段
        for (Integer refreshIndex : list) {
            this.getView().updateView("isinspect", refreshIndex);
            this.getView().updateView("emrelease", refreshIndex);
        }
    }



    private void changeIsInspect(Boolean newValue, int rowIndex) {
        // emrelease is editable only while the row is flagged for inspection. Turning the flag off
        // also resets emrelease to false.
        this.getView().setEnable(newValue, rowIndex, new String[] {"emrelease"});
        // 为false的时候需要清空值。
        if (!newValue) {
            this.getModel().setValue("emrelease", false, rowIndex);
        }
    }

    /**
     * 描述：价格、金额等字段回传前需要先检验是否录入结算币别；
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        // For the eight price, amount and discount-rate keys, the inherited check that a settle
        // currency is set runs before the value is posted back; other keys pass through.
        switch (key) {
            case "price":
            case "priceandtax":
            case "actualprice":
            case "actualtaxprice":
            case "amount":
            case "taxamount":
            case "discountrate":
            case "amountandtax":
                checkSettleCurrencyNotNull(e);
                break;
            default:
                break;
        }

    }

}
