/*
 * Runs the edit form of an inventory bill that has a before grid (billentry) and, under each of
 * its rows, an after sub-entry grid (afterentity) whose field keys carry the suffix 1. Platform
 * hooks come in through the overrides. Creation, copy and import set org-based defaults and the
 * book date. propertyChanged sends each changed field to a changeXxx handler. Bind, row-click and
 * operation events work out which cells are editable from the material, warehouse, bill status and
 * draw state. Quantities are converted among unit, base unit and second unit, with per-row
 * second-unit rates kept in the page cache. Shelf-life dates, lot numbers and serial numbers are
 * checked and may open confirm or list pages, whose answers return through confirmCallBack and
 * closedCallBack.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.matchout.MatchingRuleOutOldTransFormHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * Implements the F7, row-click and grid-bind listener interfaces so it can register itself for
 * those callbacks. initialize adds it to both grids, and registerListener adds it to the F7 fields
 * and to billentry row clicks.
 */
public class ImTransformBillEditPlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {

    /**
     * Suffix that separates after sub-entry fields from their billentry counterparts, for example
     * material and material1. setAllSubEntryValueAsParent builds sub keys the same way with a
     * literal "1".
     */
    protected static String subSuffix = "1";
    /**
     * Integration service that getSysTimezone asks for the system time zone when the header org
     * has none of its own.
     */
    protected IInteService service = ServiceFactory.getService(IInteService.class);
    private static final Log log = LogFactory.getLog(ImTransformBillEditPlugin.class);

    /**
     * 单据体序列号按钮
     */
    private static final String BARITEM_ENTER_SNNUMBER = "entersnnumber";
    /**
     * Toolbar item keys for billentry. itemClick routes all three to handleSNNumber.
     * commonhandleSerialNumber treats the check key differently while the bill has not yet been
     * saved.
     */
    private static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber";
    private static final String BARITEM_CHECK_SNNUMBER = "checksnnumber";
    /**
     * 子单据体序列号按钮
     */
    private static final String BARITEM_SUB_ENTER_SNNUMBER = "entersnnumber1";
    /**
     * Sub-entry versions of the serial-number keys, each being the billentry key plus the suffix
     * 1. itemClick routes them to handleSubSNNumber.
     */
    private static final String BARITEM_SUB_IMPORT_SNNUMBER = "importsnnumber1";
    private static final String BARITEM_SUB_CHECK_SNNUMBER = "checksnnumber1";
    /**
     * 出入库标识 : 1 入库 ; 2 出库
     */
    private static final String INVFLU_INCREASE = "1";
    /**
     * getInvFlu returns one of these two values. showSerialNumberPage passes it to the enter page
     * as invflu.
     */
    private static final String INVFLU_SUBTRACT = "2";

    /**
     * Operate keys of the available-inventory query buttons. afterDoOperation fills the
     * availability info after either one runs, and propertyChanged clears it whenever a field
     * changes.
     */
    private static final String SCMCAVBINVQUERY = "scmcavbinvquery";
    private static final String SCMCAVBINVQUERY1 = "scmcavbinvquery1";
    /**
     * Last data entity read through getBill. afterBindData loads it with entries so that
     * setOperatorView can read the operator from it in the same pass.
     */
    private DynamicObject bill;

    /**
     * After-entry fields that the afterfillbatch button copies down the afterentity rows through
     * FillBatchHelper.
     */
    private static String[] needFillFields = new String[] {"invstatus1", "invtype1", "project1"};

    /**
     * Field keys that tie an entry row back to its main bill and source bill (ids, numbers, entity
     * names and row sequences).
     */
    public static final List<String> relatedList = Arrays.asList("mainbillid", "mainbillentryid",
        "mainbillnumber", "mainbillentity", "srcbillid", "srcbillentryid", "srcbillnumber",
        "srcbillentity", "mainbillentryseq", "srcbillentryseq", "srcsysbillentryid", "srcsystem",
        "srcsysbillno", "srcsysbillid", "subsrcbillentity", "subsrcbillentryid", "subsrcbillid");

    /**
     * Adds this plugin as the data-bind listener of both grids so that entryGridBindData runs each
     * time they bind rows. The null checks let a layout leave out either grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册分录数据绑定监听
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        EntryGrid afterEntryGrid = (EntryGrid)this.getView().getControl("afterentity");
        if (afterEntryGrid != null) {
            afterEntryGrid.addDataBindListener(this);
        }
    }

    /**
     * 按钮和单据头注册F7事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers F7 selection on header and billentry fields and, separately, on the sub-entry
        // fields. All of them go to beforeF7Select.
        super.registerListener(e);
        String[] f7fields = {"biztype", "org", "bizuser", "operatorgroup", "operator", "dept",
            "material", "unit", "lot", "invtype", "invstatus", "owner", "keeper", "warehouse",
            "location", "mversion", "configuredcode", "tracknumber"};
        FormUtils.addF7Listener(this, f7fields);
        // 注册子单据体F7事件
        String[] f7fields2 = {"material1", "unit1", "lot1", "invtype1", "invstatus1", "owner1",
            "keeper1", "warehouse1", "location1", "mversion1", "configuredcode1", "tracknumber1"};
        FormUtils.addF7Listener(this, f7fields2);
        // 注册单据体批号按钮点击事件
        addClickListeners("lotnumber", "lotnumber1");
        addItemClickListeners("advcontoolbarap");
        // 给单据体注册事件
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        // Row clicks on billentry drive subEntryUi, so the editability of the after rows follows
        // the parent row that was clicked.
        entryGrid.addRowClickListener(this);
        // 辅助属性注册F7选择事件
        FlexEdit auxpty = (FlexEdit)this.getView().getControl("auxpty");
        if (auxpty != null) {
            auxpty.registerBeforeF7SelectListener(this);
        }
        // 子单据体辅助属性注册F7选择事件
        FlexEdit afterAuxpty = (FlexEdit)this.getView().getControl("auxpty1");
        DynamicObjectCollection afterEntry =
            this.getView().getModel().getEntryEntity("afterentity");
        // The F7 listener on auxpty1 is added only if afterentity already holds rows at
        // registration time. When the grid is empty it gets no listener in this pass.
        if (afterAuxpty != null && afterEntry != null && afterEntry.size() > 0) {
            afterAuxpty.registerBeforeF7SelectListener(this);
        }
    }

    /**
     * A copied bill gets a fresh book date and its charge-off flags are reset, so the copy starts
     * out as an ordinary bill.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // Works out the book date from the entity id and the full data entity, entries included.
        CloseDateHelper.initBookDate(this.getView().getEntityId(), model.getDataEntity(true));
        // 冲销清除
        model.setValue("ischargeoff", Boolean.FALSE);
        // Both flags are cleared: ischargeoff marks a charge-off bill, and beforeItemClick uses it
        // to block copying.
        model.setValue("ischargeoffed", Boolean.FALSE);
        // 业务流程判断，禁用则清空
        DynamicObject bizType = (DynamicObject)(model.getValue("biztype"));
        // A copied bill without a business type is left as it is. A disabled one is cleared so
        // the copy cannot reuse it.
        boolean enable = bizType == null || bizType.getBoolean("enable");
        if (!enable) {
            model.setValue("biztype", null);
        }
    }

    /**
     * Runs in this order: dept and operator from the header org, then the org may be cleared if it
     * lacks permission, then the business type from the bill type, then row-0 defaults, then
     * keeper and owner for every row, and last the book date.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Runs before initMainOrg, so the dept and operator defaults are worked out from the org
        // even if that org is cleared next.
        initNewDataByOrg();
        initMainOrg();
        initBizType();
        IDataModel model = this.getModel();
        // 初始化首行默认值
        DynamicObjectCollection invBillEntrys =
            (DynamicObjectCollection)model.getValue("billentry");
        // Only row 0 gets the inventory type and status defaults here. Rows added later get the
        // same pair in billentryAddRow.
        if (invBillEntrys != null) {
            initNewBeforeEntry(0);
        }
        // 库存管理组织为空时不执行以下操作
        DynamicObject org = (DynamicObject)model.getValue("org");
        // The org is read after initMainOrg, so an org that was just cleared skips the keeper and
        // owner defaults.
        if (org != null) {
            // 归属货主设置默认值
            Object defOwer = OwnerHelper.getOwnerDefValue(org.getLong("id"));
            // 设置保管者和货主默认值
            DynamicObjectCollection collections =
                model.getEntryEntity("billentry");
            if (collections != null && collections.size() != 0) {
                for (int i = 0; i < collections.size(); i++) {
                    DynamicObject object = collections.get(i);
                    // Keeper and owner follow each row's type field: an organisation type takes
                    // the header org or the default owner, and any other type clears the field.
                    setDefaultKeeper(object.getString("keepertype"), i);
                    setDefaultOwner(object.getString("ownertype"), i, defOwer);

                }
            }
        }
        // 判断单据是否来源接口，true 是，false否
        BillModel billModel = (BillModel)model;
        // A bill created through the web API returns here, so its book date is not recomputed and
        // keeps the value it came in with.
        boolean isFromWebApi = billModel.isFromWebApi();
        if (isFromWebApi) {
            return;
        }
        CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
    }

    /**
     * Recomputes the book date of each imported bill from its form id and data.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel bill = this.getModel();
        String formId = this.getModel().getDataEntityType().getName();
        CloseDateHelper.initBookDate(formId, bill.getDataEntity(true));
    }
    /**
     * Before rows are deleted, drops the cached matching-rule info of those rows. This applies
     * only to the adjust bill's billentry and the assembly bill's afterentity.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        String formId = this.getModel().getDataEntityType().getName();
        if((formId.equals("im_adjustbill") && entryKey.equals("billentry"))
            || (formId.equals("im_assembbill") && entryKey.equals("afterentity"))){
            // Each deleted row index removes its own page-cache entry. For example, deleting rows
            // 1 and 3 removes the entries for indexes 1 and 3.
            int[] rowIndexs = e.getRowIndexs();
            for(int index:rowIndexs){
                MatchingRuleOutPageCache.deleteMatchInfoPageCache(index,this.getView(),entryKey);
            }
        }
    }
    /**
     * 主业务组织无权限或未启用时清空
     */
    private void initMainOrg() {
        // Keeps the header org only if it is among the inventory orgs that the user may use and
        // that have been started for this form and app. Otherwise it clears the org.
        String formId = this.getModel().getDataEntityType().getName();
        String orgKey = "org";
        DynamicObject org = (DynamicObject)this.getModel().getValue(orgKey);
        if (null == org) {
            return;
        }
        // The permitted org ids come from NewInvOrgHelper for this form id and the app id of the
        // show parameters.
        Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId,
            this.getView().getFormShowParameter().getAppId());
        // A null or empty permission list clears the org at once. For example, a user with no
        // permitted org always starts with an empty org.
        if (orgList == null || orgList.length == 0) {
            this.getModel().setValue(orgKey, null);
            return;
        }
        // The ids are compared as strings, so a Long pk of 100 matches an entry of 100 whatever
        // numeric type the list holds.
        String orgId = org.getPkValue().toString();
        boolean hasOrg = false;
        for (int i = 0; i < orgList.length; i++) {
            if (orgId.equals(orgList[i].toString())) {
                hasOrg = true;
                break;
            }
        }
        if (!hasOrg) {
            this.getModel().setValue(orgKey, null);
        }
    }

    /**
     * No extra work after load. Editability is set later in afterBindData and entryGridBindData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Reloads the bill with entries, then sets the editable state of locations, sub-entry fields,
     * operator, material fields and book date for the bound data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // setOperatorView reads this.bill, so this has to run before it.
        this.bill = this.getBill(true);
        setLocationView();
        setAfterLocationView();
        setSubView();
        setOperatorView(view);
        setMaterialView();
        setBookDateView();

    }
    /**
     * 根据系统参数控制过账日期是否可编辑
     */
    private void setBookDateView() {
        // Locks or unlocks bookdate according to application parameter INV0004. changeBookDate
        // reads the same parameter to decide whether to move the date past the close date.
        IFormView view = this.getView();
        boolean bookdateEnable =
            SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
        // bookdate is editable only while the parameter is off. When it is on, users cannot change
        // it.
        view.setEnable(!bookdateEnable, new String[] {"bookdate"});
        // The date control hides its tips only when the field is editable.
        if (!bookdateEnable) {
            DateEdit bookdateDateEdit = (DateEdit)view.getControl("bookdate");
            bookdateDateEdit.hideTips();
        }
    }

    /**
     * 根据物料设置单据体字段的可编辑性
     */
    private void setMaterialView() {
        // Sets aux property, second unit, lot and shelf-life editability for every billentry row
        // that has a material. Rows without a material are left as they are.
        IDataModel model = this.getModel();
        DynamicObjectCollection invBillEntrys =
            (DynamicObjectCollection)model.getValue("billentry");
        if (invBillEntrys == null) {
            return;
        }
        for (int i = 0; i < invBillEntrys.size(); i++) {
            DynamicObject billEntry = invBillEntrys.get(i);
            DynamicObject materialInvInfo = billEntry.getDynamicObject("material");
            if (materialInvInfo != null) {
                setEnableByMaterial(materialInvInfo, i, this.getView());
            }
        }
    }

    /**
     * 根据仓库是否启用货位设置货位是否可编辑
     *
     */
    private void setLocationView() {
        // Sets location editability for every billentry row from that row's warehouse.
        IDataModel model = this.getModel();
        DynamicObjectCollection invBillEntrys =
            (DynamicObjectCollection)model.getValue("billentry");
        if (invBillEntrys == null) {
            return;
        }
        for (int i = 0; i < invBillEntrys.size(); i++) {
            DynamicObject invBillEntry = invBillEntrys.get(i);
            setLocationEnable(invBillEntry, i, this.getView());
        }
    }

    /**
     * 根据仓库是否启用货位设置货位是否可编辑
     *
     */
    private void setLocationEnable(DynamicObject entry, int rowIndex, IFormView view) {
        // location is editable only when the row's warehouse has isopenlocation set. A row with no
        // warehouse keeps location locked.
        DynamicObject warehouse = (DynamicObject)entry.get("warehouse");
        boolean isOpenLocation = (warehouse == null) ? false : warehouse.getBoolean("isopenlocation");
        view.setEnable(isOpenLocation, rowIndex, new String[] {"location"});
    }

    // 根据仓库是否启用货位设置货位是否可编辑 - 子单据体
    private void setAfterLocationView() {
        // Same location rule as setLocationView, applied to the afterentity rows that the model
        // returns and using warehouse1 and location1.
        IDataModel model = this.getModel();
        DynamicObjectCollection entries =
            (DynamicObjectCollection)model.getValue("afterentity");
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            setAfterLocationEnable(entry, i, this.getView());
        }
    }

    /**
     * 根据仓库是否启用货位设置子单据体货位是否可编辑
     *
     */
    private void setAfterLocationEnable(DynamicObject entry, int rowIndex, IFormView view) {
        // Same as setLocationEnable, but for warehouse1 and location1 on an after row.
        DynamicObject warehouse = (DynamicObject)entry.get("warehouse1");
        boolean isOpenLocation = (warehouse == null) ? false : warehouse.getBoolean("isopenlocation");
        view.setEnable(isOpenLocation, rowIndex, new String[] {"location1"});
    }

    /**
     * 设置部分子单据体字段控制与当前分录行保持一致
     */
    private void setSubView() {
        // Sets sub-entry editability only when billentry has a current row. An index of -1 means
        // no row is current.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("billentry");
        if (entryCurrentRowIndex != -1) {
            subEntryUi(entryCurrentRowIndex);
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The flag comes from DataChangeHelper, the same helper the setValue wrappers call with
        // isTriggerChangeEvent. When it is explicitly false, this handler returns before any
        // dispatch.
        Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();

        if (triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {// 不允许触发值改变事件
            return;
        }
        // isChanged looks only at the first change entry. Picking the same base-data record again,
        // or a decimal of equal value, ends the handling here.
        if (!isChanged(e)) {
            return;
        }

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // The header-level branches below use only the first change entry. The loop further down
        // handles every changed row.
        Object newValue = valueSet[0].getNewValue();
        // 清除可用库存信息
        InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), this.getView());
        if ("billtype".equals(propName)) {
            changeBillType((DynamicObject)newValue);
        }

        else if ("warehouse".equals(propName)) {
            changeWarehouse(valueSet);
        }

        else if ("serialnumber".equals(propName)) {
            // serialnumber lives in subentryentity. Without a current row there is nothing to
            // clear.
            int cur = this.getModel().getEntryCurrentRowIndex("subentryentity");
            if (cur == -1) {
                return;
            }
            // Clearing serialid between beginInit and endInit keeps it from raising its own change
            // event. The cell is then refreshed by hand.
            this.getModel().beginInit();
            this.getModel().setValue("serialid", null, cur);
            this.getModel().endInit();
            this.getView().updateView("serialid", cur);
        }

        else if ("biztime".equals(propName)) {
            changeBizData(newValue);
        } else if (propName.equalsIgnoreCase("org")) {
            changeOrg(newValue);
        }

        else if (propName.equalsIgnoreCase("dept")) {
            changeDept((DynamicObject)newValue);
        } else if (propName.equalsIgnoreCase("operatorgroup")) {
            changeOperatorGroup((DynamicObject)newValue);
        } else if (propName.equalsIgnoreCase("operator")) {

            changeOperator((DynamicObject)newValue, propName);
        }
        // A single event can carry many rows, for example after a batch fill. Each row is handled
        // with its own new value, old value and row index.
        for (int i = 0; i < valueSet.length; i++) {
            newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();

            int rowIndex = valueSet[i].getRowIndex();
            // 物料发生改变
            if ("material".equals(propName)) {
                // A material change first resets the row's material fields, then reloads its
                // version into mversion.
                changeMaterial((DynamicObject)newValue, rowIndex);
                this.update2Version((DynamicObject)newValue, rowIndex, "mversion");
            } else if ("material1".equals(propName)) {
                // Same sequence for the after row, using material1 and mversion1.
                changeAfterMaterial((DynamicObject)newValue, rowIndex);
                this.update2Version((DynamicObject)newValue, rowIndex, "mversion1");
            } else {
                if ("baseqty".equals(propName)
                    || "qtybizunit".equals(propName)
                    || "qtyunit2nd".equals(propName)
                    || "unit".equals(propName)
                    || "qty".equals(propName)) {

                    // Quantity and unit edits on billentry are converted among unit, base unit and
                    // second unit by changeQtyOrUnit.
                    changeQtyOrUnit(propName, newValue, rowIndex);
                } else if ("baseqty1".equals(propName)
                    || "qtyunit2nd1".equals(propName)
                    || "unit1".equals(propName)
                    || "qty1".equals(propName)) {
                    // baseqty1 is routed here too, but the sub-entry converters act only on qty1,
                    // unit1 and qtyunit2nd1.
                    changeQty1OrUnit1(propName, newValue, rowIndex);
                }
                // 批号发生改变
                else if ("lotnumber".equals(propName)) {
                    // The last argument picks the grid: FALSE for billentry fields and TRUE for
                    // afterentity fields.
                    changeLotNumber(oldValue, newValue, rowIndex, Boolean.FALSE);
                } else if ("lotnumber1".equals(propName)) {
                    changeLotNumber(oldValue, newValue, rowIndex, Boolean.TRUE);
                }

                else if ("producedate".equals(propName)) {
                    // The property name tells changeProduceDate which grid and which date fields
                    // to use.
                    changeProduceDate(oldValue, newValue, rowIndex, propName);
                } else if ("producedate1".equals(propName)) {
                    changeProduceDate(oldValue, newValue, rowIndex, propName);
                }

                else if ("expirydate".equals(propName)) {
                    changeExpirydate(oldValue, newValue, rowIndex, propName);
                } else if ("expirydate1".equals(propName)) {
                    changeExpirydate(oldValue, newValue, rowIndex, propName);
                }

                else if ("ownertype".equals(propName)) {
                    // changeOwnerType receives the loop index i, which selects the change entry,
                    // not the row index. It reads the row index from that entry itself.
                    changeOwnerType(e, i);

                }

                else if ("keepertype".equals(propName)) {
                    changeKeeperType(e, i);
                }

                // 修改子单据体批号，带出批号属性值
                else if ("lot1".equals(propName)) {
                    // Choosing a lot record fills its attribute values into the row through
                    // LotMainFileHelper.
                    changeAfterLot(e, propName, rowIndex);
                } else if ("lot".equals(propName)) {
                    changeLot(e, propName, rowIndex);
                }

            }
        }

    }

    /**
     * 修改单据体批号，带出批号属性值
     *
     * @param e
     * @param propName
     * @param rowIndex
     */
    private void changeLot(PropertyChangedArgs e, String propName, int rowIndex) {
        // Hands the lot change to LotMainFileHelper, using the lot field's full path
        // "billentry.lot" and the lotnumber text field.
        String entryName = "billentry";
        String lotidField = "billentry" + "." + propName;
        String lotnumberField = "lotnumber";
        LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, rowIndex,
            lotidField, lotnumberField);
    }

    /**
     * 修改子单据体批号，带出批号属性值
     * 
     * @param e
     * @param propName
     * @param rowIndex
     */
    private void changeAfterLot(PropertyChangedArgs e, String propName, int rowIndex) {
        String entryName = "afterentity";
        // The path billentry.afterentity.lot1 shows that afterentity sits under billentry, so the
        // lot lookup works on the sub-entry of the current parent row.
        String lotidField = "billentry" + "." + "afterentity" + "." + propName;
        String lotnumberField = "lotnumber1";
        LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, rowIndex,
            lotidField, lotnumberField);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each F7 selection runs inside a trace span named after the property. try-with-resources
        // closes the span even if the selector throws.
        try (TraceSpan span = Tracer.create("ImTransformBillEditPlugin",
            "beforeF7Select: " + e.getProperty().getName())) {
            // A new selector is built on every event around the current view, and it applies the
            // F7 filters.
            ImTransformBillBeforeF7Select selector = new ImTransformBillBeforeF7Select(this.getView());
            selector.beforeF7Select(e);
        }
    }

    /**
     * 默认业务类型赋值
     */
    private void initBizType() {
        // Fills biztype from the business type that BizTypeHelper maps to the current bill type.
        // Without a bill type, or without a mapping, biztype is left as it is.
        String formId = this.getModel().getDataEntityType().getName();
        Object value = this.getModel().getValue("billtype");
        DynamicObject bizType =
            value == null ? null
                : BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject)value);

        if (bizType != null) {
            this.getModel().setValue("biztype", bizType.getLong("id"));
        }
    }

    /**
     * 根据库存组织初始化部门、操作员和作业组
     */
    private void initNewDataByOrg() {
        // 业务数据：主业务组织
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // With no header org there is nothing to scope the operator groups by, so dept, operator
        // and operator group keep their defaults.
        if (org == null) {
            return;
        }

        // The current user is the one matched against operator records in initDept and
        // initOperatorAndGroup.
        long userId = UserServiceHelper.getCurrentUserId();
        Long orgId = (Long)org.getPkValue();
        // 根据业务单位从缓存中获得所有在启用状态的库存类作业组
        Map<Object, DynamicObject> mapOperatorGroup = getOperatorGroupMap(orgId);
        // 初始化获取当前操作人的部门
        initDept(userId, orgId, mapOperatorGroup);
        // 初始化当前操作人和对应作业组
        initOperatorAndGroup(userId, mapOperatorGroup);
    }

    /**
     * 根据组织id从缓存中获得启用的库存类作业组
     * 
     * @param orgid
     * @return
     */
    private Map<Object, DynamicObject> getOperatorGroupMap(Long orgid) {
        // 作业组类型:目前只有库存类作业组,枚举；
        String operatorGrpType = getOperatorGroupType();
        // Builds the base-data visibility filter of bd_operatorgroup for the org. The second
        // filter limits the result to enabled groups of the inventory type.
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgid);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // The result is loaded from cache and keyed by group id. initDept and initOperatorAndGroup
        // use its key set as an "in" filter.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            new QFilter[] {qFilter01, qFilter02});
        return map;

    }

    /**
     * 初始化部门
     * 
     * @param userId
     * @param orgId
     * @param mapOperatorGroup
     */
    private void initDept(long userId, Long orgId, Map<Object, DynamicObject> mapOperatorGroup) {
        // Nothing is set when the org has no enabled inventory operator groups. Otherwise the
        // current user is looked up as a valid operator in any of those groups.
        if (mapOperatorGroup.size() != 0) {
            QFilter qFilter11 = new QFilter("operatorgrpid", "in", mapOperatorGroup.keySet());
            QFilter qFilter12 = new QFilter("operatorid", "=", userId);
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
                "operatorid", new QFilter[] {qFilter11, qFilter12, qFilter3});
            // When the user is not an operator there, the dept comes from the org. When the user
            // is, it comes from the operator's own departments.
            if (null == operator) {
                initDeptByOrg(orgId);
            } else {
                initDeptByOperator(operator, orgId);
            }
        }
    }

    /**
     * 根据业务组织初始化部门
     * 
     * @param orgId
     */
    private void initDeptByOrg(Long orgId) {
        // 里面数据可能有多个,是要从计算后返回结果去取;
        // 1)取业务单元的部门
        // 2)取当前用户的部门
        List<Long> deptIds =
            OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        // Takes the first admin org related to the business org. For example, a result of [501,
        // 502] sets dept to 501.
        if (deptIds != null && deptIds.size() > 0) {
            Long deptId = deptIds.get(0);
            this.getModel().setValue("dept", deptId);
            return;
        }
        // 取业务单元
        deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
            OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
        // As a fallback, the org itself becomes the dept, but only when it appears among the admin
        // orgs under it.
        if (deptIds != null && deptIds.size() > 0) {
            if (deptIds.contains(orgId)) {
                this.getModel().setValue("dept", orgId);
            }
        }

    }

    /**
     * Picks a dept for an operator found in the org's groups. It takes the first of the user's
     * departments that is among the org's admin orgs, or the user's first department when the org
     * has none.
     */
    private void initDeptByOperator(DynamicObject operator, Long orgId) {
        // 里面数据可能有多个,是要从计算后返回结果去取;
        // 1)取业务单元的部门
        // 2)取当前用户的部门
        // 取业务单元的部门
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
            OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
        // Example: the org's admin orgs are [11, 12] and the user's departments are [9, 12], so
        // dept becomes 12. If none match, dept is not set.
        if (deptids != null && deptids.size() > 0) {
            // 从用户设置的部门中取,
            List<Long> userdeptIds =
                UserServiceHelper.getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), false);

            if (userdeptIds != null && userdeptIds.size() > 0) {
                for (Long deptId : userdeptIds) {
                    if (deptids.contains(deptId)) {
                        this.getModel().setValue("dept", deptId);
                        break;
                    }
                }
            }
        }else{
            // With no admin orgs under the org, the first department of the user is taken without
            // any check.
            List<Long> userdeptIds =
                UserServiceHelper.getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), false);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                Long deptId = userdeptIds.get(0);
                this.getModel().setValue("dept", deptId);
            }
        }

    }

    /**
     * Sets operator and operator group from the current user's valid operator record in the org's
     * inventory groups, or clears both when there is no such record.
     */
    private void initOperatorAndGroup(long userId, Map<Object, DynamicObject> mapOperatorGroup) {
        if (mapOperatorGroup == null || mapOperatorGroup.isEmpty()) {
            return;
        }
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", mapOperatorGroup.keySet());
        QFilter qFilter12 = new QFilter("operatorid", "=", userId);
        QFilter qFilter13 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
        String fields =
            "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype";
        // loadSingle returns one bd_operator record whose operatorgrpid is among the group ids.
        // Its pk becomes the operator, and its group id becomes the operator group.
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", fields,
            new QFilter[] {qFilter11, qFilter12, qFilter13});
        if (operator != null) {
            this.getModel().setValue("operator", operator.getPkValue());
            this.getModel().setValue("operatorgroup", operator.getLong("operatorgrpid"));
        } else {
            this.getModel().setValue("operator", null);
            this.getModel().setValue("operatorgroup", null);

        }
    }

    /**
     * Only rows added to billentry get defaults here. Rows added to other grids pass through
     * untouched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        switch (name) {
            case "billentry":
                billentryAddRow(e);
                break;
            default:
                break;
        }

    }

    /**
     * Gives a new before row its default inventory type and status, and locks location, aux
     * property and second quantity until a warehouse or material makes them editable.
     */
    protected void initNewBeforeEntry(int rowIndex) {
        // 默认库存类型和库存状态
        getModel().setValue("invtype", 688884005529250816L, rowIndex);
        // The same two literal ids are used as defaults in billentryAddRow, so the two places have
        // to change together.
        getModel().setValue("invstatus", 691928582720825344L, rowIndex);
        // 货位、辅助属性、辅助数量初始不可编辑
        getView().setEnable(false, rowIndex, new String[] {"location"});
        getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"auxpty"});
        getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"qtyunit2nd"});

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_copy".equals(key)) {
            boolean aBoolean = getModel().getDataEntity().getBoolean("ischargeoff");
            if (aBoolean) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33",
                        "scmc-im-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        this.subEntryUi(evt.getRow());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int[] curRows = BillViewHelper.getCurrentRowIndexs(this.getView(), "billentry");
        if (null != curRows && curRows.length == 1) {
            if (curRows[0] != -1) {
                subEntryUi(curRows[0]);
            }
        }
    }

    private void setOperatorView(IFormView view) {
        // Reads the operator from the bill that afterBindData loaded. A null operator clears the
        // phone label.
        DynamicObject operator = bill.getDynamicObject("operator");
        if (operator != null) {
            // Reloads the operator from cache so that the phone of its user, operatorid, can be
            // read.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(),
                "bd_operator");
            if (view.getControl("operatorphone") != null) {
                ((Label)view.getControl("operatorphone"))
                    .setText((String)operator.getDynamicObject("operatorid").get("phone"));
            }
        } else {
            if (view.getControl("operatorphone") != null) {
                ((Label)view.getControl("operatorphone")).setText(null);
            }
        }
        // operatorgroup is always locked because changeOperator and initOperatorAndGroup set it
        // from the operator.
        view.setEnable(Boolean.FALSE, new String[] {"operatorgroup"});
    }

    /**
     * 设置辅助属性是否可编辑
     */
    private void setAuxptyView() {
        // Unlocks auxpty on each row whose master material allows aux properties. afterDoOperation
        // runs it again after unaudit or unsubmit.
        IFormView view = getView();
        IDataModel bill = this.getModel();
        DynamicObjectCollection billEntrys =
            (DynamicObjectCollection)bill.getValue("billentry");
        if (billEntrys == null) {
            return;
        }
        for (int i = 0; i < billEntrys.size(); i++) {
            DynamicObject billEntry = billEntrys.get(i);
            DynamicObject materialInvInfo =
                billEntry.getDynamicObject("material");
            if (materialInvInfo != null) {
                DynamicObject material =
                    materialInvInfo.getDynamicObject("masterid");
                if (material != null) {
                    setAuxptyEnable(material, i, view);
                }
            }
        }

    }

    /**
     * The master material's isuseauxpty flag alone decides whether auxpty is editable on that row.
     */
    private void setAuxptyEnable(DynamicObject material, int rowIndex, IFormView view) {
        // 物料基本信息中"是否使用辅助属性"来控制辅助属性字段是否可编辑。
        Boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        view.setEnable(isUseAuxpty, rowIndex, new String[] {"auxpty"});
    }

    /**
     * Same per-row pass as setAuxptyView, but for the lot fields.
     */
    private void setLotView() {
        IFormView view = getView();
        IDataModel bill = this.getModel();
        DynamicObjectCollection invBillEntrys =
            (DynamicObjectCollection)bill.getValue("billentry");
        if (invBillEntrys == null) {
            return;
        }
        for (int i = 0; i < invBillEntrys.size(); i++) {
            DynamicObject invBillEntry = invBillEntrys.get(i);
            DynamicObject materialInvInfo =
                invBillEntry.getDynamicObject("material");
            if (materialInvInfo != null) {
                setLotEnable(materialInvInfo, i, view);
            }
        }
    }

    /**
     * The lotnumber text and the lot reference both follow the material's enablelot flag, so they
     * are always enabled or disabled together.
     */
    private void setLotEnable(DynamicObject material, int rowIndex, IFormView view) {
        Boolean enableLot = material.getBoolean("enablelot");
        view.setEnable(enableLot, rowIndex, new String[] {"lotnumber"});
        view.setEnable(enableLot, rowIndex, new String[] {"lot"});
    }

    /**
     * 只对主表单据体字段控制
     */
    private DynamicObjectCollection setUnitsView() {
        // Sets the second-unit quantity editability per row and returns the billentry collection
        // it used, which may be null.
        IFormView view = getView();
        IDataModel bill = this.getModel();
        DynamicObjectCollection invBillEntrys =
            (DynamicObjectCollection)bill.getValue("billentry");
        if (invBillEntrys != null) {
            for (int i = 0; i < invBillEntrys.size(); i++) {
                DynamicObject invBillEntry = invBillEntrys.get(i);
                DynamicObject materialInvInfo =
                    invBillEntry.getDynamicObject("material");
                if (materialInvInfo != null) {
                    setUnitEnable(materialInvInfo, i, view);
                }
            }
        }
        return invBillEntrys;
    }

    /**
     * The material's masterid has to be present here. The second quantity is editable only when
     * the master material has an aux unit, auxptyunit.
     */
    private void setUnitEnable(DynamicObject material, int rowIndex, IFormView view) {
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        Boolean isUseUnit2nd = (auxptyUnit != null);
        // 设置计量单位2是否可编辑
        view.setEnable(isUseUnit2nd, rowIndex, new String[] {"qtyunit2nd"});
    }

    /**
     * Routes toolbar clicks: batch fill for billentry, batch fill of needFillFields for
     * afterentity, and serial-number handling for each grid.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fillbatch":
                FillBatchHelper.batchFill(this.getView());
                break;
            case "afterfillbatch":
                FillBatchHelper.batchFill(this.getView(), "afterentity", needFillFields);
                break;

            case BARITEM_CHECK_SNNUMBER:
            case BARITEM_ENTER_SNNUMBER:
            case BARITEM_IMPORT_SNNUMBER:
                handleSNNumber(evt);
                break;
            case BARITEM_SUB_CHECK_SNNUMBER:
            case BARITEM_SUB_ENTER_SNNUMBER:
            case BARITEM_SUB_IMPORT_SNNUMBER:
                handleSubSNNumber(evt);

                break;

            default:
                break;
        }
    }

    /**
     * After unaudit or unsubmit the bill is editable again, so the aux property, unit and lot
     * locks are computed again. After an availability query, its results are shown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "unaudit":
            case "unsubmit":
                // 反审核或者反提交时，要进行设置
                setAuxptyView();
                setUnitsView();
                setLotView();
                break;
            case SCMCAVBINVQUERY:
            case SCMCAVBINVQUERY1:
                // 单据体可用库存查询按钮事件
                InvAvbQtyQueryHelper.setAvbQtyInfo(this.getView());
                break;
            default:
                break;

        }
    }

    /**
     * Reads the current data entity without entries (hasEntry false) and stores it in the bill
     * field.
     */
    protected DynamicObject getBill() {
        return this.getBill(false);
    }

    protected DynamicObject getBill(boolean hasEntry) {
        // Read from the model on every call with the requested hasEntry flag.
        this.bill = this.getModel().getDataEntity(hasEntry);
        return this.bill;
    }

    /**
     * Sets per-row editability whenever either grid binds rows. Rows that come from an
     * im_invinspectbill source have their material, unit and quantity locked.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        String name = ((EntryGrid)e.getSource()).getEntryKey();
        if ("billentry".equals(name)) {
            List<RowDataEntity> list = e.getRows();
            DynamicObject localBill = this.getBill();
            // Worked out once per bind. isDraw keeps its answer in the page cache, so later binds
            // reuse it.
            boolean isDraw = isDraw();
            for (RowDataEntity entry : list) {
                handleEntryEnable(localBill, entry, isDraw);
                // A billentry row is locked only when its own srcbillentity is im_invinspectbill.
                // Other rows keep the editability that handleEntryEnable gave them.
                String srcBillEntity = entry.getDataEntity().getString("srcbillentity");
                if ("im_invinspectbill".equals(srcBillEntity)) {
                    // 明细分录锁单，不能修改
                    int rowIndex = entry.getRowIndex();
                    this.getView().setEnable(false, rowIndex,
                        new String[] {"material", "unit", "qty"});
                }
            }
        } else if ("afterentity".equals(name)) {
            List<RowDataEntity> list = e.getRows();
            // An empty bind of afterentity returns at once and leaves the add-row buttons as they
            // are.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            // The source entity of the first row stands for the whole bound set. It decides both
            // the per-row locks and the add-row lock below.
            String srcBillEntity = list.get(0).getDataEntity().getString("subsrcbillentity");
            for (RowDataEntity entry : list) {
                DynamicObject materialInvInfo =
                    (DynamicObject)entry.getDataEntity().get("material1");
                // configuredcode1 is editable only on after rows that have a material.
                // setSubEntryByMaterial may lock it again for draw bills.
                getView().setEnable((materialInvInfo != null), entry.getRowIndex(),
                    new String[] {"configuredcode1"});
                if (null != materialInvInfo) {
                    DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                    setSubEntryByMaterial(materialInvInfo, material, entry.getRowIndex());
                }
                setAfterLocationEnable(entry.getDataEntity(), entry.getRowIndex(), getView());
                if ("im_invinspectbill".equals(srcBillEntity)) {
                    // 明细分录锁单，不能修改
                    int rowIndex = entry.getRowIndex();
                    this.getView().setEnable(false, rowIndex,
                        new String[] {"unit1", "material1", "qty1"});
                }
            }
            // Once the after rows come from an im_invinspectbill source, both add-row buttons are
            // locked so no rows can be added to the source data.
            if ("im_invinspectbill".equals(srcBillEntity)) {
                // 锁单，禁止新增行
                getView().setEnable(false, new String[] {"addrow", "addafterrow"});
            }
        }

    }

    /**
     * Changes editability only when billstatus is "A", the same status that the serial-number
     * enter and import pages require. Rows in other statuses keep the platform's default state.
     */
    protected void handleEntryEnable(DynamicObject bill, RowDataEntity row, boolean isDraw) {
        if ("A".equals(bill.getString("billstatus"))) {
            setBillEntryEnable(row);
            setBillEntryEnable4IsDraw(row, isDraw);
        }
    }

    /**
     * configuredcode is editable only when the master material's configproperties is "2". The
     * material and warehouse rules are then applied to the row.
     */
    protected void setBillEntryEnable(RowDataEntity row) {
        IFormView view = getView();
        DynamicObject material = (DynamicObject)row.getDataEntity().get("material");
        // 配置属性
        if (null != material && "2".equals(material.get("masterid.configproperties"))) {
            getView().setEnable(Boolean.TRUE, row.getRowIndex(),
                new String[] {"configuredcode"});
        } else {
            getView().setEnable(Boolean.FALSE, row.getRowIndex(),
                new String[] {"configuredcode"});
        }
        if (material != null) {
            setEnableByMaterial(material, row.getRowIndex(), view);
        }
        setLocationEnable(row.getDataEntity(), row.getRowIndex(), view);
    }

    /**
     * For bills that came from a draw, unit, tracknumber and configuredcode are locked on the row.
     * Bills that did not come from a draw are left unchanged here.
     */
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        IFormView view = getView();
        int index = row.getRowIndex();
        if (isDraw) {
            view.setEnable(Boolean.valueOf(!isDraw), index, new String[] {"unit"});
            view.setEnable(Boolean.FALSE, index, new String[] {"tracknumber",
                "configuredcode"});
        }
    }

    /**
     * 获取作业组类型，目前返回的是库存类作业组
     * 
     * @return
     */
    private String getOperatorGroupType() {
        return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only matchingruleout is handled here. Other operations go ahead with no extra steps.
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case "matchingruleout":
                IFormView view = this.getView();
                String formid = this.getModel().getDataEntityType().getName();
                boolean after = false;
                // With after set to false, the entry key resolved for this form id is the before
                // entry whose rows get matched.
                String entryKey = TransformBillTplEntryConst.getEntryByBillType(formid, after);
                // 新的匹配规则
                Map<Object, DynamicObject> cfgs =
                    MatchingRuleOutHandler.getInvQueryCfgs(formid, entryKey, opKey);
                // The new matching rules are used only when query configs exist for this form,
                // entry and operation. Otherwise the old helper runs.
                if (cfgs == null || cfgs.isEmpty()) {
                    // 旧的匹配规则
                    log.info("matchingruleout old");
                    try {
                        String msg = ResManager.loadKDString("正在匹配库存，请稍候", "ImBillEditPlugin_35",
                            "scmc-im-formplugin");
                        LocaleString info = new LocaleString(msg);
                        // The loading mask is shown before the old matching runs. The finally
                        // block hides it whether or not matching succeeds.
                        view.showLoading(info);
                        new MatchingRuleOutOldTransFormHelper(this).matchingRuleOut(args);
                    } catch (Exception e) {
                        log.info("matchingruleout:" + e.getMessage());
                        // Any failure of the old matching is rethrown as a KDBizException carrying
                        // only the original message.
                        throw new KDBizException(e.getMessage());
                    } finally {
                        view.hideLoading();
                    }
                } else {
                    // 新的匹配规则
                    log.info("matchingruleout new");
                    try {
                        this.matchingRuleOutNew(view, formid, entryKey, opKey);
                    } finally {
                        // The new path also hides the loading mask in finally, whether or not it
                        // was shown.
                        view.hideLoading();
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * 查询组织视图类型
     * 
     * @return
     */
    private String getOrgViewType() {
        // The view type passed to AppParameterHelper when changeBizData reads the allowed days
        // before and after.
        return "05";
    }

    /**
     * Makes the given billentry row current, then sets the editable state of its after rows from
     * their material and warehouse. Rows without material1 keep their previous state.
     */
    private void subEntryUi(int row) {
        IDataModel model = this.getModel();
        // This has to happen first, because the afterentity rows read below belong to the current
        // parent row.
        model.setEntryCurrentRowIndex("billentry", row);
        SubEntryGrid subEntry = (SubEntryGrid)this.getControl("afterentity");
        // A layout without the afterentity sub-grid has no after rows to adjust.
        if (subEntry == null) {
            return;
        }
        IFormView view = this.getView();
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject materialInvInfo = (DynamicObject)this.getModel()
                .getValue("material1", i);
            if (materialInvInfo != null) {
                DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                setSubEntryByMaterial(materialInvInfo, material, i);
                setAfterLocationEnable(this.getModel().getEntryRowEntity("afterentity", i),
                    i, view);
            }
        }
    }

    /**
     * Writes a header value through DataChangeHelper. With isTriggerChangeEvent false, the change
     * skips propertyChanged, so no handler runs in a chain.
     */
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
    }

    /**
     * Row-level version of setValue. Every call in this plugin that clears or sets a dependent
     * field passes false.
     */
    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * Compares only the first change entry. For example, 1.0 and 1.00 compare equal through
     * compareTo and count as unchanged, and two base-data objects with the same pk count as
     * unchanged too.
     */
    protected boolean isChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject && newValue != null
            && oldValue != null) {
            if (((DynamicObject)newValue).getPkValue().equals(((DynamicObject)oldValue).getPkValue())) {
                return false;
            }

        }
        if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal && newValue != null
            && oldValue != null) {
            if (((BigDecimal)newValue).compareTo((BigDecimal)oldValue) == 0) {
                return false;
            }
        }

        // Any other mix, such as null against a value or text against text, counts as changed.
        return true;
    }

    /**
     * Handles a new or cleared material on a before row. It stores the master material id, clears
     * the dependent fields without events, then refills units and editability from the new
     * material.
     */
    private void changeMaterial(DynamicObject materialInv, int rowIndex) {
        IDataModel bill = this.getModel();
        // 单据体物料
        Object masterMaterialId = 0;
        // masterMaterialId stays 0 when the material is cleared or has no master, so
        // materialmasterid always holds a value.
        DynamicObject masterMaterial = null;
        if (materialInv != null) {
            masterMaterial = MaterialHelper.getMaterialByMatBiz(materialInv);
            if (masterMaterial != null) {
                masterMaterialId = masterMaterial.getPkValue();
            }
        }
        bill.setValue("materialmasterid", masterMaterialId, rowIndex);

        // 重置物料相关信息
        clearMaterialInfo(bill, rowIndex);

        // A cleared material leaves the row empty with configuredcode locked. Nothing else is
        // refilled.
        if (materialInv == null) {
            getView().setEnable(Boolean.FALSE, rowIndex,
                new String[] {"configuredcode"});
            return;
        }
        // resetMaterialInfo refills units and lot state, then setEnableByMaterial sets the same
        // editability that setMaterialView uses at bind time.
        resetMaterialInfo(bill, materialInv, masterMaterial, rowIndex);
        setEnableByMaterial(materialInv, rowIndex, this.getView());
    }

    /**
     * Shared editability rule for a before row: aux property from the master material, then second
     * quantity, lot, and the two shelf-life dates.
     */
    private void setEnableByMaterial(DynamicObject material, int index, IFormView view) {
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if (masterMaterial != null) {
            setAuxptyEnable(masterMaterial, index, view);
        }
        setUnitEnable(material, index, view);
        setLotEnable(material, index, view);

        // 保质期
        boolean isEnableShelfLife = material.getBoolean("enableshelflifemgr");
        // Both dates follow the material's enableshelflifemgr flag. Without shelf-life management
        // they stay locked.
        view.setEnable(isEnableShelfLife, index, new String[] {"producedate"});
        view.setEnable(isEnableShelfLife, index, new String[] {"expirydate"});
    }

    /**
     * Refills a before row from the chosen material: base unit (required), aux unit and its rate,
     * inventory unit, and the lot and date editability. A material with no master returns at once.
     */
    private void resetMaterialInfo(IDataModel bill, DynamicObject materialInv,
        DynamicObject masterMaterial, int rowIndex) {
        if (masterMaterial == null) {
            return;
        }
        // 配置属性
        getView().setEnable(
            Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))),
            rowIndex, new String[] {"configuredcode"});
        // 获取主计量单位,必填
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        // A master material with no base unit stops the change with a business error, so baseunit
        // is never left empty for a material.
        if (baseUnit == null) {
            throw new KDBizException(CommonUtils
                .getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
        }
        bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);

        // 设置辅助属性是否可编辑
        Boolean isuseauxpty =
            masterMaterial.getBoolean("isuseauxpty");
        getView().setEnable(isuseauxpty, rowIndex, new String[] {"auxpty"});

        // 设置产品日期和到期日期是否可编辑 - 根据物料的"是否启用保质期管理"
        boolean isOnShelf = materialInv.getBoolean("enableshelflifemgr");
        getView().setEnable(isOnShelf, rowIndex, new String[] {"producedate"});
        getView().setEnable(isOnShelf, rowIndex, new String[] {"expirydate"});

        // 设置辅助单位是否可编辑
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        // The second unit applies only when the master material defines auxptyunit. In that case
        // the rate from the aux unit to the base unit is worked out here.
        Boolean isUseUnit2nd = (auxptyUnit != null);
        if (isUseUnit2nd) {
            // 计算辅助单位换算率并缓存
            BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv(
                (Long)masterMaterial.getPkValue(), (Long)auxptyUnit.getPkValue(),
                (Long)baseUnit.getPkValue());
            bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
            IPageCache pageCache = this.getPageCache();
            // A null rate is stored as zero. For example, row 3 with no conversion stores "0"
            // under key unit2ndrate_3, which the aux converter treats as no rate.
            unit2ndRate = unit2ndRate == null ? BigDecimal.ZERO : unit2ndRate;
            pageCache.put("unit2ndrate_" + rowIndex, unit2ndRate.toString());
        }
        // 设置计量单位2是否可编辑
        getView().setEnable(isUseUnit2nd, rowIndex, new String[] {"qtyunit2nd"});

        // 获取物料库存信息中的默认库存单位,必填
        DynamicObject unit = materialInv.getDynamicObject("inventoryunit");
        // The row's unit starts out as the inventory unit of the material's inventory info.
        bill.setValue("unit", unit.getPkValue(), rowIndex);
        // 清空批号信息 如果"是否启用批号管理"为"是"，则"批号"编辑框为可编辑状态。
        bill.setValue("lotnumber", null, rowIndex);
        // The lot number is cleared first, then both lot fields are enabled only for materials
        // with enablelot.
        Boolean enablelot = materialInv.getBoolean("enablelot");
        getView().setEnable(enablelot, rowIndex, new String[] {"lotnumber"});
        getView().setEnable(enablelot, rowIndex, new String[] {"lot"});

    }

    /**
     * 物料改变时，清空与物料相关的字段信息
     * 
     * @param bill 单据模型
     * @param rowindex 当前分录行索引
     */
    private void clearMaterialInfo(IDataModel bill, int rowindex) {
        // 清空辅助属性信息
        this.setValue("auxpty", null, rowindex, false);
        // 计量单位
        this.setValue("unit", null, rowindex, false);
        // 数量
        this.setValue("qty", null, rowindex, false);
        // 主计量单位
        this.setValue("baseunit", null, rowindex, false);
        // 主计量单位数量
        this.setValue("baseqty", null, rowindex, false);
        // 辅助计量单位
        this.setValue("unit2nd", null, rowindex, false);
        // 辅助计量单位数量
        this.setValue("qtyunit2nd", null, rowindex, false);
        // 产品日期
        this.setValue("producedate", null, rowindex, false);
        // 到期日期
        this.setValue("expirydate", null, rowindex, false);
        // 配置属性编码
        this.setValue("configuredcode", null, rowindex, false);
    }

    // 子分录
    private void changeAfterMaterial(DynamicObject material, int rowIndex) {

        // Same reset as changeMaterial, but for the after row and its 1-suffixed fields.
        // Shelf-life editability is set last.
        IDataModel bill = this.getModel();
        // 单据体物料
        Object masterMaterialId = 0;
        DynamicObject masterMaterial = null;
        if (material != null) {
            masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
            if (masterMaterial != null) {
                masterMaterialId = masterMaterial.getPkValue();
            }
        }
        // materialmasterid1 likewise stays 0 when there is no master material.
        bill.setValue("materialmasterid1", masterMaterialId, rowIndex);

        // 重置物料相关信息
        clearMaterial1Info(bill, rowIndex);

        // A cleared material1 locks configuredcode1 and stops there.
        if (material == null) {
            getView().setEnable(Boolean.FALSE, rowIndex,
                new String[] {"configuredcode1"});
            return;
        }
        resetMaterial1Info(bill, material, masterMaterial, rowIndex);

        setEnableByAfterShelfLife(material, rowIndex, getView());

    }

    /**
     * 设置保质期属性可编辑性
     * 
     * @param entry
     * @param index
     * @param view
     */
    protected void setEnableByAfterShelfLife(DynamicObject entry, int index, IFormView view) {
        // Enables producedate1 and expirydate1 only when the given inventory info has
        // enableshelflifemgr set.
        boolean isEnableShelfLife = entry.getBoolean("enableshelflifemgr");
        view.setEnable(isEnableShelfLife, index, new String[] {"producedate1"});
        view.setEnable(isEnableShelfLife, index, new String[] {"expirydate1"});

    }

    /**
     * Refills an after row from its material: baseunit1, aux unit and rate, unit1, lot number,
     * then the shared sub-entry editability.
     */
    private void resetMaterial1Info(IDataModel bill, DynamicObject material,
        DynamicObject masterMaterial, int rowIndex) {
        if (masterMaterial == null) {
            return;
        }

        // 配置属性
        getView().setEnable(
            Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))),
            rowIndex, new String[] {"configuredcode1"});

        // 获取主计量单位,必填
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        // As on billentry, a master material with no base unit raises a business error.
        if (baseUnit == null) {
            throw new KDBizException(CommonUtils
                .getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
        }
        bill.setValue("baseunit1", baseUnit.getPkValue(), rowIndex);

        // 设置产品日期和到期日期是否可编辑 - 根据物料的"是否启用保质期管理"
        boolean isOnShelf = material.getBoolean("enableshelflifemgr");
        getView().setEnable(isOnShelf, rowIndex, new String[] {"producedate1"});
        getView().setEnable(isOnShelf, rowIndex, new String[] {"expirydate1"});

        // 辅助计量单位
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        Boolean isUseUnit2nd = (auxptyUnit != null);
        if (isUseUnit2nd) {
            // 计算辅助单位换算率并缓存
            BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv(
                (Long)masterMaterial.getPkValue(), (Long)auxptyUnit.getPkValue(),
                (Long)baseUnit.getPkValue());
            bill.setValue("unit2nd1", auxptyUnit.getPkValue(), rowIndex);
            IPageCache pageCache = this.getPageCache();
            // Unlike the billentry key, a null or zero rate is stored as null under
            // unit2ndrate1_<row>. The aux converter then gets no rate from the cache and treats it
            // the same as no rate.
            pageCache.put("unit2ndrate1_" + rowIndex,
                (unit2ndRate != null && unit2ndRate.compareTo(BigDecimal.ZERO) != 0)
                    ? unit2ndRate.toString()
                    : null);
        }

        // 获取物料库存信息中的默认库存单位,必填
        DynamicObject unit = material.getDynamicObject("inventoryunit");
        // unit1 starts out as the inventory unit of the material's inventory info.
        bill.setValue("unit1", unit.getPkValue(), rowIndex);

        // 清空批号
        bill.setValue("lotnumber1", null, rowIndex);

        // Sets the aux property, second quantity, configuration, lot and shelf-life editability of
        // the row from the new material.
        setSubEntryByMaterial(material, masterMaterial, rowIndex);
    }

    /**
     * Reads material1 on the given after row and applies the sub-entry editability rules. A row
     * without material1 is left unchanged.
     */
    protected void setSubEntryByMaterial(int subRow) {
        DynamicObject materialInvInfo =
            (DynamicObject)this.getModel().getValue("material1", subRow);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        setSubEntryByMaterial(materialInvInfo, material, subRow);

    }

    /**
     * Editability rules for one after row. When the master material is missing, aux, second
     * quantity and configuration are locked. Otherwise each field follows its material flag.
     */
    protected void setSubEntryByMaterial(DynamicObject materialInvInfo, DynamicObject masterMaterial,
        int rowIndex) {
        // For a bill that came from a draw, configuredcode1 and tracknumber1 are locked first. The
        // configuration rule below can unlock configuredcode1 again.
        if (isDraw()) {
            this.getView().setEnable(false, rowIndex, new String[] {"configuredcode1",
                "tracknumber1"});
        }
        // 设置子分录辅助属性、辅助数量、配置属性编码、批号和保质期是否可编辑
        if (materialInvInfo == null || masterMaterial == null) {
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"auxpty1"});
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"qtyunit2nd1"});
            getView().setEnable(Boolean.FALSE, rowIndex,
                new String[] {"configuredcode1"});
        } else {
            // 配置属性
            if ("2".equals(masterMaterial.get("configproperties"))) {
                // configuredcode1 is only ever enabled here, never disabled. A row whose material
                // is not "2" keeps whatever state it had before.
                getView().setEnable(Boolean.TRUE, rowIndex,
                    new String[] {"configuredcode1"});
            }
            // 辅助属性
            Boolean isuseauxpty =
                masterMaterial.getBoolean("isuseauxpty");
            getView().setEnable(isuseauxpty, rowIndex, new String[] {"auxpty1"});
            // 辅助计量单位
            DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
            Boolean isUseUnit2nd = (auxptyUnit != null);
            getView().setEnable(isUseUnit2nd, rowIndex, new String[] {"qtyunit2nd1"});
            // 批号属性
            Boolean enablelot =
                materialInvInfo.getBoolean("enablelot");
            // Both lot fields follow the enablelot flag of the inventory info, as setLotEnable
            // does on billentry.
            getView().setEnable(enablelot, rowIndex, new String[] {"lotnumber1"});
            getView().setEnable(enablelot, rowIndex,
                new String[] {"lot1"});

            // 设置子分录产品日期、到期日期是否可编辑
            setEnableByAfterShelfLife(materialInvInfo, rowIndex, getView());
        }

    }

    /**
     * 物料改变时，清空与物料相关的字段信息
     * 
     * @param bill 单据模型
     * @param rowIndex 当前分录行索引
     */
    private void clearMaterial1Info(IDataModel bill, int rowIndex) {
        // 清空辅助属性信息
        this.setValue("auxpty1", null, rowIndex, false);
        // 计量单位
        this.setValue("unit1", null, rowIndex, false);
        // 数量
        this.setValue("qty1", null, rowIndex, false);
        // 主计量单位
        this.setValue("baseunit1", null, rowIndex, false);
        // 主计量单位数量
        this.setValue("baseqty1", null, rowIndex, false);
        // 辅助计量单位
        this.setValue("unit2nd1", null, rowIndex, false);
        // 辅助计量单位数量
        this.setValue("qtyunit2nd1", null, rowIndex, false);
        // 产品日期
        this.setValue("producedate1", null, rowIndex, false);
        // 到期日期
        this.setValue("expirydate1", null, rowIndex, false);
        // 配置属性编码
        this.setValue("configuredcode1", null, rowIndex, false);
    }

    /**
     * 数量或计量单位改变时，换算主计量单位数量和辅助计量单位数量
     * 
     * @param propName
     * @param newValue
     * @param rowIndex
     */
    protected void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
        // Choosing a unit enables qty, and clearing the unit locks it.
        if ("unit".equals(propName)) {
            getView().setEnable(Boolean.valueOf(newValue != null), rowIndex,
                new String[] {"qty"});
        }
        IDataModel bill = this.getModel();
        Object material = bill.getValue("material", rowIndex);
        Object masterMaterial = bill.getValue("materialmasterid", rowIndex);
        // A quantity or unit edit with neither a material nor a master id is rejected with a
        // business error, since no conversion can run.
        if (StringUtils.isBlank(material) && StringUtils.isBlank(masterMaterial)) {
            throw new KDBizException(ResManager.loadKDString("请先选择物料信息", "BillBizQtyPlugin_0",
                "scmc-im-formplugin"));
        }

        // 默认计量单位计算主计量单位数量
        BillUnitAndQtytHelper.setBizQtyAndUnit(bill, rowIndex, propName, newValue);
        // 辅助计量单位计算默认辅助计量单位数量
        AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getPageCache(), bill, rowIndex, propName,
            newValue);
        // The whole row is refreshed so that every converted quantity shows at once.
        BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");

    }

    protected void changeQty1OrUnit1(String propName, Object newValue, int rowIndex) {

        // Same unit/qty locking rule as on billentry, applied to unit1 and qty1.
        if ("unit1".equals(propName)) {
            getView().setEnable(Boolean.valueOf(newValue != null), rowIndex,
                new String[] {"qty1"});
        }
        IDataModel bill = this.getModel();
        Object material = bill.getValue("material1", rowIndex);
        Object masterMaterial = bill.getValue("materialmasterid1", rowIndex);
        // Same guard as changeQtyOrUnit: an after row without material1 or materialmasterid1
        // cannot convert quantities.
        if (StringUtils.isBlank(material) && StringUtils.isBlank(masterMaterial)) {
            throw new KDBizException(ResManager.loadKDString("请先选择物料信息", "BillBizQtyPlugin_0",
                "scmc-im-formplugin"));
        }

        // The base quantity is updated first because setAfterAuxBizQtyAndUnit reads baseqty1 from
        // the model to work out the second quantity.
        setAfterBizQtyAndUnit(bill, rowIndex, propName, newValue);
        // 辅助计量单位计算默认辅助计量单位数量
        setAfterAuxBizQtyAndUnit(bill, rowIndex, propName, newValue);

        BillViewHelper.updateViewRow(this.getView(), rowIndex, "afterentity");
    }

    /**
     * Keeps the second quantity of an after row in step with its base and unit quantities, in the
     * directions that the material's unitconvertdir allows. It does nothing without material1, an
     * aux unit, unit1 or a nonzero rate.
     */
    public void setAfterAuxBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName,
        Object newValue) {

        DynamicObject materialInvInfo =
            (DynamicObject)bill.getValue("material1", rowindex);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        // Inventory info without a master material is rejected, because the aux unit and the
        // conversion direction live on the master.
        if (material == null) {
            throw new KDBizException(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
        }
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        Boolean isUseUnit2nd = (unit2nd != null);
        if (isUseUnit2nd == false) {
            return;
        }
        BigDecimal baseQty = (BigDecimal)bill.getValue("baseqty1", rowindex);
        BigDecimal qty = (BigDecimal)bill.getValue("qty1", rowindex);
        DynamicObject unit = (DynamicObject)bill.getValue("unit1", rowindex);
        DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit1", rowindex);
        // Without unit1 no unit rate can be worked out, so the method stops before touching any
        // quantity.
        if (unit == null) {
            return;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        BigDecimal qtyUnit2nd =
            (BigDecimal)bill.getValue("qtyunit2nd1", rowindex);
        // The rate comes from the page cache entry that resetMaterial1Info wrote for this row. A
        // null or zero value ends the conversion.
        BigDecimal unit2ndRate = AuxQtyAndUnitHelper.getRateCache(this.getPageCache(), material,
            "unit2ndrate1_" + rowindex);
        if (unit2ndRate == null || Constants.ZERO.compareTo(unit2ndRate) == 0) {
            return;
        }
        // Scaling to 10 places keeps later products and quotients at a fixed scale.
        unit2ndRate = unit2ndRate.setScale(10);
        boolean isConvert = false;
        switch (fieldName) {
            case "qty1":
            case "unit1":
                // 数量UINV变化，转换率
                isConvert =
                    UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND
                        .getValue().equals(unitConvertDir);
                // A qty1 or unit1 change feeds the second quantity only when the direction is
                // UINV_U2ND or UINVANDU2ND.
                if (isConvert) {
                    if (unit2ndRate.compareTo(BigDecimal.ZERO) != 0) {
                        // Example: baseqty1 24 with a second-unit rate of 12 gives 2. The result
                        // is then rounded to the precision of unit2nd1.
                        qtyUnit2nd = BigDecimal.valueOf(baseQty.doubleValue() / unit2ndRate.doubleValue());
                        qtyUnit2nd = PrecisionAccountHelper.dealWithprecision(bill, "unit2nd1", rowindex,
                            qtyUnit2nd);
                        BigDecimalUtils.showBigDecimalErrorTip(bill, qtyUnit2nd, "qtyunit2nd1");
                        // Writing between beginInit and endInit keeps qtyunit2nd1 from raising its
                        // own change event and looping back here.
                        bill.beginInit();
                        bill.setValue("qtyunit2nd1", qtyUnit2nd, rowindex);
                        bill.endInit();
                    }
                }
                break;

            // A second-quantity change works back to the base and unit quantities only for the
            // U2ND_UINV or UINVANDU2ND direction.
            case "qtyunit2nd1": // 根据辅助数量计算主计量单位数量和数量
                BigDecimal unitRate =
                    getUnitRateConv((Long)material.getPkValue(), (Long)unit.getPkValue(),
                        baseUnit == null ? null : (Long)baseUnit.getPkValue());
                // A zero or missing unit rate, as returned by getUnitRateConv for an unknown
                // conversion, skips the back conversion.
                if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
                unitRate = unitRate.setScale(10);
                isConvert =
                    UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND
                        .getValue().equals(unitConvertDir);
                if (isConvert) {

                    // Example: second quantity 3 with aux rate 12 gives baseqty1 36. With a unit
                    // rate of 6, qty1 then becomes 6.
                    baseQty = qtyUnit2nd.multiply(unit2ndRate);
                    baseQty =
                        PrecisionAccountHelper.dealWithprecision(bill, "baseunit1", rowindex, baseQty);
                    // Divides at scale 10 with HALF_UP so repeating decimals do not throw. A zero
                    // unitRate (for example from a missing unit) ends the case before this point.
                    qty = baseQty.divide(unitRate, 10,
                        RoundingMode.HALF_UP);
                    qty = PrecisionAccountHelper.dealWithprecision(bill, "unit1", rowindex, qty);

                    BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
                    BigDecimalUtils.showBigDecimalErrorTip(bill, qty, "qty1");
                    // Both results are written inside one init block so that neither one sets off
                    // the quantity handlers again.
                    bill.beginInit();
                    bill.setValue("baseqty1", baseQty, rowindex);
                    bill.setValue("qty1", qty, rowindex);
                    bill.endInit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps baseqty1 in step with qty1 and unit1 on an after row through the rate from unit1 to
     * baseunit1. A missing material, unit or base unit leaves the rate null.
     */
    public void setAfterBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName,
        Object newValue) {
        BigDecimal baseQty = (BigDecimal)bill.getValue("baseqty1", rowindex);
        DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit1", rowindex);
        DynamicObject material = (DynamicObject)bill.getValue("material1", rowindex);
        DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
        BigDecimal qty = (BigDecimal)bill.getValue("qty1", rowindex);
        DynamicObject unit = (DynamicObject)bill.getValue("unit1", rowindex);

        BigDecimal unitRate = null;

        // The rate is worked out only when master material, unit and base unit are all present.
        if (masterMaterial != null && baseUnit != null && unit != null) {
            unitRate = getUnitRateConv((Long)masterMaterial.getPkValue(),
                (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
        }
        if (unitRate != null) {
            unitRate = unitRate.setScale(10, RoundingMode.HALF_UP);
        }
        switch (fieldName) {
            // qty1 case: the base quantity is the new quantity times the rate. Example: 2 at a
            // rate of 12 gives 24, which is then rounded to the base unit's precision.
            case "qty1":
                // If qty1 has been cleared, newValue is null, so the multiplication below would
                // not run on a value.
                qty = (BigDecimal)newValue;
                if (unitRate != null) {
                    baseQty = qty.multiply(unitRate);
                    baseQty = PrecisionAccountHelper.dealWithprecision(bill, "baseunit1", rowindex,
                        baseQty);
                }

                BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
                // This write is not inside an init block, unlike the aux converter's writes.
                bill.setValue("baseqty1", baseQty, rowindex);

                break;
            // unit1 case: first rounds the existing quantity to the new unit's precision, then
            // works out the base quantity again with the new unit's rate.
            case "unit1":
                unit = (DynamicObject)newValue;
                if (unit != null && qty != null) {
                    // Example: unit precision 2 with the default rounding turns a quantity of
                    // 2.345 into 2.35.
                    int precision = unit.getInt("precision");
                    String precisionaccountStr = unit.getString("precisionaccount");
                    // 默认四舍五入
                    int precisionaccount = RoundingMode.HALF_UP.ordinal();
                    if (!StringUtils.isEmpty(precisionaccountStr)) {
                        // precisionaccount is read as one of the legacy BigDecimal rounding
                        // constants.
                        precisionaccount = Integer.parseInt(precisionaccountStr);
                    }
                    // qty is read from the model before the unit change. An empty quantity is left
                    // as it is.
                    qty = qty.setScale(precision, precisionaccount);

                    BigDecimalUtils.showBigDecimalErrorTip(bill, qty, "qty1");
                    bill.setValue("qty1", qty, rowindex);
                }
                // The rate is worked out again from the new unit, because the rate calculated at
                // the start of the method may have used a different unit.
                if (masterMaterial != null && unit != null && baseUnit != null) {
                    unitRate = getUnitRateConv((Long)masterMaterial.getPkValue(),
                        (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
                }
                // When no rate or quantity is available, baseqty1 keeps its earlier value and is
                // written back unchanged.
                if (unitRate != null && qty != null) {
                    baseQty = qty.multiply(unitRate);
                }

                BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
                bill.setValue("baseqty1", baseQty, rowindex);
                break;
            default:
                break;
        }

    }

	private static void showQtyErrorTip(BigDecimal qtyAmount) {
		CommonUtils.showQtyErrorTip(qtyAmount);
	}

    /**
     * 转换率。
     *
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     */
    public BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {

        // Returns 1 for the same unit, numerator divided by denominator at 10 places for a defined
        // conversion, and 0 when no conversion exists or its numerator is 0.
        BigDecimal unitRate = null;
        // Any missing id gives no rate (null), which the callers test for.
        if (materialId == null || srcUnitId == null || desUnitId == null) {
            return null;
        } else if (srcUnitId.equals(desUnitId)) {
            unitRate = Constants.ONE;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);

            if (muConv != null && muConv.getInt("numerator") != 0) {
                // Example: numerator 1 and denominator 12 give 0.0833333333 after rounding HALF_UP
                // at scale 10.
                unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
                    new BigDecimal(muConv.getInt("denominator")), 10,
                    RoundingMode.HALF_UP);
            }
        }
        // Callers treat this zero as "no rate" and skip the conversion.
        if (unitRate == null) {
            unitRate = Constants.ZERO;
        }
        return unitRate;
    }

    /**
     * 从其他单据打开时，切换组织清除部门、操作组和操作员
     * 
     * @param newValue
     */
    private void changeOrg(Object newValue) {
        // Clears dept, operator group and operator on an org change only when the form was opened
        // with both the sourceformid and orgViewType custom parameters.
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas != null && customParas.get("sourceformid") != null
            && customParas.get("orgViewType") != null) {
            this.getModel().setValue("dept", null);
            this.getModel().setValue("operatorgroup", null);
            this.getModel().setValue("operator", null);
        }
    }

    /**
     * 操作员改变时，带出作业组，并根据操作员所属部门带出部门
     * 
     * @param propName
     *
     */
    private void changeOperator(DynamicObject operator, String propName) {
        // A cleared operator also clears its group and dept, without events.
        if (operator == null) {
            setValue("operatorgroup", null, false);
            setValue("dept", null, false);
        } else {
            // The operator is reloaded from cache so that its group and user can be read. Its
            // operatorgrpid becomes the operator group.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(),
                "bd_operator");
            setValue("operatorgroup", operator.get("operatorgrpid"), false);

            // 根据当前选取的操作员反推部门
            DynamicObject org = this.getOrgDyc();
            // 里面数据可能有多个,是要从计算后返回结果去取;
            // 1)取业务单元的部门
            // 2)取当前用户的部门
            // 取业务单元的部门
            List<Long> deptids =
                OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long)org.getPkValue(), false);
            // The dept is chosen the same way as in initDeptByOperator: the first user department
            // among the org's admin orgs, or the user's first department when the org has none.
            if (deptids != null && deptids.size() > 0) {
                // 从用户设置的部门中取
                List<Long> userdeptIds = UserServiceHelper.getUserDepartment(
                    (Long)operator.getDynamicObject("operatorid").getPkValue(), false);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    for (Long deptId : userdeptIds) {
                        if (deptids.contains(deptId)) {
                            setValue("dept", deptId, false);
                            break;
                        }
                    }
                }
            } else {
                List<Long> userdeptIds = UserServiceHelper.getUserDepartment(
                    (Long)operator.getDynamicObject("operatorid").getPkValue(), false);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    Long deptId = userdeptIds.get(0);
                    setValue("dept", deptId, false);
                }
            }
        }
    }

    /**
     * 作业组清空时，清空操作员
     * 
     * @param operatorGroup
     */
    private void changeOperatorGroup(DynamicObject operatorGroup) {
        // Clearing the operator group also clears the operator, without raising an operator
        // change. Choosing a group leaves the operator untouched.
        if (operatorGroup == null) {
            setValue("operator", null, false);
        }
    }

    /**
     * 部门改变
     */
    private void changeDept(DynamicObject operatorDept) {

    }

    /**
     * 业务日期改变时，校验是否超出允许提前录单或事后补录期限，未超出则更新过账日期
     */
    private void changeBizData(Object newValue) {
        // Checks a new business date against the allowed days before and after now, for the org.
        // Within the limits it moves the book date. Outside them it shows an error and leaves the
        // book date as it was.
        String formId = this.getModel().getDataEntityType().getName();
        // 初始库存单不需要校验
        if ("im_initbill".equals(formId)) {
            return;
        }
        // Clearing the business date neither checks nor changes the book date.
        Date bizDate = (Date)newValue;
        if (bizDate == null) {
            return;
        }

        // 库存组织缺少，不发后续事件
        DynamicObject org = this.getOrgDyc();
        // 获取名称
        LocaleString bizTimeName = this.getModel().getDataEntityType().findProperty("biztime")
            .getDisplayName();

        // 默认当前时间
        Date now = new Date();
        // Day gaps are counted in the org's time zone, or in the system zone when the org has
        // none.
        TimeZone orgZone = getOrgZone(org);

        if (orgZone == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "获取组织时区和系统时区有误，请联系管理员！", "ImTransformBillEditPlugin_1",
                "scmc-im-formplugin"));
            return;
        }

        int fallowDays = 0;
        int differDays = 0;
        boolean before = false;

        // 如果是提前录入
        if (now.before(bizDate)) {
            // A future business date reads the allowed days-in-advance value, fallowbeforedays,
            // from the application parameter for the org.
            Object beforeDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q",
                getOrgViewType(), (Long)org.getPkValue(), "fallowbeforedays");
            // The gap from DaysCalcHelper is made non-negative, so the order of the dates does not
            // matter for the comparison below.
            differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
            differDays = Math.abs(differDays);
            // A missing parameter counts as 0, so any nonzero gap in that direction is rejected.
            fallowDays = Integer.parseInt((beforeDays == null) ? "0" : beforeDays.toString());
            before = true;
        } else if (now.after(bizDate)) {
            // A past business date reads the allowed days-after value, fallowafterdays, instead. A
            // date exactly equal to now takes neither branch and keeps a gap of 0.
            Object afterDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q",
                getOrgViewType(), (Long)org.getPkValue(), "fallowafterdays");
            differDays = DaysCalcHelper.differentDays(bizDate, now, orgZone.toZoneId());
            differDays = Math.abs(differDays);
            fallowDays = Integer.parseInt((afterDays == null) ? "0" : afterDays.toString());
        }
        // Example: the allowed days in advance is 2 and the business date is 3 days ahead, so 3 >
        // 2 shows the error. A gap of 2 passes and updates the book date.
        if (differDays > fallowDays) {
            // The message names the limit that was exceeded: days in advance for future dates,
            // days after for past ones.
            String tip = before
                ? ResManager.loadKDString("允许提前录单期限", "ImBillPropChanged_16",
                    "scmc-im-formplugin")
                : ResManager.loadKDString("允许事后补录期限", "ImBillPropChanged_17",
                    "scmc-im-formplugin");
            this.getView().showErrorNotification(
                IMStringUtils.append(bizTimeName.getLocaleValue(),
                    String.format(ResManager.loadKDString("超出%s。如仍需提交单据，请到系统参数中修改相关设置。",
                        "ImTransformBillEditPlugin_2", "scmc-im-formplugin"), tip)));

        } else {
            changeBookDate(bizDate);
        }

    }

    // 业务日期改变时更新过账日期，参数未启用时，早于封账日期则取封账日期次日
    private void changeBookDate(Date bizDate) {
        // Sets bookdate from the business date. While parameter INV0004 is off, a date on or
        // before the close date moves to the day after the close date.
        String formId = this.getModel().getDataEntityType().getName();
        Date bookDate = bizDate;
        boolean enable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam",
            "INV0004");
        if (!enable) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            // No close-date map means no close date applies, so the book date equals the business
            // date.
            Map<String, Object> closeDateMap = CloseDateHelper.getCloseDateMap(formId, bill);
            if (null != closeDateMap) {
                Date closeDate = (Date)closeDateMap.get("closeDate");
                Date addDate = DateUtils.addOneDay(closeDate);
                // Example: close date the 31st gives addDate the 1st. A business date of the 28th
                // books on the 1st, and a business date of the 2nd books on the 2nd.
                if (bizDate.before(addDate)) {// 业务日期前于封账日期就要调整入账日期
                    bookDate = addDate;
                }

            }
        }

        this.getModel().setValue("bookdate", bookDate);

    }

    /**
     * Returns the zone named by the org's timezone number, or the system zone when the org has
     * none.
     */
    protected TimeZone getOrgZone(DynamicObject org) {
        TimeZone timeZone = null;
        DynamicObject timezone = org.getDynamicObject("timezone");
        if (timezone == null) {
            timeZone = this.getSysTimezone();
        } else {
            String timeArea = timezone.getString("number");
            // TimeZone.getTimeZone returns GMT for an id it does not know, rather than null.
            timeZone = TimeZone.getTimeZone(timeArea);
        }
        return timeZone;
    }

    /**
     * Reads the system time zone through the integration service and builds it from its number.
     */
    protected TimeZone getSysTimezone() {
        DynamicObject sysTimezoneMeta = service.getSysTimezone();
        String timeArea = sysTimezoneMeta.getString("number");
        return TimeZone.getTimeZone(timeArea);
    }

    /**
     * 仓库改变时清空货位，并根据仓库是否启用货位设置货位是否可编辑
     * 
     * @param valueSet
     */
    private void changeWarehouse(ChangeData[] valueSet) {
        // Each changed row whose warehouse object differs is handled on its own. The location is
        // cleared and then its editability follows the new warehouse.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // This compares references, so any replacement object counts as a change, even one
            // with the same pk.
            if (newValue != oldValue) {
                int rowindex = valueSet[i].getRowIndex();
                // 清空当前分录的货位信息
                getModel().setValue("location", null, rowindex);
                // A cleared warehouse locks location, as does a warehouse that has isopenlocation
                // off.
                if (newValue != null) {
                    boolean isopenlocation =
                        ((DynamicObject)newValue).getBoolean("isopenlocation");
                    if (isopenlocation) {
                        getView().setEnable(true, rowindex,
                            new String[] {"location"});
                    } else {
                        getView().setEnable(false, rowindex,
                            new String[] {"location"});
                    }
                } else {
                    getView().setEnable(false, rowindex,
                        new String[] {"location"});
                }
            }
        }

    }

    /**
     * Sets the business type that maps to the new bill type. A cleared bill type, a form with no
     * business types, or no mapping leaves biztype untouched.
     */
    private void changeBillType(DynamicObject billType) {

        if (billType == null) {
            return;
        }
        String formId = this.getModel().getDataEntityType().getName();

        DynamicObject bizType = null;
        // 获取表单下所有业务类型
        List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
        // The mapping is looked up only when the form has at least one business type.
        if (!bizTypes.isEmpty()) {
            bizType = BizTypeHelper.getBizTypeByBillType(formId, billType);
        }

        if (bizType != null) {
            this.getModel().setValue("biztype", bizType.getPkValue());
        }
    }

    /**
     * 分录中物料改变后，更新物料版本。
     *
     * @param materialInvInfo 库存信息，可能为空
     */
    private void update2Version(DynamicObject materialInvInfo, int rowIndex, String version) {
        // A cleared material clears the version field given by name, either mversion or mversion1.
        if (materialInvInfo == null) {
            getModel().setValue(version, null, rowIndex);
            return;
        }

        try {

            // Asks the bd IMasterDataService for the version id of the master material, given as
            // masterid_id.
            String versionId = (String)DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataService", "getVersionByMaterial",
                new Object[] {materialInvInfo.getLong("masterid_id")});
            // A blank or "0" version id clears the field. Any other value is parsed and set as a
            // Long.
            if (StringUtils.isNotBlank(versionId) && !"0".equals(versionId)) {
                getModel().setValue(version, Long.valueOf(versionId), rowIndex);
            } else {
                getModel().setValue(version, null, rowIndex);
            }
        } catch (Exception e) {
            // Any failure of the service call, including a bad number, becomes a business error
            // asking the user to try again.
            throw new KDBizException(
                ResManager.loadKDString("查询物料版本服务错误,请稍后再试", "ImTransformBillEditPlugin_3",
                    "scmc-im-formplugin"));
        }
    }

    /**
     * Returns the header org, or throws a business error asking for one. changeBizData and
     * changeOperator depend on this.
     */
    private DynamicObject getOrgDyc() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择主业务组织",
                "ImTransformBillEditPlugin_7", "scmc-im-formplugin"));
        }
        return org;
    }

    /**
     * Chooses the grid for changeProduceDateForAll: producedate belongs to billentry and any other
     * key to afterentity.
     */
    private void changeProduceDate(Object oldValue, Object newValue, int rowIndex,
        String propName) {

        String entry = "billentry";
        if (!propName.equals("producedate")) {
            entry = "afterentity";
        }
        this.changeProduceDateForAll(oldValue, (Date)newValue, rowIndex, propName, entry);

    }

    /**
     * @param date 产品日期
     * @param rowIndex
     */
    private void changeProduceDateForAll(Object oldValue, Date date, int rowIndex, String key,
        String entryName) {
        // A cleared production date does nothing: the expiry date stays and no check runs.
        if (date == null) {
            return;
        }

        String materialKey = "material"; // 物料
        if ("producedate1".equals(key)) {
            materialKey = "material1";
        }

        // Only materials with shelf-life management are checked. A row without a material or
        // without that setting keeps whatever dates the user entered.
        DynamicObject materialInvInfo =
            (DynamicObject)this.getModel().getValue(materialKey, rowIndex);
        if (materialInvInfo == null) {
            // 物料为空，不往下执行
            return;
        }

        if (!materialInvInfo.getBoolean("enableshelflifemgr")) {
            // 未启用保质期管理，不往下执行
            return;
        }

        // 不需要根据产品日期计算到期日时，直接判断产品日期是否超过到期日。
        if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
            // When the expiry is not worked out from the production date, the production date is
            // only checked against the current expiry. checkShelflifeDate clears the production
            // date if the expiry comes earlier.
            Date expirydate = null;
            if ("producedate".equals(key)) {
                expirydate =
                    (Date)this.getModel().getValue("expirydate", rowIndex);
            } else {
                expirydate =
                    (Date)this.getModel().getValue("expirydate1", rowIndex);
            }
            checkShelflifeDate(date, expirydate, rowIndex, key, materialInvInfo);
            return;
        }
        String shelflifeUnit = materialInvInfo.getString("shelflifeunit"); // 保质期单位
        int shelflife = materialInvInfo.getInt("shelflife"); // 保质期
        String calculationForEndDate =
            materialInvInfo.getString("calculationforenddate"); // 到期日计算方式
        String leadTimeUnit = materialInvInfo.getString("leadtimeunit"); // 前置期单位
        int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin"); // 前置期(入库)
        int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout"); // 前置期(出库)

        // Adds the material's shelf life to the production date by the end-date calculation method
        // to get the expiry date.
        Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date,
            calculationForEndDate);

        // An expiry earlier than the production date points to inconsistent material settings. The
        // error names the row counted from 1, and the production date is cleared.
        if (expirydate.before(date)) { // 如果计算的到期日比生产日期还早，提示错误
            String newExpirydateStr = this.getDateStr(expirydate);
            String newProduceDateStr = this.getDateStr(date);
            String msg = String.format(
                ResManager.loadKDString(
                    "第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
                    "ImTransformBillEditPlugin_6", "scmc-im-formplugin"),
                rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr,
                newProduceDateStr);
            getView().showErrorNotification(msg);
            // 清空产品日期
            this.setValue(key, null, rowIndex, false);
            return;
        }
        String billName = getModel().getDataEntityType().getName();
        // Lead time depends on whether this grid counts as outbound, inbound or both for the bill.
        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
        int dateOfOverdue = 0;
        // When the grid counts as both, the larger lead time is used. Example: inbound 5 and
        // outbound 10 give 10.
        if (isOutBill && isInBill) {
            dateOfOverdue =
                dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
        } else if (isOutBill) {
            dateOfOverdue = dateOfOverdueForOut;
        } else if (isInBill) {
            dateOfOverdue = dateOfOverdueForIn;
        }

        // 已经过期的日期
        Date overdueDate =
            ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, expirydate);
        // If now is past the date ShelfLifeDateUtil derives from the expiry and the lead time, the
        // user is asked before the expiry is written.
        Date nowDate = new Date();
        boolean dateOver = nowDate.after(overdueDate); // 比较过期的日期是否比当前日期早

        if (dateOver) {
            // The confirm carries its row data as JSON. Dates are yyyy-MM-dd strings, which
            // setDate parses back with parseDate.
            List<Map<String, Object>> alertMsgList = new ArrayList<Map<String, Object>>(2);
            Map<String, Object> params = new HashMap<String, Object>(16);
            String dateStr = this.getDateStr(date);
            String oldDateStr = this.getDateStr((Date)oldValue);
            String expirydateStr = this.getDateStr(expirydate);
            params.put("oldProduceDate", oldDateStr);
            params.put("newProduceDate", dateStr);
            params.put("newExpirydate", expirydateStr);
            params.put("index", rowIndex);
            // changeKey tells setDate whether the change came from producedate or producedate1.
            params.put("changeKey", key);
            alertMsgList.add(params);
            // The callback id "producedate" sends the answer to the producedate case in setDate.
            // Yes writes the new expiry, and any other answer clears both dates.
            ConfirmCallBackListener cb = new ConfirmCallBackListener("producedate", this);
            String msg = String.format(
                ResManager.loadKDString("第%1$s行的物料[%2$s]到期日期为[%3$s],即将过期或者已经过期，是否允许录入？",
                    "ImTransformBillEditPlugin_5", "scmc-im-formplugin"),
                rowIndex + 1, materialInvInfo.get("masterid.name"), expirydateStr);
            getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb,
                null, SerializationUtils.toJsonString(alertMsgList));
        } else {
            // 根据字段ID判断设置的是主还是子
            if ("producedate".equals(key)) {
                // When the material is not yet due, the worked-out expiry is written at once
                // without an event.
                this.setValue("expirydate", expirydate, rowIndex, false);

            } else {
                this.setValue("expirydate1", expirydate, rowIndex, false);
            }
        }

    }

    /**
     * Chooses the grid for changeExpirydateForAll: expirydate belongs to billentry and any other
     * key to afterentity.
     */
    private void changeExpirydate(Object oldValue, Object newValue, int rowIndex, String propName) {

        String entry = "billentry";
        if (!propName.equals("expirydate")) {
            entry = "afterentity";
        }
        this.changeExpirydateForAll(oldValue, (Date)newValue, rowIndex, propName, entry);

    }

    /**
     * 到期日期改变：根据物料保质期设置计算生产日期；到期日标准下到期日期小于生产日期时提示并恢复原值。
     * 
     * @param date 到期日期
     * @param rowIndex
     */
    private void changeExpirydateForAll(Object oldValue, Date date, int rowIndex, String key,
        String entryName) {

        // A cleared expiry does nothing, and the production date stays.
        if (date == null) {
            return;
        }
        String materialKey = "material"; // 物料
        String producedateKey = "producedate";
        if ("expirydate1".equals(key)) {
            materialKey = "material1";
            producedateKey = "producedate1";
        }
        DynamicObject materialInvInfo =
            (DynamicObject)this.getModel().getValue(materialKey, rowIndex);
        if (materialInvInfo == null) {
            // 物料为空，不往下执行
            return;
        }
        // Materials without shelf-life management accept any expiry date without a check.
        if (materialInvInfo.getBoolean("enableshelflifemgr") == false) {
            // 未启用保质期管理，不往下执行
            return;

        }
        // 不需要根据到期日期计算生产日期时，直接判断到期日期是否小于生产日期。
        if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
            // When the production date is not worked out from the expiry, the new expiry is only
            // checked against the current production date.
            Date oldProducedate = (Date)this.getModel().getValue(producedateKey, rowIndex);
            checkShelflifeDate(oldProducedate, date, rowIndex, key, materialInvInfo);
            return;
        }
        // 保质期天数计算方式
        String shelflifeUnit = materialInvInfo.getString("shelflifeunit"); // 保质期单位
        int shelflife = materialInvInfo.getInt("shelflife"); // 保质期
        String calculationForEndDate =
            materialInvInfo.getString("calculationforenddate"); // 到期日计算方式

        Date oldProducedate = (Date)this.getModel().getValue(producedateKey, rowIndex);
        Date producedate = oldProducedate;
        // For any method other than "2", the production date is worked back by applying the
        // negated shelf life to the expiry. For example, a shelf life of 30 is applied as -30.
        if (!"2".equals(calculationForEndDate)) { // 非到期日标准时，根据到期日期反算生产日期
            producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -1 * shelflife, date,
                calculationForEndDate);
        } else { // 如果是到期日标准。
            // With method "2" the production date is kept and only checked. An expiry before it is
            // refused, while an empty production date skips the check.
            if (producedate != null && date.before(producedate)) { // 只有在生产日期不为空的情况下判断。
                Date oldExpirydate = (Date)oldValue;
                // 旧的到期日期早于生产日期时，不恢复。
                if (oldExpirydate != null && oldExpirydate.before(producedate)) {
                    // An old expiry that was itself before the production date is not restored, so
                    // the field ends up empty.
                    oldExpirydate = null;
                }

                String newExpirydateStr = this.getDateStr(date);
                String newProduceDateStr = this.getDateStr(producedate);
                String msg = String.format(
                    ResManager.loadKDString(
                        "第%1$s行的物料[%2$s]到期日期[%3$s]小于生产日期[%4$s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置",
                        "ImTransformBillEditPlugin_6", "scmc-im-formplugin"),
                    rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr,
                    newProduceDateStr);
                getView().showErrorNotification(msg);
                // The refused expiry is replaced by the restored old value, or by null, without an
                // event.
                setValue(key, oldExpirydate, rowIndex, false);
                return;
            }
        }

        // Even a single row goes through the list-based confirm, so the lead-time check and the
        // production date write live in one place.
        List<Map<Object, Object>> confirmList = new ArrayList<Map<Object, Object>>(2);
        Map<Object, Object> confirmMap = new HashMap<Object, Object>(16);
        confirmMap.put("entryIndex", rowIndex);
        confirmMap.put("key", key);
        confirmMap.put("entryName", entryName);
        confirmMap.put("materialInvInfo", materialInvInfo);
        confirmMap.put("oldExpiryDate", oldValue);
        confirmMap.put("expiryDate", date);
        confirmMap.put("produceDate", producedate);
        confirmList.add(confirmMap);
        showExpiryDateConfirm(confirmList);
    }

    /**
     * 到期日的确认
     * 
     * @param confirmList
     */
    protected void showExpiryDateConfirm(List<Map<Object, Object>> confirmList) {
        // For each entry, either writes the production date or adds a due-soon notice. All notices
        // are then shown in one confirm with the callback id "expirydate".
        StringBuilder alertMsg = new StringBuilder();
        List<Map<String, Object>> alertMsgList = new ArrayList<Map<String, Object>>(16);
        for (int i = 0; i < confirmList.size(); i++) {
            Map<Object, Object> confirmMap = confirmList.get(i);
            int rowIndex = (Integer)confirmMap.get("entryIndex");
            String key = (String)confirmMap.get("key");
            String entryName = (String)confirmMap.get("entryName");
            DynamicObject materialInvInfo =
                (DynamicObject)confirmMap.get("materialInvInfo");
            Object oldExpiryDate = confirmMap.get("oldExpiryDate");
            Date newExpiryDate = (Date)confirmMap.get("expiryDate");
            Date producedate = (Date)confirmMap.get("produceDate");
            // A null expiry ends the whole method, including the confirm for rows already
            // gathered.
            if (newExpiryDate == null) {
                return;
            }
            // 出入库前置期天数
            String billName = getModel().getDataEntityType().getName();
            boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
            boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
            String leadTimeUnit = materialInvInfo.getString("leadtimeunit"); // 前置期单位
            int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin"); // 天数(入库)
            int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout"); // 天数(出库)
            int dateOfOverdue = 0;
            // Same lead-time choice as in changeProduceDateForAll: the larger value when the grid
            // counts as both inbound and outbound.
            if (isOutBill && isInBill) {
                dateOfOverdue =
                    dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut
                        : dateOfOverdueForIn;
            } else if (isOutBill) {
                dateOfOverdue = dateOfOverdueForOut;
            } else if (isInBill) {
                dateOfOverdue = dateOfOverdueForIn;
            }

            // 已经过期的日期 - 与当前日期做比较
            Date overdueDate =
                ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
            Date nowDate = new Date();
            boolean dateOver = nowDate.after(overdueDate); // 比较过期的日期是否比当前日期早

            // A material past its lead-time date is only queued for the confirm here. Its
            // production date is written in setDate if the user answers Yes.
            if (dateOver) {
                Map<String, Object> params = new HashMap<String, Object>(16);
                String dateStr = this.getDateStr(newExpiryDate);
                String oldDateStr = this.getDateStr((Date)oldExpiryDate);
                String producedateStr = this.getDateStr(producedate);
                params.put("newProduceDate", producedateStr);
                // This entry holds the old expiry, as yyyy-MM-dd text.
                params.put("oldProduceDate", oldDateStr);
                params.put("newExpirydate", dateStr);
                params.put("index", rowIndex);
                params.put("changeKey", key);
                alertMsgList.add(params);
                String msg = String.format(
                    ResManager.loadKDString("第%1$s行的物料[%2$s]到期日期为[%3$s],即将过期或者已经过期，是否允许录入？",
                        "ImTransformBillEditPlugin_5", "scmc-im-formplugin"),
                    rowIndex + 1, materialInvInfo.get("masterid.name"), dateStr);
                alertMsg.append(msg);

            } else {
                // 根据字段ID判断设置的是主还是子
                if ("expirydate".equals(key)) {
                    // A material that is not yet due gets its worked-out production date right
                    // away, without an event.
                    this.setValue("producedate", producedate, rowIndex, false);

                } else {
                    this.setValue("producedate1", producedate, rowIndex, false);
                }
            }
        }
        // The confirm appears only if at least one row was due. Its custom value carries every
        // queued row as JSON.
        if (alertMsg.length() > 0) {
            ConfirmCallBackListener cb = new ConfirmCallBackListener("expirydate", this);
            getView().showConfirm(
                ResManager.loadKDString("存在即将过期或者已经过期物料", "ImBillPropChanged_12",
                    "scmc-im-formplugin"),
                alertMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                SerializationUtils.toJsonString(alertMsgList));
        }
    }

    /**
     * 日期转化为字符串
     */
    protected String getDateStr(Date date) {
        // Formats a date as yyyy-MM-dd in the JVM's default zone, and returns null for null. A new
        // formatter is built on each call.
        String dateStr = null;
        if (date == null) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = sd.format(date);
        return dateStr;
    }

    /**
     * Parses yyyy-MM-dd text back into a Date. Blank text gives null, and bad text becomes a
     * business error.
     */
    protected Date parseDate(String dateStr) {
        Date date = null;
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = sd.parse(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(
                ResManager.loadKDString("日期转换错误，请联系管理员处理！", "ImTransformBillEditPlugin_4",
                    "scmc-im-formplugin"));
        }
        return date;
    }

    /**
     * Handles the answers of every confirm opened here: new matching rules, old matching rules and
     * the shelf-life date prompts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // New matching-rule answers are handled entirely by MatchingRuleOutNewHelper, before the
        // business type is read.
        if ("cb_matchruleout_new".equals(callBackId)) {
            MatchingRuleOutNewHelper.confirmCallBack(this.getView(), e);
            return;
        }
        MessageBoxResult result = e.getResult();
        // The business type number is later passed to afterentityChange. It stays "" when the bill
        // has no business type.
        DynamicObject biztype = getModel().getDataEntity().getDynamicObject("biztype");
        String number = "";
        if (biztype != null) {
            number = biztype.getString("number");
        }
        String customVaule = e.getCustomVaule();
        // Old matching rules: Yes inserts the matched rows into the before entry, and any other
        // answer resets the matching cache.
        if ("bar_matchingrule".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                if (!StringUtils.isEmpty(customVaule)) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> entryInfoList =
                        (List<Map<String, Object>>)SerializationUtils.fromJsonString(customVaule,
                            ArrayList.class);
                    String formId = this.getModel().getDataEntityType().getName();
                    boolean after = false;
                    // An empty row list inserts nothing, even after a Yes.
                    if (entryInfoList.size() > 0) {
                        new MatchingRuleOutOldTransFormHelper(this).insertEntry(entryInfoList, after,
                            formId);
                    }
                }
            } else {
                // 不执行，则 不进行分录的选择
                MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
            }
            return;
        } else {
            // Every other callback id is treated as a date prompt whose custom value is the JSON
            // row list built when the confirm was opened.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entryInfoList =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(customVaule,
                    ArrayList.class);
            setDate(number, callBackId, result, entryInfoList);
        }
    }

    /**
     * @param number
     * @param callBackId
     * @param result
     * @param entryInfoList
     */
    private void setDate(String number, String callBackId, MessageBoxResult result,
        List<Map<String, Object>> entryInfoList) {
        // Applies each row of a date prompt according to the callback id, which is one of the
        // lot-date, production-date and expiry-date confirms.
        for (Map<String, Object> params : entryInfoList) {
            // index is the billentry or afterentity row the prompt was raised for.
            int rowIndex = (Integer)params.get("index");
            // 选择否的情况下 子单据体的设置是否需要变化 true 是，false 否
            boolean change = afterentityChange(rowIndex, number);
            // changeKey is set by the production and expiry date prompts. The lot prompt uses
            // isAfter instead.
            String changeKey = (String)params.get("changeKey");
            // The dates arrive as yyyy-MM-dd strings from JSON. A missing value stays null, and
            // parseDate returns null for it.
            Date newExpirydate = parseDate((String)params.get("newExpirydate"));
            Date newProducedate = parseDate((String)params.get("newProduceDate"));
            switch (callBackId) {
                // 批号带出保质期日期的确认
                case "MaterialLifeDate":
                    // isAfter picks the 1-suffixed date fields for a lot changed on an after row.
                    Boolean isAfter = (Boolean)params.get("isAfter");
                    String producedateId = "producedate";
                    String expirydateId = "expirydate";
                    if (isAfter) {
                        producedateId = "producedate1";
                        expirydateId = "expirydate1";
                    }
                    // Yes writes both dates found for the lot. Any other answer clears both.
                    if (MessageBoxResult.Yes.equals(result)) {
                        // 到期日期设置成新的日期
                        this.setValue(expirydateId, newExpirydate, rowIndex, false);
                        this.setValue(producedateId, newProducedate, rowIndex, false);
                    } else {
                        this.setValue(producedateId, null, rowIndex, false);
                        this.setValue(expirydateId, null, rowIndex, false);
                    }
                    break;
                // Yes writes the worked-out expiry. The production date the user typed is already
                // in the model.
                case "producedate":
                    // 生产日期录入后，如果点击否，则到期日期和生产日期均清空
                    if (MessageBoxResult.Yes.equals(result)) {
                        // 到期日期设置成新的日期
                        // 根据字段ID判断设置的是主还是子
                        if ("producedate".equals(changeKey)) {
                            this.setValue("expirydate", newExpirydate, rowIndex,
                                false);
                            // For a billentry change, the after row with the same index also gets
                            // the expiry when afterentityChange allows it.
                            if (change) {
                                this.setValue("expirydate1", newExpirydate, rowIndex,
                                    false);
                            }
                        } else {
                            this.setValue("expirydate1", newExpirydate, rowIndex,
                                false);

                        }
                    } else {
                        // 生产日期为空，则改变的是主或者是子分录
                        if ("producedate".equals(changeKey)) {
                            this.setValue("producedate", null, rowIndex, false);
                            this.setValue("expirydate", null, rowIndex, false);
                        } else {
                            this.setValue("producedate1", null, rowIndex, false);
                            this.setValue("expirydate1", null, rowIndex, false);

                        }
                    }
                    break;
                case "expirydate":

                    // The production date was worked back from the expiry when the prompt was
                    // built. Yes writes it, and any other answer clears both dates.
                    Date newProduceDate = parseDate((String)params.get("newProduceDate"));
                    if (MessageBoxResult.Yes.equals(result)) {
                        // 根据字段ID判断设置的是主还是子
                        if ("expirydate".equals(changeKey)) {
                            this.setValue("producedate", newProduceDate, rowIndex,
                                false);
                            // Mirrors the production date onto the matching after row under the
                            // same afterentityChange rule.
                            if (change) {
                                this.setValue("producedate1", newProduceDate,
                                    rowIndex, false);
                            }
                        } else {
                            this.setValue("producedate1", newProduceDate, rowIndex,
                                false);

                        }
                    } else {
                        // 根据字段ID判断设置的是主还是子
                        if ("expirydate".equals(changeKey)) {
                            this.setValue("producedate", null, rowIndex, false);
                            this.setValue("expirydate", null, rowIndex, false);
                        } else {
                            this.setValue("producedate1", null, rowIndex, false);
                            this.setValue("expirydate1", null, rowIndex, false);

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 选择否的情况下 子单据体的设置是否需要变化 true 是，false 否
     */
    private boolean afterentityChange(int rowIndex, String biztypeNumber) {
        // 1、组装单、拆卸单、不需要变化
        String entityName = this.getModel().getDataEntityType().getName();
        // Assembly and disassembly bills never copy dates into after rows.
        List<String> notChangeAfterDateList = new ArrayList<String>(2);
        notChangeAfterDateList.add("im_assembbill");
        notChangeAfterDateList.add("im_disassemblebill");
        if (notChangeAfterDateList.contains(entityName)) {
            return false;
        }
        // 2、 其他单据，子分录没有对应行，则不变化
        boolean change = false;
        // Business type number "510" is the one listed type whose after rows are not changed.
        List<String> biztypeNumberList = new ArrayList<String>(2); // 不变化的业务类型编码
        biztypeNumberList.add("510");
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        // An after row exists when the afterentity row count is at least rowIndex + 1. For
        // example, row 2 needs three after rows.
        boolean exist = entryRowCount >= rowIndex + 1;
        if (exist) { // 存在对应行时，业务类型不是510才变化
            return !biztypeNumberList.contains(biztypeNumber);
        }
        // Without a matching after row, nothing is copied.
        return change;
    }

    /**
     * 处理序列号，包括查看录入和导入
     * 
     * @param evt
     */
    private void handleSNNumber(ItemClickEvent evt) {

        // Opens the serial-number page for the single selected billentry row. It stops with a tip
        // when zero or several rows are selected, when the row has no material, or when the
        // material has no serial management.
        IDataModel model = this.getModel();
        MainEntityType billtypeEntity = model.getDataEntityType(); // 单据类型
        String billtype = billtypeEntity.getName(); // 单据标识
        String itemKey = evt.getItemKey();
        // 获取当前选中的分录行
        String entryName = "billentry";
        EntryGrid billentry = (EntryGrid)this.getView().getControl(entryName);
        int[] selectRows = billentry.getSelectRows();
        if (selectRows.length != 1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin"));
            return;
        }

        DynamicObject entry =
            (DynamicObject)model.getEntryEntity(entryName).get(selectRows[0]);
        DynamicObject material = entry.getDynamicObject("material");
        // SerialNumberHelper chooses which quantity field of the entry counts serials, starting
        // from baseqty, and then the unit field that goes with it.
        String serialQtyKey =
            SerialNumberHelper.getSerialQtyKey(billtype, entryName, (Long)model.getDataEntity().getPkValue(), "baseqty");
        String serialUnitKey =
            SerialNumberHelper.getSerialUnitKey(billtypeEntity, entryName, serialQtyKey);
        DynamicObject unit = entry.getDynamicObject(serialUnitKey);
        BigDecimal qty = entry.getBigDecimal(serialQtyKey);
        // 仓库和货位参数
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        // A missing warehouse or location is passed as id 0.
        long warehouseId = (warehouse == null) ? 0 : (Long)warehouse.getPkValue();
        DynamicObject location = entry.getDynamicObject("location");
        long locationId = (location == null) ? 0 : (Long)location.getPkValue();
        // 必要的参数检验
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。",
                "MaterialIsNull", "scmc-im-formplugin"));
            return;
        }
        // Materials without enableserial are refused before any page opens.
        if (material.getBoolean("enableserial") == false) {
            this.getView().showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。",
                "UnEnableSerialCanNotHandleSerialNumber", "scmc-im-formplugin"));
            return;
        }

        commonhandleSerialNumber(itemKey, entryName, entry, material, unit, qty, warehouseId,
            locationId);

    }

    // 处理子单据体序列号，包括查看录入和导入
    private void handleSubSNNumber(ItemClickEvent evt) {

        // Same steps as handleSNNumber, but for the selected afterentity row with the 1-suffixed
        // fields.
        IDataModel model = this.getModel();
        MainEntityType billtypeEntity = model.getDataEntityType(); // 单据类型
        String billtype = billtypeEntity.getName(); // 单据标识
        String itemKey = evt.getItemKey();
        // 获取当前选中的分录行
        String entryName = "afterentity";
        EntryGrid billentry = (EntryGrid)this.getView().getControl(entryName);
        int[] selectRows = billentry.getSelectRows();
        if (selectRows.length != 1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin"));
            return;
        }

        DynamicObject entry =
            (DynamicObject)model.getEntryEntity(entryName).get(selectRows[0]);
        DynamicObject material = entry.getDynamicObject("material1");
        // The quantity key starts from baseqty1 for after rows.
        String serialQtyKey = SerialNumberHelper.getSerialQtyKey(billtype, entryName,
            (Long)model.getDataEntity().getPkValue(), "baseqty1");

        String serialUnitKey =
            SerialNumberHelper.getSerialUnitKey(billtypeEntity, entryName, serialQtyKey);
        DynamicObject unit = entry.getDynamicObject(serialUnitKey);
        BigDecimal qty = entry.getBigDecimal(serialQtyKey);
        // 仓库和货位参数
        DynamicObject warehouse = entry.getDynamicObject("warehouse1");
        long warehouseId = (warehouse == null) ? 0 : (Long)warehouse.getPkValue();
        DynamicObject location = entry.getDynamicObject("location1");
        long locationId = (location == null) ? 0 : (Long)location.getPkValue();
        // 必要的参数检验
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。",
                "MaterialIsNull", "scmc-im-formplugin"));
            return;
        }
        if (material.getBoolean("enableserial") == false) {
            this.getView().showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。",
                "UnEnableSerialCanNotHandleSerialNumber", "scmc-im-formplugin"));
            return;
        }
        commonhandleSerialNumber(itemKey, entryName, entry, material, unit, qty, warehouseId,
            locationId);
    }

    /**
     * 序列号共用处理方法
     * 
     * @param itemKey
     * @param entryName
     * @param entry
     * @param material
     * @param unit
     * @param qty
     * @param warehouse
     * @param location
     */
    private void commonhandleSerialNumber(String itemKey, String entryName, DynamicObject entry,
        DynamicObject material, DynamicObject unit, BigDecimal qty, Long warehouse, Long location) {
        // Builds the serial page parameters. A new, unsaved bill may still check serials using the
        // upstream relation. Every other case needs a saved bill, a saved entry and a unit.
        Boolean isSub = Boolean.FALSE;
        if ("afterentity".equals(entryName)) {
            isSub = Boolean.TRUE;
        }
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(); // 单据
        Object pkValue = bill.getPkValue();
        String billtype = bill.getDataEntityType().getName(); // 单据标识
        Object entryid = entry.getPkValue(); // 分录主键
        DynamicObject org = (DynamicObject)bill.get("org"); // 组织

        Map<String, Object> param = new HashMap<String, Object>(16);
        // getFromDatabase tells a bill read from storage apart from one still being created.
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        boolean isCheckSnnumber = (BARITEM_CHECK_SNNUMBER.equals(itemKey)
            || BARITEM_SUB_CHECK_SNNUMBER.equals(itemKey));
        // For an unsaved bill, checking uses only material, unit, quantity and the upstream bill's
        // serial relation.
        if (!isFromDataBase && isCheckSnnumber) {
            param.put("material", (material != null) ? material.getPkValue() : null);
            param.put("unit", (unit != null) ? unit.getPkValue() : null);
            // intValue drops the fraction. For example, a quantity of 3.7 passes 3 serials.
            param.put("qty", qty.intValue());
            // 上游单据剩余在单序列号引用
            Object billSnRelationId = SerialNumberHelper.getUpSnRelationId(billtype, entry);
            param.put("billsnrelationid", billSnRelationId);
        } else {
            // A bill without a pk, with pk 0, or not read from the database cannot take serials
            // yet.
            if (pkValue == null || pkValue.equals(0L) || !isFromDataBase) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("当前单据未保存，无法添加序列号。",
                            "CanNotHandleSerialNumberBecauseBillNotSave",
                            "scmc-im-formplugin"));
                return;
            }
            // Entry rows also need a saved id of their own before serials can attach to them.
            if (entryid == null || entryid.equals(0L)) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("当前分录未保存，无法添加序列号。",
                            "CanNotHandleSerialNumberBecauseEntryNotSave",
                            "scmc-im-formplugin"));
                return;
            }
            if (unit == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前计量单位为空，请先选择计量单位。",
                    "UnitIsNull", "scmc-im-formplugin"));
                return;
            }
            // 查看录入
            param.put("billid", pkValue);
            // These ids tell the serial page which bill, entry and grid the serials belong to.
            // invorg is null when the header has no org.
            param.put("billtype", billtype);
            param.put("entryid", entryid);
            param.put("entrykey", entryName);
            param.put("invorg", (org != null) ? org.getPkValue() : null);
            param.put("material", material.getPkValue());
            param.put("unit", unit.getPkValue());
            param.put("qty", qty.intValue());
            param.put("curwarehous", warehouse);
            param.put("curlocation", location);
            // 查询本分录引用
            QFilter filter = new QFilter("billtype", "=", billtype)
                .and("entrykey", "=", entryName).and("billid", "=", pkValue)
                .and("entryid", "=", entryid);
            // Looks up this entry's relation record in sbs_billsnrelation. When there is none, the
            // page opens without billsnrelationid.
            DynamicObject billSNRelation = QueryServiceHelper
                .queryOne("sbs_billsnrelation", "id", filter.toArray());
            if (billSNRelation != null) { // 没有引用的肯定没有序列号
                param.put("billsnrelationid", billSNRelation.get("id"));
            }
        }
        showSerialNumberPage(itemKey, param, isSub);
    }

    /**
     * Opens the enter, import or check page. Enter and import need billstatus "A", and checking
     * has no status limit.
     */
    private void showSerialNumberPage(String itemKey, Map<String, Object> param, Boolean isSub) {
        switch (itemKey) {
            case BARITEM_ENTER_SNNUMBER:
            case BARITEM_SUB_ENTER_SNNUMBER:
                // invflu is put into the parameters before the status check. It tells the enter
                // page whether this grid is inbound or outbound.
                param.put("invflu", getInvFlu(isSub));
                if (!"A".equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("只有单据为暂存状态才能录入序列号。",
                            "OnlySaveStatusCanAddSerialNumber", "scmc-im-formplugin"));
                    return;
                }
                SerialNumberHelper.showPageEnterSNNumber(this, param);
                break;
            case BARITEM_IMPORT_SNNUMBER:
            case BARITEM_SUB_IMPORT_SNNUMBER:
                if (!"A".equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("只有单据为暂存状态才能导入序列号。",
                            "OnlySaveStatusCanImportSerialNumber", "scmc-im-formplugin"));
                    return;
                }
                SerialNumberHelper.showPageImportSNNumber(this, param);
                break;
            case BARITEM_CHECK_SNNUMBER:
            case BARITEM_SUB_CHECK_SNNUMBER:
                // Checking opens in any bill status.
                SerialNumberHelper.showPageCheckSNNumber(this, param);
                break;
            default:
                break;
        }
    }

    /**
     * 获取出入库标识
     * 
     * @return
     */
    protected String getInvFlu(Boolean issub) {
        // Returns "2" (outbound) for the assembly bill's after entry and for the before entry of
        // adjust and disassembly bills, and "1" (inbound) for every other case.
        String billTypeName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        String invflu = null;
        // Example: an assembly bill's sub-entry gives "2", while its main entry gives "1".
        boolean assIsSub = "im_assembbill".equals(billTypeName) && issub;
        boolean adjIsSub = "im_adjustbill".equals(billTypeName) && !issub;
        boolean disIsSub = "im_disassemblebill".equals(billTypeName) && !issub;
        // 有序列号信息的分录，只可能是入库（1）或出库（2）分录
        if (assIsSub || adjIsSub || disIsSub) {
            invflu = INVFLU_SUBTRACT; // 只属于出库
        } else {
            invflu = INVFLU_INCREASE; // 只属于入库
        }
        return invflu;
    }

    /**
     * 分录中的批号处理空格问题
     * 
     * @param dt
     * @param row
     */
    @SuppressWarnings("deprecation")
    private void relLotnumberSpace(String dt, String lotNumberConst, int row) {
        // Swaps each ideographic space (U+3000) for an ordinary space, trims the ends, and writes
        // the lot number back without an event.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(dt, row);
        String lotNumber = dynamicObject.getString(lotNumberConst);
        if (lotNumber != null) {
            lotNumber = lotNumber.replaceAll("\u3000", " ").trim();
            this.setValue(lotNumberConst, lotNumber, row, false);
        }
    }

    /**
     * 判断是否下推生成，结果缓存到页面缓存中。
     * 
     * @return 判断是否转化而来。
     */
    protected final boolean isDraw() {
        // Tells whether the bill came from a draw, using BOTP link rows. The first answer is
        // cached for the page under IM_BILL_ISDRAW.
        boolean isDraw = false;
        IPageCache cache = this.getPageCache();
        String flag = "IM_BILL_ISDRAW";
        String isDrawFlag = cache.get(flag);
        // 没有取找到缓存，根据BOTP关联判断
        if (StringUtils.isBlank(isDrawFlag)) {
            isDraw = this.isDrawByBOTP();
            // The flag is stored as the literal text "Boolean.TRUE" or "Boolean.FALSE". Later
            // calls read that text back and never check the links again for this page.
            cache.put(flag, isDraw ? "Boolean.TRUE" : "Boolean.FALSE");
        } else {
            isDraw = "Boolean.TRUE".equals(isDrawFlag);
        }
        return isDraw;
    }

    /**
     * 根据BOTP检查。
     * 
     * @return
     */
    private boolean isDrawByBOTP() {
        // Only the first billentry row's link collection is checked. A bill with no rows is not
        // drawn.
        DynamicObject bill = this.getBill();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(this.getEntryName());
        if (entrys == null || entrys.size() == 0) {
            return false;
        }
        DynamicObjectCollection linkColl =
            entrys.get(0).getDynamicObjectCollection(this.getEntryLinkName());
        // 调整单取首行子分录的关联
        if ("im_adjustbill".equals(bill.getDataEntityType().getName())) {
            // On an adjust bill, the link rows of the first after row take over whenever that row
            // exists.
            DynamicObjectCollection afterEntityList = entrys.get(0)
                .getDynamicObjectCollection("afterentity");
            if (afterEntityList != null && afterEntityList.size() > 0) {
                linkColl = afterEntityList.get(0)
                    .getDynamicObjectCollection("subentryentity_lk");
            }
        }
        // Any link row means the bill was drawn from a source bill.
        if (linkColl != null && linkColl.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取关联分录行标识
     *
     * @return
     */
    protected String getEntryLinkName() {
        // Link collection checked by isDrawByBOTP, under the first row of the entry that
        // getEntryName returns.
        return "billentry_lk";
    }

    /**
     * 获取分录标识
     *
     * @return
     */
    protected String getEntryName() {
        // Entry whose first row isDrawByBOTP reads.
        return "billentry";
    }

    /**
     * 批号改变时，清空批号主档，带出生产日期和到期日期，并处理批号空格。
     */
    private void changeLotNumber(Object oldValue, Object newValue, int rowIndex, Boolean isAfter) {
        // Handles a typed lot number: clears the chosen lot record, fills dates from the lot's
        // latest tracking record, then cleans the spaces in the lot number.
        IDataModel model = this.getModel();

        String entry = "billentry";
        String lotNum = "lot";
        String lotNumber = "lotnumber";
        if (isAfter) {
            entry = "afterentity";
            lotNum = "lot1";
            lotNumber = "lotnumber1";
        }
        // The lot reference is cleared without an event, because a typed number no longer matches
        // the lot record chosen before.
        DataChangeHelper.setValue(model, lotNum, null, rowIndex, false);
        // The dates are looked up with the raw new value, before relLotnumberSpace trims it.
        setLifeDateByLotNmber(rowIndex, (String)newValue, model, isAfter);
        // 批号处理
        this.relLotnumberSpace(entry, lotNumber, rowIndex);

    }

    /**
     * 根据物料，批号带出生产日期和到保质期
     *
     * @param rowIndex
     * @param lotNumber
     * @param model
     * @param isAfter
     */
    private void setLifeDateByLotNmber(int rowIndex, String lotNumber, IDataModel model,
        Boolean isAfter) {
        // Fills the production and expiry dates from the newest im_lotintrack record of this
        // material, org and lot number. It needs an org and a shelf-life managed material.
        DynamicObject org = (DynamicObject)model.getValue("org");
        String materialId = "material";
        String producedateId = "producedate";
        String expirydateId = "expirydate";
        if (isAfter) {
            materialId = "material1";
            producedateId = "producedate1";
            expirydateId = "expirydate1";
        }
        DynamicObject material = (DynamicObject)model.getValue(materialId, rowIndex);
        if (org == null || material == null) {
            return;
        }
        if (!material.getBoolean("enableshelflifemgr")) {
            return;
        }
        // 根据物料、组织和批号查找最近的批号跟踪记录
        QFilter qFilter = new QFilter("material", "=", material.getPkValue());
        qFilter.and("org", "=", org.getPkValue());
        // 批号
        qFilter.and("lotnumber", "=", lotNumber);
        // The query sorts by biztime and then createtime, both descending, and keeps one row, the
        // latest tracking record.
        DynamicObjectCollection lotinTracks = QueryServiceHelper.query("im_lotintrack",
            "producedate,expirydate", qFilter.toArray(), "biztime desc, createtime desc", 1);
        if (lotinTracks != null && lotinTracks.size() > 0) {
            DynamicObject lotinTrack = lotinTracks.get(0);
            Date producedate = lotinTrack.getDate("producedate");
            Date oldProducedate = (Date)model.getValue(producedateId, rowIndex);
            Date expirydate = lotinTrack.getDate("expirydate");
            Date oldExpirydate = (Date)model.getValue(expirydateId, rowIndex);
            // 设置值
            if (expirydate == null) {
                // A record with no expiry writes its production date (possibly null) and clears
                // the expiry, with no prompt.
                this.setValue(producedateId, producedate, rowIndex, false);
                this.setValue(expirydateId, expirydate, rowIndex, false);
            } else {
                DynamicObject materialInvInfo = (DynamicObject)model.getValue(materialId, rowIndex);
                // A record with an expiry goes through the due-date check, which either writes
                // both dates or asks first.
                showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate,
                    oldProducedate, producedate, isAfter);
            }

        }

    }

    /**
     * @param rowIndex
     * @param materialInvInfo
     * @param oldExpiryDate
     * @param newExpiryDate
     */
    private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo,
        Date oldExpiryDate, Date newExpiryDate, Date oldProducedate, Date newProducedate,
        Boolean isAfter) {
        // Writes the lot's dates at once, or asks first with the "MaterialLifeDate" callback when
        // the material is past its lead-time date.
        List<Map<String, Object>> alertMsgList = new ArrayList<Map<String, Object>>(16);
        StringBuilder alertMsg = new StringBuilder();
        // 出入库前置期天数
        String billName = getModel().getDataEntityType().getName();
        // The inbound/outbound lead-time direction is judged on billentry for both main and after
        // rows.
        String entryName = "billentry";
        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
        String leadTimeUnit = materialInvInfo.getString("leadtimeunit"); // 前置期单位
        int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin"); // 前置期(入库)
        int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout"); // 前置期(出库)
        int dateOfOverdue = 0;
        // Same lead-time choice as elsewhere: the larger of the outbound and inbound values when
        // the entry counts as both.
        if (isOutBill && isInBill) {
            dateOfOverdue =
                dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
        } else if (isOutBill) {
            dateOfOverdue = dateOfOverdueForOut;
        } else if (isInBill) {
            dateOfOverdue = dateOfOverdueForIn;
        }

        // 已经过期的日期
        Date overdueDate =
            ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);

        Date nowDate = new Date();
        boolean dateOver = nowDate.after(overdueDate); // 比较过期的日期是否比当前日期早

        if (dateOver) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            String newExpirydateStr = this.getDateStr(newExpiryDate);
            String oldExpirydateStr = this.getDateStr(oldExpiryDate);
            String newProducedateStr = this.getDateStr(newProducedate);
            String oldProducedateStr = this.getDateStr(oldProducedate);
            params.put("newProduceDate", newProducedateStr);
            params.put("oldProduceDate", oldProducedateStr);
            params.put("newExpirydate", newExpirydateStr);
            params.put("oldExpirydate", oldExpirydateStr);
            params.put("index", rowIndex);
            // isAfter goes into the JSON so that setDate writes the 1-suffixed fields for an after
            // row.
            params.put("isAfter", isAfter);
            alertMsgList.add(params);
            String msg = String.format(
                ResManager.loadKDString("第%1$s行的物料[%2$s]到期日期为[%3$s],即将过期或者已经过期，是否允许录入？",
                    "ImBillPropChanged_7", "scmc-im-formplugin"),
                rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr);
            alertMsg.append(msg);

        } else {
            // A material that is not yet due gets both lot dates at once, on the main or the after
            // fields.
            String producedateId = "producedate";
            String expirydateId = "expirydate";
            if (isAfter) {
                producedateId = "producedate1";
                expirydateId = "expirydate1";
            }
            this.setValue(producedateId, newProducedate, rowIndex, false);
            this.setValue(expirydateId, newExpiryDate, rowIndex, false);
        }
        if (alertMsg.length() > 0) {
            ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this);
            // The per-row message already ends with the same question, so this text is added after
            // it.
            alertMsg.append(ResManager.loadKDString("即将过期或者已经过期，是否允许录入？",
                "ImBillPropChanged_11", "scmc-im-formplugin"));
            getView().showConfirm(
                ResManager.loadKDString("存在即将过期或者已经过期物料", "ImBillPropChanged_12",
                    "scmc-im-formplugin"),
                alertMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                SerializationUtils.toJsonString(alertMsgList));
        }

    }

    /**
     * 匹配规则-新
     * 
     * @param view
     * @param formid
     * @param entry
     * @param operateKey
     */
    private void matchingRuleOutNew(IFormView view, String formid, String entry,
        String operateKey) {
        // Runs the new matching rules over the selected rows of the given grid. It shows a tip
        // when no row is selected.
        EntryGrid control = (EntryGrid)this.getControl(entry);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11",
                    "scmc-im-formplugin"));
            return;
        }
        // The selected indexes are copied into a list in selection order for
        // MatchingRuleOutNewHelper.
        List<Integer> selectRowList = new ArrayList<Integer>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            selectRowList.add(selectRows[i]);
        }
        MatchingRuleOutNewHelper.execMatchingFromView(this, formid, entry, operateKey, view,
            selectRowList);

    }

    /**
     * Delegates the old matching rules' entry handling to MatchingRuleOutOldTransFormHelper.
     */
    @Deprecated
    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo,
        List<String> ruleList, boolean after, String formId) {
        new MatchingRuleOutOldTransFormHelper(this).dealWithEntry(insertEntryInfo, ruleList, after,
            formId);
    }

    /**
     * Inserts the matched rows through the old matching helper. confirmCallBack uses the same call
     * after a Yes to bar_matchingrule.
     */
    public void insertEntry(List<Map<String, Object>> insertEntryInfo, boolean after,
        String formId) {
        new MatchingRuleOutOldTransFormHelper(this).insertEntry(insertEntryInfo, after, formId);
    }

    /**
     * @param e
     */
    private void changeOwnerType(PropertyChangedArgs e, int index) {
        // Handles one row of an owner type change: resets its owner to the org's default owner (or
        // null), then copies owner and ownertype into every after row of that parent.
        ChangeData data = e.getChangeSet()[index];
        String propName = e.getProperty().getName();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Without a header org, the row's owner is cleared and the after rows are left as they
        // are.
        if (org == null) {
            this.setValue("owner", null, data.getRowIndex(), false);
            return;
        }

        // 归属货主设置默认值
        Object defOwner = OwnerHelper.getOwnerDefValue((Long)org.getLong("id"));

        this.setDefaultOwner((String)data.getNewValue(), data.getRowIndex(), defOwner);
        // The owner is copied first, then the type, so the after rows end up with both parent
        // values.
        setAllSubEntryValueAsParent("owner",
            data.getRowIndex());
        setAllSubEntryValueAsParent(propName, data.getRowIndex());

    }

    /**
     * Handles a keeper type change like an owner type change: resets the keeper, then copies
     * keeper and keepertype to the after rows.
     */
    private void changeKeeperType(PropertyChangedArgs e, int index) {
        ChangeData data = e.getChangeSet()[index];
        String propName = e.getProperty().getName();
        // setDefaultKeeper also locks or unlocks keeper on the parent row to match the new type.
        setDefaultKeeper((String)data.getNewValue(), data.getRowIndex());
        setAllSubEntryValueAsParent("keeper",
            data.getRowIndex());
        setAllSubEntryValueAsParent(propName, data.getRowIndex());
    }

    // 把子分录的值重置为父分录的值
    private void setAllSubEntryValueAsParent(String parentKey, int parentIndex) {
        // Copies one billentry field value into the 1-suffixed field of all its after rows. The
        // values are written directly on the data objects inside an init block, so no change
        // events fire.
        IDataModel model = this.getModel();
        model.beginInit();
        DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
        DynamicObjectCollection entries =
            row.getDynamicObjectCollection("afterentity");
        // Example: parentKey owner copies the parent's owner into owner1 on every after row.
        String subkey = parentKey + "1";
        Object value = row.get(parentKey);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set(subkey, value);
        }
        model.endInit();
        // The view is refreshed for each row of the current afterentity, because values set
        // directly on objects do not repaint by themselves.
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        for (int i = 0; i < entryRowCount; i++) {
            this.getView().updateView(subkey, i);
        }

    }

    // 保管者类型为组织时，默认为所录单据主业务组织，且字段不可编辑
    private void setDefaultKeeper(String keeperType, int rowIndex) {
        // With keeper type bos_org, the keeper is the header org and stays locked. Any other type
        // clears the keeper and makes it editable.
        Object defaultKeeper = null;
        if (keeperType != null && "bos_org".equals(keeperType)) {
            defaultKeeper = this.getModel().getValue("org");
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"keeper"});
        } else {
            getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"keeper"});
        }
        // The keeper is written without an event whatever its type, so a non-org type always
        // starts with an empty keeper.
        this.setValue("keeper", defaultKeeper, rowIndex, false);
    }

    // 货主类型为组织时，默认为传入的默认货主；否则货主为空
    private void setDefaultOwner(String ownerType, int rowIndex, Object defaultOwner) {
        // With owner type bos_org the owner is the supplied default, and any other type leaves the
        // owner empty. The value is written without an event.
        if (ownerType != null && "bos_org".equals(ownerType)) {
            this.setValue("owner", defaultOwner, rowIndex, false);
        } else {

            this.setValue("owner", null, rowIndex, false);
        }
    }

    /**
     * Gives new billentry rows their defaults: location and configuration locked, keeper and owner
     * from their types, and the default inventory type and status.
     */
    private void billentryAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Without a header org the new rows get none of these defaults, not even the inventory
        // type and status.
        if (org == null) {
            return;
        }

        // 归属货主设置默认值
        Object defOwer = OwnerHelper.getOwnerDefValue((Long)org.getLong("id"));
        // Each new row is defaulted on its own, so pasting or batch-adding several rows gives all
        // of them the same settings.
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            DynamicObject object = row.getDataEntity();
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"location"});
            getView().setEnable(Boolean.FALSE, rowIndex,
                new String[] {"configuredcode"});

            // Keeper and owner follow the same type rules as in afterCreateNewData.
            this.setDefaultKeeper(object.getString("keepertype"), rowIndex);
            this.setDefaultOwner(object.getString("ownertype"), rowIndex, defOwer);
            // 设置单据库存明细默认库存类型和库存状态
            getModel().setValue("invtype", 688884005529250816L, rowIndex);
            // The inventory type and status ids are the same literals as in initNewBeforeEntry.
            getModel().setValue("invstatus", 691928582720825344L, rowIndex);
        }
    }

    /**
     * Only the lot-number fields that registerListener adds as click targets are handled. They
     * open the lot master list for their grid.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "lotnumber":
            case "lotnumber1":
                openPageSelectLotMainfile(key);
                break;
            default:
                break;
        }
    }

    /**
     * 单据体批号点击后，打开批号档案选择列表
     * 
     * @param fieldKey
     */
    private void openPageSelectLotMainfile(String fieldKey) {
        // Opens the lot master list for the current row of the clicked grid, with the full path of
        // the lot-number field so the chosen lot can be sent back.
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        DynamicObject selectEntry = null;
        String lotnumField = null;
        switch (fieldKey) {
            case "lotnumber":
                // The current row is the one whose lot field was clicked. A sub-entry click uses
                // the current afterentity row instead.
                int rowIndex = model.getEntryCurrentRowIndex("billentry");
                selectEntry = model.getEntryRowEntity("billentry", rowIndex);
                lotnumField = "billentry" + "." + fieldKey;
                break;
            case "lotnumber1":
                rowIndex = model.getEntryCurrentRowIndex("afterentity");
                selectEntry = model.getEntryRowEntity("afterentity", rowIndex);
                // The path for an after row goes through billentry, because afterentity sits under
                // it.
                lotnumField = "billentry" + "." + "afterentity" + "." + fieldKey;
                break;
            default:
                break;
        }
        // The list closes with action id msmod_selectlot, and closedCallBack then passes its
        // result to closedSelectedLot.
        LotMainFileHelper.showPageLotMainfileList(this, this.getView(), bill, selectEntry,
            lotnumField);
    }

    /**
     * Only the lot selection list's close is handled. Other pages closing need nothing more here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "msmod_selectlot":
                closedSelectedLot(e);
                break;
            default:
                break;
        }
    }

    /**
     * 批号档案选择关闭后，将选中的批号填入单据
     * 
     * @param e
     */
    private void closedSelectedLot(ClosedCallBackEvent e) {
        // Writes the chosen lot number and lot id into the current row of the matching grid. Any
        // return data that is not a Map, such as a cancelled list, changes nothing.
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            // The row stays 0 when the returned lotidfield is neither lot nor lot1.
            int rowIndex = 0;
            @SuppressWarnings("unchecked")
            Map<String, Object> lotAttr = (Map<String, Object>)returnData;
            String lotidfield = (String)lotAttr.get("lotidfield");
            String lotnumfield = (String)lotAttr.get("lotnumfield");
            // The lot id field names the grid: lot means the current billentry row and lot1 means
            // the current afterentity row.
            switch (lotidfield) {
                case "lot":
                    rowIndex = model.getEntryCurrentRowIndex("billentry");
                    break;
                case "lot1":
                    rowIndex = model.getEntryCurrentRowIndex("afterentity");
                    break;
                default:
                    break;

            }
            // The number is set before the id because the number's change handler,
            // changeLotNumber, clears the lot reference. Setting the id afterwards keeps the
            // chosen lot.
            model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * 错误提示
     *
     * @param produceDate
     * @param expirydate
     * @param rowIndex
     * @param key
     * @param materialInvInfo
     */
    private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key,
        DynamicObject materialInvInfo) {
        // Refuses an expiry earlier than the production date. It shows the row counted from 1 and
        // the material name, then clears the field that was just edited, given by key. An empty
        // date on either side passes.
        if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
            String newExpirydateStr = this.getDateStr(expirydate);
            String newProduceDateStr = this.getDateStr(produceDate);
            String msg = String.format(ResManager.loadKDString(
                "第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
                "ImBillPropChanged_9", "scmc-im-formplugin"), rowIndex + 1,
                materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
            getView().showErrorNotification(msg);
            // Only the edited field is cleared, so the other date keeps its value.
            this.setValue(key, null, rowIndex, false);
        }
    }

}
