/*
 * Serves as the edit-form plugin for inventory bills, filling defaults, controlling which fields
 * can be edited and finishing multi-step dialogs. When a bill is created, copied, loaded or
 * imported, it checks the organization and fills the business type, inventory scheme, department,
 * operator and operator group, then gives each row a line type and scheme-driven values. Field
 * changes and F7 lookups go to ImBillPropChanged and ImBillBeforeF7Select inside trace spans.
 * Header and row editability depends on bill status "A", on whether the first row is linked to a
 * source bill, on the material and on the scheme. Negative bills get inverted, red columns, and
 * confirm callbacks finish the interactions the form starts.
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

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.business.helper.matchout.MatchingRuleOutOldFormHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.business.service.AbstractSchemeService;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.enums.NegativeEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides the bill lifecycle hooks, the class listens for F7 selection on many fields and for row
 * binding on the billentry grid, so per-row editability is set each time rows are bound rather
 * than only once on load. Several fields below cache lookups for the lifetime of the plugin
 * instance, so the order in which the hooks run decides which value each cache keeps.
 */
public class ImBillEditPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(ImBillEditPlugin.class);
    /**
     * Overwritten by every getBill call, so it always holds the data entity fetched most recently,
     * with or without entries depending on the last call.
     */
    private DynamicObject bill;
    /**
     * Filled lazily by getBizTypeByBillType from the bill type, but initNewEntryLineType
     * overwrites it with the header's business type, so later reads return whichever of the two
     * was stored last.
     */
    private DynamicObject bizType;
    /**
     * Loaded by getInvScheme only while it is null; once a scheme has been loaded, later calls
     * reuse it even if the header invscheme value changes.
     */
    private DynamicObject invScheme;
    /**
     * Holds the default line type most recently written to a new row by initNewEntryLineType.
     */
    private Long lineType;
    /**
     * Maps a material number to the material record (number, name, isdisposable) loaded in
     * afterImportData, so each row's material name is resolved from one batch query instead of one
     * query per row.
     */
    private Map<String, DynamicObject> materialCacheMap = new HashMap<>(16);

    /**
     * Toolbar item keys: the three serial-number keys are routed to SerialNumberHelper in
     * itemClick, and the two query keys trigger the available-quantity refresh in
     * afterDoOperation.
     */
    private static final String BARITEM_ENTER_SNNUMBER = "entersnnumber";
    private static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber";
    private static final String BARITEM_CHECK_SNNUMBER = "checksnnumber";
    private static final String BARITEM_GENERATE_LOT = "generatelot";
    private static final String SCMCAVBINVQUERY = "scmcavbinvquery";
    private static final String INSCMCAVBINVQUERY = "inscmcavbinvquery";
    /**
     * Holds a NegativeEnum value and stays null until initRedBillflag runs; after that the red or
     * blue decision is kept for the life of the plugin.
     */
    private String redBill = null;
    /**
     * Created on first use by getInvSchemeService and reused afterwards.
     */
    private InvSchemeService invSchemeService = null;
    /**
     * Key of the toolbar item that draws data from other bills; beforeItemClick cancels it while
     * no inventory organization is chosen.
     */
    private static final String DRAW = "tbldraw";
    /**
     * Key names used in exchange-rate maps, and the quotation codes that dealQuotationAndExRate
     * writes: "0" for direct and "1" for indirect quotation.
     */
    protected static final String QUOTETYPE = "quoteType";
    protected static final String EXCHANGERATE = "exchangeRate";
    protected static final String DIRECT = "0";
    protected static final String INDIRECT = "1";
    /**
     * Form ids listed as a shared constant so other code can test whether a form belongs to this
     * group.
     */
    public static final List<String> manufactureList = Arrays.asList("im_mdc_mftproorder",
            "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omproorder", "im_mdc_omfeedorder",
            "im_mdc_omreturnorder", "im_mdc_omoutbill", "im_mdc_omfeedbill", "im_mdc_omreturnbill");
    /**
     * Entry field keys that tie a row to its main, source, source-system and contract bills.
     */
    public static final List<String> relatedList = Arrays.asList("mainbillid", "mainbillentryid",
            "mainbillnumber", "mainbillentity", "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentity",
            "mainbillentryseq", "srcbillentryseq", "srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid",
            "conbillentity", "conbillid", "conbillnumber", "conbillrownum", "conbillentryid");

    /**
     * The service comes from the factory once, but each call binds the current data entity to it,
     * so callers always work against the bill now in the model. If the factory has no service for
     * this view, null is returned every time and no binding is done.
     */
    protected InvSchemeService getInvSchemeService() {
        if (invSchemeService == null) {
            invSchemeService = InvSchemeServiceFactory.getService(getView());
        }
        if (invSchemeService != null) {
            ((AbstractSchemeService) invSchemeService).setBill(getView().getModel().getDataEntity());
        }
        return invSchemeService;
    }

    /**
     * The forms im_initbill and im_locationtransfer have no inventory scheme, so every
     * scheme-related step in this class checks this first and returns early or uses a default. The
     * comparison ignores case.
     */
    private boolean noInvScheme() {
        String formId = getModel().getDataEntityType().getName();
        return "im_initbill".equalsIgnoreCase(formId) || "im_locationtransfer".equalsIgnoreCase(formId);
    }

    /**
     * Registers this plugin as the data-bind listener of the billentry grid so entryGridBindData
     * runs for the rows being bound. Forms without that grid are skipped.
     */
    public void initialize() {
        super.initialize();
        final EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Every listed field sends its F7 selection to beforeF7Select. auxpty is a flex field, so it
     * needs its own registration on the FlexEdit control. The lotnumber click opens the lot picker
     * handled in click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[]{"linetype", "biztype", "invscheme", "invstatus", "invtype",
                "outinvstatus", "outinvtype", "org", "bizuser", "warehouse", "location", "material", "unit", "lot",
                "operatorgroup", "operator", "dept", "owner", "outowner", "keeper",
                "outkeeper", "outoperator", "outoperatorgroup", "mversion", "configuredcode", "tracknumber"});
        addItemClickListeners(new String[]{"advcontoolbarap"});
        addItemClickListeners(new String[]{"seradvcontoolbarap"});
        //生成批号
        addItemClickListeners(new String[]{BARITEM_GENERATE_LOT});
        // 　添加字段-批号选择窗口click方法
        addClickListeners(new String[]{"lotnumber"});
        // 添加字段-批号click方法
        addClickListeners(new String[]{"lot"});
        FlexEdit auxpty = (FlexEdit) this.getView().getControl("auxpty");
        if (null != auxpty) {
            auxpty.registerBeforeF7SelectListener(this);
        }
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        // Only an explicit FALSE from DataChangeHelper.triggerChangeEventLocal suppresses
        // handling; null and TRUE both let the change through, so code that writes values silently
        // can set the flag to FALSE around its writes.
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {
            return;
        }
        // A new ImBillPropChanged is built for each event and gets this plugin, so handlers can
        // call back into it (for example the setValue overloads and the price and amount
        // calculations).
        ImBillPropChanged changer = new ImBillPropChanged(getView(), this);
        // The trace span is always closed in finally. If the handler threw, any error from closing
        // the span is attached to the original as a suppressed exception, so the handler's error
        // is the one that propagates. The same pattern wraps the other traced hooks in this class.
        TraceSpan span = Tracer.create("ImBillEditPlugin", "propertyChanged: " + e.getProperty().getName());
        Throwable failure = null;
        try {
            changer.propertyChanged(e);
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        TraceSpan span = Tracer.create("ImBillEditPlugin", "beforeF7Select: " + e.getProperty().getName());
        Throwable failure = null;
        try {
            // A fresh selector is built for each lookup, so it reads the current view state rather
            // than any state cached here.
            ImBillBeforeF7Select selector = new ImBillBeforeF7Select(getView());
            selector.beforeF7Select(e);
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TraceSpan span = Tracer.create("ImBillEditPlugin", "afterCreateNewData");
        Throwable failure = null;
        try {
            IDataModel bill = getModel();
            BillModel billModel = (BillModel) bill;
            boolean isFromWebApi = billModel.isFromWebApi();
            IFormView view = getView();
            initMainOrg();
            if (!isFromWebApi) {
                initBizDataByOrg();
            }
            initBizType();
            initInvSchemeData();
            afterCreateNewDetailData(view, bill);
            // Row adding is re-enabled only while the first row carries no source-bill link; drawn
            // bills keep the row set the source gave them.
            if (!isDrawByBOTP()) {
                getView().setEnable(Boolean.TRUE, new String[] { "addrow" });
            }
            // Returning inside the try still runs the finally block, so the span is closed. Web
            // API creations skip the book-date default here, and afterImportData sets it for them.
            if (isFromWebApi) {
                return;
            }
            CloseDateHelper.initBookDate(getView().getEntityId(), this.getModel().getDataEntity(true));
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Keeps the organization only if it is in the list of organizations the user may use that have
     * started inventory for this form and app; otherwise the field is cleared. Ids are compared as
     * strings, so an org with id 100 is kept when the list holds 100 and 200, and cleared when it
     * holds only 200.
     */
    private void initMainOrg() {
        String formId = getModel().getDataEntityType().getName();
        String orgKey = null;
        if ("im_transdirbill".equals(formId)) {
            orgKey = "outorg";
        } else {
            orgKey = "org";
        }
        DynamicObject org = (DynamicObject) getModel().getValue(orgKey);
        if (org == null) {
            return;
        }
        Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId,
                this.getView().getFormShowParameter().getAppId());
        // An empty or null permission list means no organization is allowed, so the value is
        // cleared.
        if (orgList == null || orgList.length == 0) {
            getModel().setValue(orgKey, null);
            return;
        }
        String orgId = org.getPkValue().toString();
        boolean hasOrg = false;
        for (int i = 0; i < orgList.length; i++) {
            if (orgId.equals(orgList[i].toString())) {
                hasOrg = true;
                break;
            }
        }
        if (!hasOrg) {
            getModel().setValue(orgKey, null);
        }
    }

    /**
     * Writes the business type id derived from the bill type. Leaves the field unchanged when no
     * mapping is found.
     */
    private void initBizType() {
        IDataModel bill = getModel();
        DynamicObject bizType = getBizTypeByBillType();
        if (bizType != null) {
            bill.setValue("biztype", Long.valueOf(bizType.getLong("id")));
        }
    }

    /**
     * Looks the business type up only while the cached field is null. A null bill type gives null,
     * which is not cached, so the lookup is tried again on the next call.
     */
    private DynamicObject getBizTypeByBillType() {
        String formId = getModel().getDataEntityType().getName();
        if (bizType == null) {
            Object value = getModel().getValue("billtype");
            bizType = (value == null) ? null : BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject) value);
        }
        return bizType;
    }

    /**
     * The default line type is looked up from the header's current business type for each new
     * row. beginInit/endInit set the value without firing change events.
     */
    private void initNewEntryLineType(int rowIndex) {
        // Reading the header value here replaces whatever getBizTypeByBillType stored in the
        // shared field; rows get nothing when the header has no business type.
        bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType == null) {
            return;
        }

        Long bizTypeId = bizType.getLong("id");
        lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
        getModel().beginInit();
        getModel().setValue("linetype", lineType, rowIndex);
        getModel().endInit();
    }

    /**
     * The app cache key has the form formId_orgId_userId_field, for example
     * im_purinbill_100_7_dept. The cached values are used only when department, operator and group
     * are all present; otherwise the operator groups are loaded again and both department and
     * operator are recomputed. A cached string "null" records that no operator was found, which is
     * different from a missing cache entry.
     */
    private void initBizDataByOrg() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Long orgId = (Long) org.getPkValue();
        String formId = getModel().getDataEntityType().getName();
        String cacheKeyPrefix = formId + "_" + orgId + "_" + userId;
        IAppCache imAppCache = BalReCalCache.getImAppCache();
        String cachedDpt = imAppCache.get((cacheKeyPrefix + "_" + "dept"), String.class);

        String cachedOperator = imAppCache.get((cacheKeyPrefix + "_" + "operator"), String.class);
        String cachedOperatorGrp = imAppCache.get((cacheKeyPrefix + "_" + "operatorgroup"), String.class);

        if (cachedDpt != null && cachedOperator != null && cachedOperatorGrp != null) {
            getModel().setValue("dept", cachedDpt);
            getModel().setValue("operator", "null".equals(cachedOperator) ? null : cachedOperator);
            getModel().setValue("operatorgroup", "null".equals(cachedOperatorGrp) ? null : cachedOperatorGrp);
        } else {
            Map<Object, DynamicObject> operatorGroupMap = getOperatorGroupMap(orgId);
            initDept(userId, orgId, operatorGroupMap, imAppCache, cacheKeyPrefix);
            initOperatorAndGroup(userId, operatorGroupMap, imAppCache, cacheKeyPrefix);
        }
    }

    /**
     * Returns the enabled operator groups of the inventory type that the base-data filter lets the
     * organization see, keyed by id, from the data cache.
     */
    private Map<Object, DynamicObject> getOperatorGroupMap(Long orgId) {
        String operatorGrpType = getOperatorGroupType();
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                new QFilter[]{qFilter01, qFilter02});
        return map;
    }

    /**
     * When the organization has no matching operator group, nothing is set or cached, so the next
     * new bill repeats the lookup. Otherwise the current user's valid operator record within those
     * groups decides the path: with no record the department comes from the organization, with one
     * it comes from the user's own departments.
     */
    private void initDept(long userId, Long orgId, Map<Object, DynamicObject> operatorGroupMap,
                          IAppCache imAppCache, String cacheKeyPrefix) {
        if (operatorGroupMap.size() == 0) {
            return;
        }
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
        QFilter qFilter12 = new QFilter("operatorid", "=", Long.valueOf(userId));
        QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "operatorid",
                new QFilter[]{qFilter11, qFilter12, qFilter3});
        if (null == operator) {
            initDeptByOrg(orgId, imAppCache, cacheKeyPrefix);
        } else {
            initDeptByOperator(operator, orgId, imAppCache, cacheKeyPrefix);
        }
    }

    /**
     * When the organization has administrative units under it, the first of the user's departments
     * that is among those units is used, and if none is, no department is set. When it has none,
     * the user's first department is taken without checking. Each chosen department is also
     * written to outdept on transfer bills and cached.
     */
    private void initDeptByOperator(DynamicObject operator, Long orgId, IAppCache imAppCache,
                                    String cacheKeyPrefix) {

        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
        if (deptids != null && deptids.size() > 0) {
            List<Long> userdeptIds = UserServiceHelper
                    .getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                for (Long deptId : userdeptIds) {
                    if (deptids.contains(deptId)) {
                        getModel().setValue("dept", deptId);
                        setOutDept4TransBill(deptId);
                        imAppCache.put((cacheKeyPrefix + "_" + "dept"), deptId);
                        return;
                    }
                }
            }

        } else {
            List<Long> userdeptIds = UserServiceHelper
                    .getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                Long deptId = userdeptIds.get(0);
                getModel().setValue("dept", deptId);
                setOutDept4TransBill(deptId);
                imAppCache.put((cacheKeyPrefix + "_" + "dept"), deptId);
            }
        }

    }

    /**
     * Every path that sets the department calls this, so on im_transdirbill the outgoing
     * department always matches the department that was chosen.
     */
    private void setOutDept4TransBill(Long deptId) {
        // im_transdirbill 同时设置调出部门
        String formId = getModel().getDataEntityType().getName();
        if ("im_transdirbill".equals(formId)) {
            getModel().setValue("outdept", deptId);
        }
    }

    /**
     * Prefers the first administrative unit related to the organization. If there is none, it
     * falls back to the organization itself, but only when the organization appears in its own
     * administrative hierarchy; otherwise no department is set and nothing is cached.
     */
    private void initDeptByOrg(Long orgId, IAppCache imAppCache, String cacheKeyPrefix) {
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        if (deptIds != null && deptIds.size() > 0) {
            Long deptId = (Long) deptIds.get(0);
            getModel().setValue("dept", deptId);
            setOutDept4TransBill(deptId);
            imAppCache.put((cacheKeyPrefix + "_" + "dept"), deptId);
        } else {
            deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
            if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
                getModel().setValue("dept", orgId);
                setOutDept4TransBill(orgId);
                imAppCache.put((cacheKeyPrefix + "_" + "dept"), orgId);
            }
        }
    }

    /**
     * An empty group map returns without caching anything. Otherwise a valid operator record found
     * for the user fills operator and group and caches their ids. With no record, or on
     * im_initbill even when one is found, both fields are cleared and the string "null" is cached
     * so the absence is remembered.
     */
    private void initOperatorAndGroup(long userId, Map<Object, DynamicObject> operatorGroupMap, IAppCache imAppCache,
            String cacheKeyPrefix) {
        if (operatorGroupMap.size() == 0) {
            return;
        }
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
        QFilter qFilter12 = new QFilter("operatorid", "=", Long.valueOf(userId));
        QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
                "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                new QFilter[] { qFilter11, qFilter12, qFilter3 });
        String formId = getModel().getDataEntityType().getName();
        if (operator != null && !"im_initbill".equals(formId)) {
            getModel().setValue("operator", operator.getPkValue());
            getModel().setValue("operatorgroup", Long.valueOf(operator.getLong("operatorgrpid")));
            imAppCache.put(cacheKeyPrefix + "_operator", operator.getPkValue());
            imAppCache.put(cacheKeyPrefix + "_operatorgroup", Long.valueOf(operator.getLong("operatorgrpid")));
        } else {
            getModel().setValue("operator", null);
            getModel().setValue("operatorgroup", null);
            imAppCache.put(cacheKeyPrefix + "_operator", "null");
            imAppCache.put(cacheKeyPrefix + "_operatorgroup", "null");
        }
    }

    /**
     * The scheme is looked up from the form and the header business type; when no scheme matches,
     * the field is set to null, clearing any earlier value. The negative-column colors are
     * refreshed afterwards because the scheme decides whether the bill is negative.
     */
    public void initInvSchemeData() {
        if (noInvScheme()) {
            return;
        }
        IFormView view = getView();
        IDataModel bill = view.getModel();
        DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
        if (bizType == null) {
            return;
        }
        String formId = getModel().getDataEntityType().getName();
        DynamicObject invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(formId,
                bizType.getLong("id"));
        Object invSchemeId = null;
        if (invScheme != null) {
            invSchemeId = invScheme.getPkValue();
        }
        getModel().setValue("invscheme", invSchemeId);
        InverseBillHelper.setNegativeColumnColor(getView(), getNeedInverseColumns());
    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The book date is reset for every copied bill, before the early return, so forms without
        // a scheme get it too.
        CloseDateHelper.initBookDate(getView().getEntityId(), this.getModel().getDataEntity(true));
        if (noInvScheme()) {
            return;
        }
        TraceSpan span = Tracer.create("ImBillEditPlugin", "afterCopyData");
        Throwable failure = null;
        try {
            // A copied scheme is kept only if it still allows manual creation for the copied
            // business type. Negative bills then have their inverse columns applied again, and
            // both charge-off flags are cleared so the copy starts as an ordinary bill.
            setInvSchemeView(getView());
            boolean negativeBill = InverseBillHelper.isNegativeBill(getModel());
            if (negativeBill) {
                InverseBillHelper.setInverseValues(getModel(), getNeedInverseColumns());
            }
            IDataModel model = getModel();
            model.setValue("ischargeoff", Boolean.FALSE);
            model.setValue("ischargeoffed", Boolean.FALSE);
            if (!isDrawByBOTP()) {
                getView().setEnable(Boolean.TRUE, new String[] { "addrow" });
            }
            this.initMaterialName();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * 分录物料名称为空时根据物料带出物料名称
     */
    private void initMaterialName() {
        // Skipped on im_initbill. For each row that has a material but an empty name, the master
        // material's name is written and the name field is made editable only for disposable
        // materials. A row whose material has no master record ends the loop, so later rows are
        // not processed.
        String formId = getModel().getDataEntityType().getName();
        if (!formId.equals("im_initbill")) {
            DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject materialInvInfo = entry.getDynamicObject("material");
                String materialname = entry.getString("materialname");
                if (materialInvInfo != null && materialname.equals("")) {
                    DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                    if (material == null) {
                        return;
                    }
                    boolean isdisposable = material.getBoolean("isdisposable");
                    getModel().setValue("materialname", material.getString("name"), i);
                    getView().setEnable(Boolean.valueOf(isdisposable), i, new String[]{"materialname"});
                }
            }
        }
    }

    /**
     * For each new billentry row on a form with a scheme, the scheme defaults are applied and
     * location and configuredcode are locked until a warehouse or material enables them; other
     * forms also get the default line type and a refresh of that cell. Logistics-bill matching
     * then runs for every added row on every form and entry.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final String formId = getModel().getDataEntityType().getName();
        if (!noInvScheme()) {
            String entryName = e.getEntryProp().getName();
            if ("billentry".equals(entryName)) {
                RowDataEntity[] rows = e.getRowDataEntities();
                IFormView view = getView();
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    initNewDataEntry(view, rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location"});
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"configuredcode"});
                    if (!"im_initbill".equals(formId)) {
                        initNewEntryLineType(rowIndex);
                        getView().updateView("linetype", rowIndex);
                    }
                }
            }
        }
        // 新增行匹配物流单号
        LogisticsBillModel logisticsBillModel= LogisticsBillModel.getInstance();
        logisticsBillModel.matchLogisticsBill(getModel());
    }

    /**
     * Each deleted row index removes its saved matching-rule state from the page cache, so a later
     * match does not pick up data from a row that no longer exists.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 删除匹配规则页面缓存信息
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, getView(), "billentry");
        }
    }

    /**
     * Rows created by the matching-rule flow arrive with values already filled, shown by the
     * matchingrule custom parameter, so scheme defaults are not applied over them.
     */
    protected void initNewDataEntry(IFormView view, int rowIndex) {
        Object matchingrule = view.getFormShowParameter().getCustomParam("matchingrule");
        if (null != matchingrule) {
            return;
        }
        initNewEntryScheme(rowIndex);
    }

    /**
     * The order matters: values from the scheme first, then which scheme fields are editable, then
     * the default owner and keeper, which depend on those values.
     */
    private void initNewEntryScheme(int rowIndex) {
        if (noInvScheme()) {
            return;
        }
        DynamicObject invScheme = getInvScheme();
        InvSchemeHelper.initEntrysValue(this.getView(), invScheme, new int[]{rowIndex});
        InvSchemeHelper.setEntrySchemeEnable(getInvSchemeService(), getView(), rowIndex);
        InvSchemeHelper.setDefalutOwnerAndKeeeper(getInvSchemeService(), getView(), rowIndex);
    }

    /**
     * Loads the full scheme record from the cache using the id in the header field, but only the
     * first time it finds a non-null id.
     */
    private DynamicObject getInvScheme() {
        if (invScheme == null) {
            IDataModel bill = getModel();
            DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
            if (scheme != null && scheme.getPkValue() != null) {
                invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
            }
        }
        return invScheme;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("sn_addrow".equals(key)) {
            int[] curRows = BillViewHelper.getCurrentRowIndexs(getView(), "billentry");
            if (curRows.length == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择物料分录行！", "ImBillEditPlugin_0", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        if ("bar_copy".equals(key)) {
            boolean aBoolean = this.getModel().getDataEntity().getBoolean("ischargeoff");
            if (aBoolean){
                getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        // 拉单前须先选择库存组织
        if (DRAW.equals(key)){
            String formId = getModel().getDataEntityType().getName();
            String orgKey = null;
            if ("im_transdirbill".equals(formId)) {
                orgKey = "outorg";
            } else {
                orgKey = "org";
            }
            Object org = getModel().getValue(orgKey);
            if (org == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择库存组织。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Visibility (red columns, scheme-driven views, supply transfer) is set before header
     * editability, and both run each time the form binds data.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TraceSpan span = Tracer.create("ImBillEditPlugin", "afterBindData");
        Throwable failure = null;
        try {
            handleVisible();
            handleHeadEnable();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Keeps the header scheme only if its bitypeentry list contains the header business type with
     * allowmanualadd set. For example, a scheme listing that business type with the flag off is
     * cleared. With no scheme or no business type nothing changes.
     */
    private void setInvSchemeView(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
        if (invScheme == null || bizType == null) {
            return;
        }
        DynamicObjectCollection bizTypeCollection = invScheme.getDynamicObjectCollection("bitypeentry");
        for (DynamicObject entity : bizTypeCollection) {
            Object bizTypeId = entity.get("biztype_id");
            if (bizTypeId.equals(bizType.getPkValue()) && entity.getBoolean("allowmanualadd")) {
                return;
            }
        }
        view.getModel().setValue("invscheme", null);
    }

    /**
     * Gets a service by entity name rather than using the cached one, binds it to the current view
     * and lets InvSchemeHelper set the row's scheme-driven editability.
     */
    private void handleEntryInvScheme(RowDataEntity entry) {
        String entityTypeId = getModel().getDataEntityType().getName();
        InvSchemeService service = InvSchemeServiceFactory.getService(entityTypeId);
        if (service != null) {
            service.setView(getView());
        }
        InvSchemeHelper.setEntrySchemeEnable(service, entityTypeId, entry);
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The three serial-number items share one handler that reads the item key from the event;
        // fillbatch fills values across rows.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BARITEM_CHECK_SNNUMBER:
            case BARITEM_ENTER_SNNUMBER:
            case BARITEM_IMPORT_SNNUMBER:
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
            case "fillbatch":
                FillBatchHelper.batchFill(getView());
                break;
            default:
                break;
        }
    }

    /**
     * 主数据形式批号
     */
    public void handleLotMainFileNumber(AbstractBillPlugIn plugin, String itemKey) {
        // On im_transdirbill the lot fields are inlot and inlotnumber instead of lot and
        // lotnumber. The lot id path is written as billentry.<field> because the helper expects
        // entry-qualified names.
        IDataModel model = plugin.getView().getModel();
        DynamicObject bill = model.getDataEntity();

        String billtype = bill.getDataEntityType().getName();
        String lotID = "lot";
        String lotnumber = "lotnumber";
        if ("im_transdirbill".equals(billtype)) {
            lotID = "inlot";
            lotnumber = "inlotnumber";
        }

        String lotidField = "billentry." + lotID;
        IFormView view = plugin.getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");

        LotMainFileHelper.handleLotMainFileNumber(view, bill, entryEntity, itemKey, lotidField, lotnumber);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // Dispatches on the callback id set when the confirm box was opened; the custom value
        // carries JSON state saved at that time.
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        final MessageBoxResult result = e.getResult();
        // The custom value is a JSON list with one map per row holding index, newExpiryDate,
        // newProduceDate as yyyy-MM-dd strings and an optional deleteEntry. On Yes the new dates
        // are written without change events. On any other answer, rows not flagged for deletion
        // have both dates cleared.
        if ("MaterialLifeDate".equals(callBackId)) {
            final String customVaule = e.getCustomVaule();
            final List<Map<String, Object>> alertMsgList = (List<Map<String, Object>>) SerializationUtils
                    .fromJsonString(customVaule, (Class) List.class);
            final int[] needDeleteRows = new int[alertMsgList.size()];
            int deleteCount = 0;
            for (int i = 0; i < alertMsgList.size(); ++i) {
                boolean deleteEntry = false;
                final Map<String, Object> params = alertMsgList.get(i);
                final Date newExpirydate = this.parseDate((String) params.get("newExpiryDate"));
                final Date newProducedate = this.parseDate((String) params.get("newProduceDate"));
                final int rowIndex = (int) params.get("index");
                if (null != params.get("deleteEntry")) {
                    // deleteEntry applies to this entry only, and only flagged rows are
                    // collected into needDeleteRows.
                    deleteEntry = (boolean) params.get("deleteEntry");
                }
                if (MessageBoxResult.Yes.equals(result)) {
                    this.setValue("expirydate", newExpirydate, rowIndex, false);
                    this.setValue("producedate", newProducedate, rowIndex, false);
                } else if (deleteEntry) {
                    // Flagged rows are packed at the front of the array; deleteCount tracks how
                    // many slots are used.
                    needDeleteRows[deleteCount++] = rowIndex;
                } else {
                    this.setValue("producedate", null, rowIndex, false);
                    this.setValue("expirydate", null, rowIndex, false);
                }
            }
            // Flagged rows are deleted only on Cancel; when the answer is No, a flagged row keeps
            // its dates and stays. With rows 2 and 5 flagged and Cancel chosen, the array is
            // trimmed to [2, 5] and both rows are deleted in one call so the indices stay valid.
            if (MessageBoxResult.Cancel.equals(result)) {
                if (deleteCount > 0) {
                    this.getModel().deleteEntryRows("billentry", Arrays.copyOf(needDeleteRows, deleteCount));
                }
            }
        } else if ("bar_matchingrule".equals(callBackId)) {
            String customValue = e.getCustomVaule();
            List<Map<String, Object>> entryInfoList = null;
            if (StringUtils.isNotBlank(customValue)) {
                entryInfoList = SerializationUtils.fromJsonString(customValue, ArrayList.class);
            }
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (CollectionUtils.isNotEmpty(entryInfoList)) {
                    new MatchingRuleOutOldFormHelper(this, this.isDrawByBOTP()).insertEntry(entryInfoList);
                }
            } else {
                if (CollectionUtils.isNotEmpty(entryInfoList)) {
                    MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
                }
            }
        } else if ("cb_matchruleout_new".equals(callBackId)) {
            MatchingRuleOutNewHelper.confirmCallBack(this.getView(), e);
        } else if ("clearSupplierOrEntry".equals(callBackId)) {
            String customValue = e.getCustomVaule();
            if (StringUtils.isBlank(customValue)) {
                return;
            }
            Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
            String formId = getModel().getDataEntityType().getName();
            if (MessageBoxResult.Yes.equals(result)) {
                if (!"im_locationtransfer".equals(formId)) {
                    dealWithInvScheme(confirmInfo);
                }
                dealWithSupplier(confirmInfo);
                if ("im_saloutbill".equals(formId)){
                    getPageCache().put("completeDeleteKitRows","false");
                }
                dealWithMaterialAndOwner(confirmInfo);

            } else { // 否
                Object oldBizTypeId = confirmInfo.get("oldBizTypeId");
                setValue("biztype", oldBizTypeId, false);
            }
        } else if ("checkWipeQty".equals(callBackId)){
            // After the user confirms, unaudit is run again with the option variable afterconfirm
            // set to "true".
            if (MessageBoxResult.Yes.equals(result)){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm","true");
                getView().invokeOperation("unaudit",operateOption);
            }
        } else if ("clearMaterial".equals(callBackId)){
            String customValue = e.getCustomVaule();
            if (StringUtils.isBlank(customValue)) {
                return;
            }
            Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
            if (MessageBoxResult.Yes.equals(result)){
                int rowIndex = (int) confirmInfo.get("rowIndex");
                setValue("material",null,rowIndex,true);
                setValue("materialname",null,rowIndex,false);
                getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialname"} );
            }else {
                Object oldLineTypeId = confirmInfo.get("oldLineTypeId");
                setValue("linetype",oldLineTypeId,false);
            }
        } else if ("clearsettlecurrency".equals(callBackId)){
            if (MessageBoxResult.Cancel.equals(result)){
                String customValue = e.getCustomVaule();
                if (StringUtils.isBlank(customValue)) {
                    return;
                }
                Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
                Object oldCurrency = confirmInfo.get("oldVal");
                setValue("settlecurrency",oldCurrency,false);
            }else {

                int entryRowCount = getModel().getEntryRowCount("billentry");
                List<String> fields = Arrays.asList("discountrate","price");
                for (int i = 0;i < entryRowCount;i++){
                    for (String field : fields) {
                        getModel().setValue(field,null,i);
                    }
                }
            }
        }
    }

    /**
     * A confirmation without a new business type clears the scheme; otherwise the scheme matching
     * the form and the new business type is written, or null when none matches.
     */
    private void dealWithInvScheme(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        String formId = getModel().getDataEntityType().getName();
        if (confirmInfo.get("newBizTypeId") == null) {
            getModel().setValue("invscheme", null);
            return;
        }
        Object invSchemeId = null;
        Long newBizTypeId = (Long) confirmInfo.get("newBizTypeId");
        DynamicObject invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(formId, newBizTypeId);
        if (invScheme != null) {
            invSchemeId = invScheme.getPkValue();
        }
        getModel().setValue("invscheme", invSchemeId);
    }

    /**
     * Deletes the rows whose indices arrive in clearEntryIndexList, all in one call. If that
     * empties the entry, one new blank row is created so the bill still has a row.
     */
    private void dealWithMaterialAndOwner(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        List<Integer> clearEntryIndexList = (List<Integer>) confirmInfo.get("clearEntryIndexList");
        if (clearEntryIndexList.size() != 0) {
            int[] clearEntryIndex = new int[clearEntryIndexList.size()];
            for (int i = 0; i < clearEntryIndexList.size(); i++) {
                clearEntryIndex[i] = clearEntryIndexList.get(i).intValue();
            }
            model.deleteEntryRows("billentry", clearEntryIndex);
            int rowCount = model.getEntryRowCount("billentry");
            if (rowCount == 0){
                model.createNewEntryRow("billentry");
            }
        }
    }

    /**
     * Only clears when clearSupplier is true. The field cleared depends on the form: supplyowner
     * on im_materialreqoutbill, supplier on im_purinbill and im_purreceivebill, and nothing on
     * other forms.
     */
    private void dealWithSupplier(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        boolean clearSupplier = false;
        Object clear = confirmInfo.get("clearSupplier");
        if (null != clear) {
            clearSupplier = (boolean) clear;
        }
        if (clearSupplier) {
            String formId = getModel().getDataEntityType().getName();
            if (formId.equals("im_materialreqoutbill")) {
                getModel().setValue("supplyowner", null);
            } else if (formId.equals("im_purinbill")) {
                getModel().setValue("supplier", null);
            } else if (formId.equals("im_purreceivebill")) {
                getModel().setValue("supplier", null);
            }
        }
    }

    /**
     * Blank input gives null, so a missing date clears the field. Text that does not match
     * yyyy-MM-dd is logged and turned into a business exception that stops the callback. A new
     * SimpleDateFormat is made per call, so no formatter instance is shared.
     */
    private Date parseDate(final String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sd.parse(dateStr);
        } catch (ParseException e) {
            log.warn("日期转换错误 in ImBillEditPlugin", (Throwable) e);
            throw new KDBizException(
                    ResManager.loadKDString("日期转换错误，请联系管理员处理！", "ImBillEditPlugin_10", "scmc-im-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                if (operationResult.isSuccess()) {
                    handInverseBill();
                }
                break;
            case "unsubmit":
            case "unaudit":
                // Unsubmit and unaudit can return the bill to status "A", so header and row
                // editability are recomputed before the inverse refresh.
                TraceSpan span = Tracer.create("ImBillEditPlugin", "afterDoOperation: " + operateKey);
                Throwable failure = null;
                try {
                    handleHeadEnable();
                    handleEntryEnable();
                    if (operationResult.isSuccess()) {
                        handInverseBill();
                    }
                } catch (Throwable error) {
                    failure = error;
                    throw error;
                } finally {
                    if (span != null) {
                        if (failure != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                failure.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }
                }
                break;
            case SCMCAVBINVQUERY:
            case INSCMCAVBINVQUERY:
                // Refreshes the available-quantity information shown for the rows after either
                // query operation.
                InvAvbQtyQueryHelper.setAvbQtyInfo(getView());
                break;
            default:
                break;
        }
    }

    /**
     * For negative bills, the needed columns are inverted again and colored red, and the grid
     * summary is recalculated so totals match the inverted values.
     */
    private void handInverseBill() {
        if (InverseBillHelper.isNegativeBill(getModel())) {
            String[] needInverseColumns = this.getNeedInverseColumns();
            InverseBillHelper.setInverseValues(getModel(), needInverseColumns);
            InverseBillHelper.setRedColumn(getView(), needInverseColumns);
            EntryGrid control = this.getControl("billentry");
            control.summary();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (InverseBillHelper.isNegativeBill(getModel())) {
            IPageCache pageCache = this.getView().getPageCache();
            String checkDataChange = pageCache.get("CheckDataChange");
            boolean noDataChange = StringUtils.isNotEmpty(checkDataChange)
                    && Boolean.valueOf(checkDataChange) == Boolean.TRUE;
            String billStatus = (String) getModel().getValue("billstatus");
            String billStatusKeySave = "A";
            if (noDataChange || !billStatusKeySave.equals(billStatus)) {
                e.setCheckDataChange(false);
            }
        }
    }

    /**
     * The department and operator defaults only consider operator groups of the inventory type.
     */
    private String getOperatorGroupType() {
        return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String opKey = FormUtils.getOpKey(args);
        // matchingruleout uses the configuration-driven flow when query configurations exist for
        // this form and entry, and the return skips the older flow. The finally block hides the
        // loading mask in both flows. submit may set notcheck_GZ001 on the operation's options.
        switch (opKey) {
            case "matchingruleout":
                final IFormView view = this.getView();
                final String formid = this.getModel().getDataEntityType().getName();
                final Map<Object, DynamicObject> cfgs = MatchingRuleOutHandler.getInvQueryCfgs(formid, "billentry", opKey);
                if (cfgs != null && !cfgs.isEmpty()) {
                    log.info("matchingruleout new");
                    try {
                        this.matchingRuleOutNew(view, formid, "billentry", opKey);
                        return;
                    } finally {
                        view.hideLoading();
                    }
                }
                log.info("matchingruleout old");
                try {
                    final String msg = ResManager.loadKDString("正在匹配库存，请稍候", "ImBillEditPlugin_35", "scmc-im-formplugin",
                            new Object[0]);
                    final LocaleString info = new LocaleString(msg);
                    view.showLoading(info);
                    new MatchingRuleOutOldFormHelper(this, this.isDrawByBOTP()).matchingRuleOut(args);
                } catch (Exception e) {
                    // Any failure in the older flow is logged and rethrown as a business exception
                    // carrying only the message.
                    log.info("matchingruleout:"+e.getMessage());
                    throw new KDBizException(e.getMessage());
                } finally {
                    view.hideLoading();
                }
                break;
            case "submit":
                String formId = getModel().getDataEntityType().getName();
                Object value = getModel().getValue("biztype");
                // With no business type the skip rule cannot apply, so submit goes on unchanged.
                if (value == null) {
                    return;
                }
                String number = ((DynamicObject) value).getString("number"); // 业务类型
                final FormOperate operate = (FormOperate) args.getSource();
                log.info("begin： formId:" + formId + " number:" + number);
                // 其他入库单、其他出库单的指定业务类型提交时跳过 GZ001 校验
                if (("im_otherinbill".equals(formId) && ("350".equals(number) || "370".equals(number))
                        || ("im_otheroutbill".equals(formId) && ("351".equals(number) || "380".equals(number)))
                )) {
                    operate.getOption().setVariableValue("notcheck_GZ001", "");
                    log.info("doIf：formId:" + formId + " number:" + number);
                }
                break;
            default:
                break;
        }

    }

    /**
     * An empty selection shows a tip and stops. On im_saloutbill, rows whose kitproducttype is
     * kitparent are left out; if every selected row is one, the helper is still called, with an
     * empty list.
     */
    private void matchingRuleOutNew(final IFormView view, final String formid, final String entry,
                                    final String operateKey) {
        final EntryGrid control = (EntryGrid) this.getControl(entry);
        final int[] selectRows = control.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11", "scmc-im-formplugin",
                    new Object[0]));
            return;
        }
        List<Integer> selectRowList = new ArrayList<>(selectRows.length);
        String entityName = view.getModel().getDataEntityType().getName();
        for (int i = 0; i < selectRows.length; i++) {
            if ("im_saloutbill".equals(entityName)) {
                Object productType = view.getModel().getValue("kitproducttype", selectRows[i]);
                if ("kitparent".equals(productType)) {
                    continue;
                }
            }
            selectRowList.add(selectRows[i]);
        }
        MatchingRuleOutNewHelper.execMatchingFromView(this, formid, entry, operateKey, view, selectRowList);
    }

    /**
     * Kept as a delegate so callers of this plugin still reach the older matching-rule helper.
     */
    @Deprecated
    public void dealWithEntry(final List<Map<String, Object>> insertEntryInfo, final List<String> ruleList) {
        new MatchingRuleOutOldFormHelper(this, this.isDrawByBOTP()).dealWithEntry(insertEntryInfo, ruleList);
    }

    @Deprecated
    public void insertEntry(final List<Map<String, Object>> insertEntryInfo) {
        new MatchingRuleOutOldFormHelper(this, this.isDrawByBOTP()).insertEntry(insertEntryInfo);
    }

    /**
     * Only the first row's link collection is checked: a bill counts as drawn when that row has at
     * least one link entry. An empty entry or a form without a scheme counts as not drawn.
     * Subclasses can change the entry and link names through the two methods below.
     */
    protected boolean isDrawByBOTP() {
        if (noInvScheme()) {
            return false;
        }
        final DynamicObject bill = getBill(true);
        final DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryName());
        if (entrys == null || entrys.size() == 0) {
            return false;
        }
        final DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection(this.getEntryLinkName());
        if (linkColl != null && linkColl.size() > 0) {
            return true;
        }
        return false;
    }

    protected String getEntryLinkName() {
        return "billentry_lk";
    }

    protected String getEntryName() {
        return "billentry";
    }

    private String[] getNeedInverseColumns() {
        String name = (String) getModel().getDataEntity().getDataEntityType().getName();
        return InverseBillHelper.getNeedInverseColumns(name);
    }

    /**
     * All writes go through DataChangeHelper so the caller can choose whether change events fire.
     */
    public void setValue(final String key, final Object value, final boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(getModel(), key, value, isTriggerChangeEvent);
    }

    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        // BigDecimal values are checked first so the helper can show its out-of-range tip before
        // the value is written.
        if (value instanceof BigDecimal) {
            BigDecimalUtils.showBigDecimalErrorTip(getModel(), (BigDecimal) value, key);
        }
        DataChangeHelper.setValue(getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * Amount is qty times price rounded to the currency's amtprecision with rounding mode 4, which
     * is BigDecimal's HALF_UP constant. For example qty 3 and price 1.235 at precision 2 give
     * 3.705, stored as 3.71. A null or zero quantity shows a tip and leaves the amount unchanged.
     */
    protected void calAmonutByPriceChange(int rowIndex, String pricef, String qtyf, String amountf, String currencyf) {
        BigDecimal qty = (BigDecimal) getModel().getValue(qtyf, rowIndex);
        BigDecimal price = (BigDecimal) getModel().getValue(pricef, rowIndex);
        if (null != qty && qty.compareTo(BigDecimal.ZERO) != 0) {
            int precision = getPrecision(currencyf, "amtprecision");
            BigDecimal amount_all = qty.multiply(price);
            showAmountErrorTip(amount_all);
            // The value is written without change events so setting the amount does not start a
            // price recalculation in return.
            setValue(amountf, amount_all.setScale(precision, 4), rowIndex, false);
        } else {
            getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL()));
        }
    }

    /**
     * Price is amount divided by qty at scale 10 with HALF_UP, because getPrecision returns 10 for
     * priceprecision. For example amount 10 and qty 3 give 3.3333333333. A null or zero quantity
     * shows a tip instead of dividing.
     */
    protected void calPriceByAmountChange(int rowIndex, String pricef, String qtyf, String amountf, String currencyf) {
        BigDecimal amount = (BigDecimal) getModel().getValue(amountf, rowIndex);
        BigDecimal qty = (BigDecimal) getModel().getValue(qtyf, rowIndex);
        if (null != qty && qty.compareTo(BigDecimal.ZERO) != 0) {
            int pricePrecision = getPrecision(currencyf, "priceprecision");
            BigDecimal price = amount.divide(qty, pricePrecision, 4);

            setValue(pricef, price, rowIndex, false);
        } else {
            getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL()));
        }

    }

    /**
     * Throws instead of showing a tip, so an amount above MAX_BIGDECIMAL_VALUE stops the
     * calculation before anything is written.
     */
    private static void showAmountErrorTip(BigDecimal amount_all) {
        if (amount_all.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
        }
    }

    /**
     * Unlike the price-change path there is no zero check: qty 0 gives amount 0, and the result is
     * rounded to amtprecision with HALF_UP.
     */
    protected void calAmonutByQtyChange(int rowIndex, String pricef, String qtyf, String amountf, String currencyf) {

        BigDecimal qty = (BigDecimal) getModel().getValue(qtyf, rowIndex);
        BigDecimal price = (BigDecimal) getModel().getValue(pricef, rowIndex);
        int precision = getPrecision(currencyf, "amtprecision");
        BigDecimal amount_all = qty.multiply(price);
        showAmountErrorTip(amount_all);
        BigDecimal amount = amount_all.setScale(precision, 4);

        setValue(amountf, amount, rowIndex, false);
    }

    /**
     * priceprecision always gives 10, whatever the currency. Other keys are read from the currency
     * in the given header field, and 2 is used when that field is empty.
     */
    protected int getPrecision(String currencyf, String pref) {
        int precision = 2;

        if("priceprecision".equals(pref)) return 10;
        DynamicObject currency = (DynamicObject) getModel().getValue(currencyf);
        if (currency != null) {
            precision = currency.getInt(pref);
        }
        return precision;
    }

    /**
     * A row counts as pushed or drawn when its srcbillid is present and not the Long value 0.
     */
    protected boolean isPushOrDraw(int rowIndex) {
        Object srcBillId = getModel().getValue("srcbillid", rowIndex);

        return srcBillId != null && !srcBillId.equals(0L);
    }

    /**
     * The owner type is read from the current billentry row. Supplier owners get the extra filter
     * described below. Organization owners are limited to the owners of the header organization
     * plus its settlement company, and 0L is added when no company is found.
     */
    protected void setOwnerFilter(BeforeF7SelectEvent e, String ownerType) {
        Object type = getModel().getValue(ownerType, getModel().getEntryCurrentRowIndex("billentry"));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject bizType = ((DynamicObject) getModel().getDataEntity()).getDynamicObject("biztype");

        // 业务类型 domain 为 6 时，只能选择启用VMI的供应商
        if ("bd_supplier".equals(type) && bizType!=null) {
            Object domain = bizType.get("domain");
            if ("6".equals(domain)) {
                QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
                F7Utils.addF7Filter(e, f);
            }
        }

        if ("bos_org".equals(type) && org != null) {
            ArrayList<Object> array=OwnerHelper.getOwners((Long) org.getPkValue());
            Object settleOrgId = getCompanyByOrg((Long) org.getPkValue());
            array.add(settleOrgId==null?0L:settleOrgId);
            this.setF7IdFilter(e, array.toArray());
        }

    }

    /**
     * Replaces the list's filter with an id-in filter instead of adding to the filters already
     * there.
     */
    protected void setF7IdFilter(BeforeF7SelectEvent e, Object[] ids) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter filter = new QFilter("id", "in", (Object) ids);
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Results are kept in the page cache under settleOrgIdcache_<orgId>. A null map from the
     * service is stored as "empty" so the lookup is not repeated; a map without an id stores
     * nothing, so that lookup runs again. For example a cached "42" returns 42, and a cached
     * "empty" returns null.
     */
    protected Long getCompanyByOrg(Long bizOrgId) {
        Long settleOrgId = null;
        if (bizOrgId != null) {
            String nullStr = "empty";
            String cacheKey = "settleOrgIdcache_" + bizOrgId;
            IPageCache pageCache = getPageCache();
            String settleOrgIdStr = pageCache.get(cacheKey);
            if (settleOrgIdStr == null) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
                if (map != null) {
                    settleOrgId = (Long) map.get("id");
                    if (settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())) {
                        pageCache.put(cacheKey, settleOrgId.toString());
                    }
                } else {
                    pageCache.put(cacheKey, nullStr);
                }
            } else if (!nullStr.equals(settleOrgIdStr)) {
                settleOrgId = Long.valueOf(settleOrgIdStr);
            }
        }

        return settleOrgId;
    }

    /**
     * Rows that exist when the bill is created get the default line type first (except on
     * im_initbill) and then the scheme defaults, the same as rows added later in afterAddRow.
     */
    private void afterCreateNewDetailData(IFormView view, IDataModel bill) {
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection) bill
                .getValue("billentry");
        String formId = getModel().getDataEntityType().getName();
        int entrySize = InvBillEntryList.size();
        for (int i = 0; i < entrySize; i++) {
            if (!"im_initbill".equals(formId)) {
                initNewEntryLineType(i);
            }
            setEntryRow(view, i);
        }
    }

    /**
     * Subclasses can override this to add their own defaults for each new row.
     */
    protected void setEntryRow(IFormView view, int rowIndex) {
        if (noInvScheme()) {
            return;
        }
        initNewDataEntry(view, rowIndex);
    }

    protected void setEntryEnable(IFormView view, int rowIndex, boolean enable, String... fieldName) {
        view.setEnable(Boolean.valueOf(enable), rowIndex, fieldName);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (isNegativeBill()) {
            InverseBillHelper.setInverseValues(getModel(), getNeedInverseColumns());
        }
        this.initMaterialName();
    }

    protected DynamicObject getBill() {
        return getBill(false);
    }

    /**
     * Reads the data entity from the model on every call with the requested hasEntry flag.
     */
    protected DynamicObject getBill(boolean hasEntry) {
        // The entity is also stored in the bill field so other members can read the last one
        // fetched.
        bill = this.getModel().getDataEntity(hasEntry);
        return bill;
    }

    /**
     * Red columns first, then scheme-driven visibility, then the supply-transfer buttons.
     */
    protected void handleVisible() {
        handleInverse();
        handleIvnScheme();
        handleSupplyTrans();

    }

    protected void handleSupplyTrans() {
        // For supply-transfer bills, the entry buttons handled by InvDirectTranHelper are enabled.
        if (InvDirectTranHelper.isSupplyTrans(getModel().getDataEntity())) {
            InvDirectTranHelper.setEntryButtonEnable(getView(), true);
        }
    }

    /**
     * With no scheme both update flags stay false, so the views tied to inbound and outbound
     * updates are set as not updating.
     */
    protected void handleIvnScheme() {
        if (noInvScheme()) {
            return;
        }
        DynamicObject invScheme = getInvScheme();
        boolean isInUpdate = false;
        boolean isOutUpdate = false;
        if (invScheme != null) {
            isInUpdate = invScheme.getBoolean("isinupdate");
            isOutUpdate = invScheme.getBoolean("isoutupdate");
        }
        InvSchemeHelper.setViewByUpdate(this.getView(), isInUpdate, isOutUpdate);
        InvSchemeHelper.setSpecialEnable(this.getView(), invScheme);
    }

    /**
     * Only negative bills have their inverse columns colored red.
     */
    private void handleInverse() {

        boolean isRedBill = isNegativeBill();
        if (!isRedBill) {
            return;
        }
        InverseBillHelper.setRedColumn(getView(), getNeedInverseColumns());
    }

    /**
     * Any cached value other than BlueBill counts as negative.
     */
    private boolean isNegativeBill() {
        initRedBillflag();
        if (NegativeEnum.BlueBill.getValue().equals(redBill)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The red or blue decision is made once per plugin instance; later calls return the stored
     * value, even if the bill changes. Forms without a scheme are always blue.
     */
    private void initRedBillflag() {
        if (redBill != null) {
            return;
        }
        if (noInvScheme()) {
            redBill = NegativeEnum.BlueBill.getValue();
            return;
        }
        boolean negativeBill = InverseBillHelper.isNegativeBill(this.getModel());
        if (negativeBill) {
            redBill = NegativeEnum.RedBill.getValue();
        } else {
            redBill = NegativeEnum.BlueBill.getValue();
        }
    }

    /**
     * Header editability is adjusted only for bills in status "A"; other statuses keep the state
     * the framework gives them.
     */
    protected void handleHeadEnable() {
        if ("A".equals(this.getBill().getString("billstatus"))) {
            setHeadEnable();
            setEnable4IsDraw(isDrawByBOTP());
            this.handleMatchingRuleEnable();
        }
    }

    /**
     * Both operator-group fields are always locked. bookdate is editable only while the INV0004
     * parameter of sbs_scmcapplevelparam is off, and its tips are hidden in that case.
     */
    protected void setHeadEnable() {
        IFormView view = getView();
        view.setEnable(Boolean.FALSE, new String[]{"operatorgroup"});
        view.setEnable(Boolean.FALSE, new String[]{"bizoperatorgroup"});
        boolean bookdateEnable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
        view.setEnable(Boolean.valueOf(!bookdateEnable), new String[]{"bookdate"});
        if (!bookdateEnable) {
            DateEdit bookdateDateEdit = (DateEdit) view.getControl("bookdate");
            bookdateDateEdit.hideTips();
        }
    }

    /**
     * Only locks: rows whose master material is not disposable get materialname locked, and
     * nothing is unlocked here. im_initbill is skipped.
     */
    protected void handleEntryEnable() {
        final String formId = getModel().getDataEntityType().getName();
        if (!"im_initbill".equals(formId)) {
            DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject materialInvInfo = entry.getDynamicObject("material");
                if (materialInvInfo != null) {
                    DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                    boolean isdisposable = material.getBoolean("isdisposable");
                    if (!isdisposable) {
                        getView().setEnable(Boolean.FALSE, i, new String[]{"materialname"});
                    }
                }
            }
        }
    }

    /**
     * Matching-rule-out is disabled on negative bills.
     */
    private void handleMatchingRuleEnable() {
        boolean enable = true;
        if (isNegativeBill()) {
            enable = false;
        }
        getView().setEnable(Boolean.valueOf(enable), new String[]{"matchingruleout"});
    }

    /**
     * Row editability follows bill status and draw state, then the scheme's editability rules,
     * which are skipped for forms without a scheme.
     */
    private void setEntryEnable(RowDataEntity entry, DynamicObject localBill, boolean isDraw, boolean isInitBill) {
        handleEntryEnable(localBill, entry, isDraw);
        if (!isInitBill) {
            handleEntryInvScheme(entry);
        }
    }

    /**
     * Drawn bills lock the header fields that define the bill, plus paymode on the purchase-in,
     * sales-out and purchase-receive forms and customer and settlecurrency on sales-out. Bills
     * that are not drawn unlock the same fields.
     */
    protected void setEnable4IsDraw(boolean isDraw) {
        IFormView view = getView();
        view.setEnable(Boolean.valueOf(!isDraw), new String[]{"org", "bizorg", "biztype", "billtype", "bizdept",
                "bizoperator", "bizoperatorgroup", "addrow"});
        String formId = getModel().getDataEntityType().getName();
        boolean isPurIn = "im_purinbill".equals(formId);
        boolean isSalOut = "im_saloutbill".equals(formId);
        boolean isPurReceive = "im_purreceivebill".equals(formId);

        if (isPurIn || isSalOut || isPurReceive) {
            view.setEnable(Boolean.valueOf(!isDraw), new String[]{"paymode"});
        }
        if (isSalOut) {
            view.setEnable(Boolean.valueOf(!isDraw), new String[]{"customer", "settlecurrency"});
        }

        // 成本中心单独处理：下推生成的分录有值不可编辑，无值可编辑
        if (MetaDataHelper.isExistField(getModel(), "ecostcenter")) {
            // Cost centers are only adjusted per row on drawn bills; otherwise the rows keep their
            // current state.
            if (isDraw) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject costCenter = entry.getDynamicObject("ecostcenter");
                    if (costCenter != null) { //有值不可编辑
                        view.setEnable(Boolean.FALSE, i, new String[]{"ecostcenter"});
                    } else {
                        view.setEnable(Boolean.TRUE, i, new String[]{"ecostcenter"});
                    }
                }

            }
        }
    }

    /**
     * Rows are adjusted only while the bill is in status "A", matching the rule used for the
     * header.
     */
    protected void handleEntryEnable(DynamicObject bill, RowDataEntity row, boolean isDraw) {
        if ("A".equals(bill.getString("billstatus"))) {
            setBillEntryEnable(row);
            setBillEntryEnable4IsDraw(row, isDraw);
        }
    }

    /**
     * The location cell is editable only when the row's warehouse uses locations; a row with no
     * warehouse has location locked.
     */
    protected void setBillEntryEnable(RowDataEntity row) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        IFormView view = getView();
        setEnableByMaterial(entry, rowIndex, view);

        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        boolean isOpenLocation = warehouse == null ? false : warehouse.getBoolean("isopenlocation");
        view.setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] { "location" });
    }

    /**
     * Both branches give the same result: with isTax the priceandtax field is editable and price
     * is locked, and without it price is editable and priceandtax is locked.
     */
    protected void setPriceEnable(boolean isPresent, boolean isTax, int index) {

        if (isPresent) {
            getView().setEnable(Boolean.valueOf(true), index, new String[] { isTax ? "priceandtax" : "price" });
            getView().setEnable(Boolean.valueOf(false), index, new String[] { !isTax ? "priceandtax" : "price" });
        } else {
            getView().setEnable(Boolean.valueOf(!isTax), index, new String[] { "price" });
            getView().setEnable(Boolean.valueOf(isTax), index, new String[] { "priceandtax" });
        }
    }

    /**
     * Only present rows change. A zero price gets no discount type and a zero rate; any other
     * price gets the rate-discount type with the ONE_HUNDRED constant. The discount fields are
     * then locked so the user cannot change them.
     */
    protected void setByIspresent(Object price, boolean ispresent, int rowIndex) {
        if (!ispresent) {
            return;
        }
        if (BigDecimal.ZERO.compareTo((BigDecimal) price) == 0) {
            getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            getModel().setValue("discountrate", Constants.ZERO, rowIndex);
        } else {
            getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            getModel().setValue("discountrate", Constants.ONE_HUNDRED, rowIndex);
        }
        getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate", "discounttype", "discountamount" });
    }

    /**
     * Clearing the present flag resets the discount type and rate but does not unlock the discount
     * fields. Setting it does the same as setByIspresent.
     */
    protected void presentChange(Object price, boolean ispresent, int rowIndex) {
        if (!ispresent) {
            getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            getModel().setValue("discountrate", Constants.ZERO, rowIndex);
        } else {
            if (BigDecimal.ZERO.compareTo((BigDecimal) price) == 0) {
                getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                getModel().setValue("discountrate", Constants.ZERO, rowIndex);
            } else {
                getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                getModel().setValue("discountrate", Constants.ONE_HUNDRED, rowIndex);
            }
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate", "discounttype", "discountamount" });

        }
    }

    /**
     * A row without a material has configuredcode locked and nothing else changed. Otherwise
     * configuredcode is editable only when masterid.configproperties is "2", and the remaining
     * fields follow the material's attributes.
     */
    private void setEnableByMaterial(DynamicObject entry, int index, IFormView view) {
        DynamicObject stockMaterial = entry.getDynamicObject("material");
        if (stockMaterial == null) {
            getView().setEnable(Boolean.FALSE, index, new String[] { "configuredcode" });
            return;
        }
        getView().setEnable(Boolean.valueOf("2".equals(stockMaterial.get("masterid.configproperties"))), index,
                new String[] { "configuredcode" });
        DynamicObject material = null;
        // When the row's material entity is bd_material itself, no master is read and the metadata
        // error below is thrown.
        if (!("bd_material".equals(stockMaterial.getDataEntityType().getName()))) {
            material = stockMaterial.getDynamicObject("masterid");
        }
        if (material == null) {
            throw new KDBizException(ResManager.loadKDString("元数据配置有误：物料策略需引用物料【启用辅助属性 /isuseauxpty】属性", "ImBillEditPlugin_32",
                    "scmc-im-formplugin", new Object[0]));
        }
        final String formId = getModel().getDataEntityType().getName();
        if (!"im_initbill".equals(formId)) {
            boolean isdisposable = material.getBoolean("isdisposable");
            if (!isdisposable) {
                getView().setEnable(Boolean.FALSE, index, new String[] { "materialname" });
            }
        }
        // auxpty follows the material's isuseauxpty flag, qtyunit2nd needs an auxptyunit, and both
        // lot fields follow the stock material's enablelot flag.
        boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        view.setEnable(Boolean.valueOf(isUseAuxpty), index, new String[] { "auxpty" });
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        view.setEnable(Boolean.valueOf(unit2nd != null), index, new String[] { "qtyunit2nd" });
        boolean enableLot = stockMaterial.getBoolean("enablelot");
        view.setEnable(Boolean.valueOf(enableLot), index, new String[] { "lotnumber" });
        view.setEnable(Boolean.valueOf(enableLot), index, new String[] { "lot" });

        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
        view.setEnable(Boolean.valueOf(isopenlocation), index, new String[] { "location" });

        // Production and expiry dates are editable only for materials that have shelf-life
        // management.
        boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
        view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "producedate" });
        view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "expirydate" });

        // 启用序列号
        long srcbillid = 0L;
        if (!formId.equals("im_locationtransfer")) {
            srcbillid = entry.getLong("srcbillid");
        }
        // Serial numbers are editable only for materials that use serial numbers and only on rows
        // with no source bill; im_locationtransfer ignores srcbillid, so it counts as 0 there.
        boolean enableSerialNum = SerialNumberHelper.isEnableSerial(stockMaterial) && srcbillid == 0L;
        view.setEnable(Boolean.valueOf(enableSerialNum), index, new String[] { "serialnumber" });

    }

    /**
     * Drawn rows keep the material identity fields their source gave them: material, model, unit,
     * line type, name, track number and configured code are locked.
     */
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        if (isDraw) {
            IFormView view = getView();
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "material", "model", "unit", "linetype",
                    "materialname", "tracknumber", "configuredcode" });
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        switch (actionId) {
            case "sbs_importsn":
                // The serial-number import returns a message that is shown as a success
                // notification for 5000 milliseconds.
                if (e.getReturnData() != null) {
                    getView().showSuccessNotification(e.getReturnData().toString(), Integer.valueOf(5000));
                }
                break;

            case "msmod_selectlot":
                closedSelectedLot(e);
                break;
            default:
                break;
        }
    }

    /**
     * Keys without a field control on the form are skipped, so a list shared by several forms can
     * be passed.
     */
    public static void setControlMustInput(IFormView view, boolean isMustInput, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            FieldEdit control = view.getControl(keys[i]);
            if (control != null) {
                control.setMustInput(isMustInput);
            }
        }
    }

    /**
     * The bill, the draw flag and the no-scheme flag are computed once before the rows are
     * processed rather than once per row. On drawn bills the quantity editability is then set from
     * inspection data for the bill id.
     */
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        final TraceSpan span = Tracer.create("ImBillEditPlugin", "entryGridBindData");
        Throwable failure = null;
        try {
            this.handleInverse();
            final DynamicObject localBill = this.getBill(true);
            final boolean isDraw = this.isDrawByBOTP();
            final boolean initBill = noInvScheme();
            final List<RowDataEntity> entities = e.getRows();
            entities.forEach(entry -> this.setEntryEnable(entry, localBill, isDraw, initBill));
            if (isDraw) {
                InspectionHelper.handleQtyEnable(this.getModel(), this.getView(), (Long) this.getBill().getPkValue());
            }
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (span != null) {
                if (failure != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }

    }

    /**
     * The book date is set for every import, but everything after it applies only to Web API
     * imports with an organization. The rest fills department and operator, quotation and exchange
     * rate, scheme values for each row, default line types and material names.
     */
    public void afterImportData(final ImportDataEventArgs e) {
        final IDataModel bill = getModel();
        final BillModel billModel = (BillModel) bill;
        String formId = getModel().getDataEntityType().getName();
        CloseDateHelper.initBookDate(formId, bill.getDataEntity(true));
        final boolean isFromWebApi = billModel.isFromWebApi();
        if (!isFromWebApi) {
            return;
        }
        final DynamicObject org = (DynamicObject) bill.getValue("org");
        if (org == null) {
            return;
        }
        String createType = (String) getModel().getValue("billcretype");
        if ("0".equals(createType)) // 生成类型为 0 时改为 3
            getModel().setValue("billcretype", "3");
        final long userId = UserServiceHelper.getCurrentUserId();
        final Long orgId = (Long) org.getPkValue();
        final Map<String, Object> sourceData = e.getSourceData();
        final Map<String, Object> dept = (Map<String, Object>) sourceData.get("dept");
        final Map<String, Object> operator = (Map<String, Object>) sourceData.get("operator");
        dealDptAndOperator(formId, orgId, userId, dept, operator);
        this.dealQuotationAndExRate(org, formId);
        if (!noInvScheme()) {
            final DynamicObject obj = bill.getDataEntity();
            final DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
            final DynamicObject invScheme = obj.getDynamicObject("invscheme");
            // An imported bill with no scheme returns here, so the line-type and material-name
            // steps below do not run for it.
            if (invScheme == null) {
                return;
            }
            ImBillBotpHelp.dealEntryScheme(obj, billEntry, invScheme);
        }
        if (!"im_initbill".equals(formId)) {
            // Row i of the source data is assumed to match row i of the model, since values from
            // listData are written by index.
            final List<Map<String, Object>> listData = (List<Map<String, Object>>) sourceData.get("billentry");
            List<Object> materialNums = new ArrayList<>(16);
            for (final Map<String, Object> row : listData) {
                final Map<String, Object> materialMap = (Map<String, Object>) row.get("material");
                if (materialMap != null && StringUtils.isNotBlank((String) materialMap.get("number"))) {
                    Object number = materialMap.get("number");
                    materialNums.add(number);
                }
            }
            // Loads every named material in one query so the name lookup below is a map read for
            // each row.
            final Map<Object, DynamicObject> materialDymMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                    "number,name,isdisposable", new QFilter("number", "in", materialNums).toArray());
            for (final DynamicObject materialDym : materialDymMap.values()) {
                materialCacheMap.put(materialDym.getString("number"), materialDym);
            }
            DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
            LineTypeParam lineTypeParam = (bizType == null) ? null : BillTypeMaterialHelper
                    .getOneLineTypeByBillType(Long.valueOf(bizType.getLong("id")));
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> row = listData.get(i);
                Map<String, Object> lineType = (Map<String, Object>) row.get("linetype");
                // A row with no line type number gets the default line type of the header business
                // type, when one is configured.
                if ((lineType == null || StringUtils.isBlank((String) lineType.get("number"))) && lineTypeParam != null) {
                    Long lineTypeId = lineTypeParam.getDeafaultLineType();
                    bill.setValue("linetype", lineTypeId, i);
                }
                final Map<String, Object> materialMap = (Map<String, Object>) row.get("material");
                if (materialMap != null && StringUtils.isNotBlank((String) materialMap.get("number"))) {
                    Object number = materialMap.get("number");
                    final DynamicObject material = (DynamicObject) this.materialCacheMap.get(number);
                    if (material != null) {
                        final boolean isdisposable = material.getBoolean("isdisposable");
                        // Disposable materials keep an imported name when one was given;
                        // otherwise, and for all other materials, the master name is used. For
                        // example, an imported name on a non-disposable material is replaced.
                        if (isdisposable) {
                            bill.setValue("materialname", (row.get("materialname") == null ? material.getString("name") : row.get("materialname")), i);
                        } else {
                            bill.setValue("materialname", material.getString("name"), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the purchase-receive, purchase-in, sales-out and outsourced purchase-in forms are
     * handled. The accounting currency and default exchange-rate table come from the organization;
     * the table is set only when empty.
     */
    private void dealQuotationAndExRate(final DynamicObject org, final String formId) {
        if (org == null) {
            return;
        }
        if (!"im_purreceivebill".equals(formId) && !"im_purinbill".equals(formId) && !"im_saloutbill".equals(formId) && !"im_ospurinbill".equals(formId)) {
            return;
        }
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject settleCurrency = dataEntity.getDynamicObject("settlecurrency");
        DynamicObject exchangeTab = dataEntity.getDynamicObject("exratetable");
        final Date exchangeDate = dataEntity.getDate("exratedate");
        final Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            return;
        }
        final Long baseCurrencyID = map.get("baseCurrencyID");
        final DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                "id, amountPrecision", new QFilter("id", "=", baseCurrencyID).toArray());
        this.getModel().setValue("currency", currency);
        if (exchangeTab == null) {
            exchangeTab = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
            exchangeTab.set("id", map.get("exchangeRateTableID"));
            this.getModel().setValue("exratetable", exchangeTab);
        }
        // An empty settlement currency takes the supplier's settlement currency, or the accounting
        // currency when the supplier has none. When the form has no supplier field or no supplier,
        // the method returns and the exchange-rate step below is skipped.
        if (settleCurrency == null) {
            final IDataEntityProperty supplierProp = this.getModel().getProperty("supplier");
            if (supplierProp == null || dataEntity.getDynamicObject("supplier") == null) {
                return;
            }
            final DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            final DynamicObject settleCur = supplier.getDynamicObject("settlementcyid");
            if (settleCur == null) {
                dataEntity.set("settlecurrency", currency);
            } else {
                dataEntity.set("settlecurrency", settleCur);
            }
        }
        Map exchangeRateMap = null;
        settleCurrency = dataEntity.getDynamicObject("settlecurrency");
        if (currency != null && exchangeTab!=null && settleCurrency != null && exchangeDate != null) {
            final long settleCurrencyId = settleCurrency.getLong("id");
            final long currencyId = currency.getLong("id");
            final long exRateTabId = exchangeTab.getLong("id");
            IAppCache imAppCache = BalReCalCache.getImAppCache();
            // The rate cache key joins settlement currency, accounting currency, table id and date
            // text, for example 5_5_9_<date>. A map is cached, with a time-out argument of 60,
            // only when both the quote type and the rate are present.
            String cacheKey = settleCurrencyId + "_" + currencyId + "_" + exRateTabId + "_" + exchangeDate.toString().trim();
            exchangeRateMap = imAppCache.get(cacheKey, Map.class);
            if (exchangeRateMap == null) {
                exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(settleCurrency.getLong("id"), currency.getLong("id"), exchangeTab.getLong("id"), exchangeDate);
            }
            Object quoteType = exchangeRateMap.get("quoteType");
            Object exchangeRate = exchangeRateMap.get("exchangeRate");
            if (quoteType != null && exchangeRate != null) {
                imAppCache.put(cacheKey, exchangeRateMap, 60);
            }
            // The same currency on both sides always means quotation "0". Otherwise a true quote
            // type gives "1" and false gives "0".
            if (currencyId == settleCurrencyId) {
                dataEntity.set("quotation", "0");
            } else {
                if (quoteType != null) {
                    dataEntity.set("quotation", (boolean)quoteType ? "1" : "0");
                }
            }

            // When the form has an exchangerate property, an imported non-zero rate is kept and
            // only null or zero is replaced.
            final IDataEntityProperty exRateProp = this.getModel().getProperty("exchangerate");
            if (exRateProp != null) {
                final BigDecimal exRate = dataEntity.getBigDecimal("exchangerate");
                if (exRate == null || BigDecimal.ZERO.compareTo(exRate) == 0) {
                    dataEntity.set("exchangerate", exchangeRate);
                }
            } else {
                dataEntity.set("exchangerate", exchangeRate);
            }
        }
    }

    /**
     * A field counts as empty only when the model has no value and the imported map has neither a
     * code nor a non-zero id; for operator the code key comes from importprop, defaulting to
     * number. Cached values fill empty fields first. When both were filled from the cache the
     * method returns; otherwise the operator groups are loaded and only what is still missing is
     * computed.
     */
    private void dealDptAndOperator(final String formId, final Long orgId, final long userId,
                                    final Map<String, Object> dept, final Map<String, Object> operator) {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject operatorDy = null;
        DynamicObject deptDy = null;
        String cacheKeyPrefix = formId + "_" + orgId + "_" + userId;
        IAppCache imAppCache = BalReCalCache.getImAppCache();
        String cachedDpt = imAppCache.get((cacheKeyPrefix + "_" + "dept"), String.class);
        String cachedOperator = imAppCache.get((cacheKeyPrefix + "_" + "operator"), String.class);
        String cachedOperatorGrp = imAppCache.get((cacheKeyPrefix + "_" + "operatorgroup"), String.class);
        if (dataEntity != null) {
            operatorDy = dataEntity.getDynamicObject("operator");
            deptDy = dataEntity.getDynamicObject("dept");
        }
        final boolean isDptEmpty = deptDy == null && (dept == null ||
                (StringUtils.isBlank((String) dept.get("number"))) && (dept.get("id") == null || dept.get("id").equals(0L)));
        final boolean isOperatorEmpty = operatorDy == null && (operator == null || (StringUtils.isBlank((String) operator.get(operator.getOrDefault("importprop", "number")))) &&
                (operator.get("id") == null || operator.get("id").equals(0L)));
        boolean dptFlag = false;
        boolean operatorFlag = false;
        if (isDptEmpty || isOperatorEmpty) {
            if (isDptEmpty && cachedDpt != null) {
                getModel().setValue("dept", cachedDpt);
                dptFlag = true;
            }
            if (isOperatorEmpty && cachedOperator != null && cachedOperatorGrp != null) {
                getModel().setValue("operator", ("null".equals(cachedOperator) ? null : cachedOperator));
                getModel().setValue("operatorgroup", ("null".equals(cachedOperatorGrp) ? null : cachedOperatorGrp));
                if (dptFlag) {
                    return;
                }
                operatorFlag = true;

            }
            Map<Object, DynamicObject> operatorGroupMap = getOperatorGroupMap(orgId);
            if (isDptEmpty && !dptFlag) {
                initDept(userId, orgId, operatorGroupMap, imAppCache, cacheKeyPrefix);
            }
            if (isOperatorEmpty && !operatorFlag) {
                initOperatorAndGroup(userId, operatorGroupMap, imAppCache, cacheKeyPrefix);
            }
        }
    }

    public void click(final EventObject evt) {
        // Both lot-number fields open the lot picker; other clicked keys do nothing here.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "lotnumber":
            case "inlotnumber":
                this.openPageSelectLotMainfile(key);
                break;
        }
    }

    /**
     * Opens the lot list for the current billentry row, passing the field as billentry.<key> so
     * the returned data names the fields to fill.
     */
    private void openPageSelectLotMainfile(final String fieldKey) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = model.getEntryCurrentRowIndex("billentry");
        final DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        final String lotnumField = "billentry." + fieldKey;
        LotMainFileHelper.showPageLotMainfileList(this, getView(), bill, selectEntry, lotnumField);
    }

    /**
     * The picker returns the field names along with the values, so the same handler fills lot or
     * inlot. The number is written before the id into the row current when the picker closes.
     */
    private void closedSelectedLot(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("billentry");
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            String lotidfield = (String) lotAttr.get("lotidfield");
            String lotnumfield = (String) lotAttr.get("lotnumfield");

            model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * The check runs only when both currencies and a rate table are present and the currencies
     * differ. A copy with no rate reports the missing rate without a lookup; otherwise the table
     * is queried for the date. The calByChange custom parameter is always written: false when a
     * message was shown, true otherwise.
     */
    protected void checkExchangeRate(boolean isCopy, Object exRate) {
        IDataModel model = getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        Date exrateDate = (Date) model.getValue("exratedate");
        DynamicObject exratetable = (DynamicObject) getModel().getValue("exratetable");
        Long exrateTableId = exratetable == null ? null : Long.valueOf(exratetable.getLong("id"));
        boolean calByChange = true;
        String msg = null;
        if (currency != null && settleCurrency != null && exrateTableId != null
                && !currency.getPkValue().equals(settleCurrency.getPkValue())) {
            if (isCopy && exRate == null) {
                msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，本位币相关的价税信息未更新。", "PurInBillEditPlugin_12",
                        "scmc-im-formplugin", new Object[0]), currency.get("name"), settleCurrency.get("name"));
            } else {
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId,
                        settleCurrency.getLong("id"), currency.getLong("id"), exrateDate);
                if (exchangeRate == null) {
                    msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，本位币相关的价税信息未更新。", "PurInBillEditPlugin_12",
                            "scmc-im-formplugin", new Object[0]), currency.get("name"), settleCurrency.get("name"));
                }
            }
            if (msg != null) {
                calByChange = false;
                ErrorCodeHelper.showErrorCode(msg, "n","tip", null, null, 3, null, null, null, this);
            }
        }
        getView().getFormShowParameter().setCustomParam("calByChange", calByChange);
    }

    /**
     * Each supplier field gets the bizfunction match code for its own role; other property names
     * get no filter.
     */
    protected void addBizFunctionFilter(BeforeF7SelectEvent e, String propName) {
        QFilter bizFunctionFilter = null;
        switch (propName) {
            case "supplier":
                bizFunctionFilter = new QFilter("bizfunction", "match", "4");
                break;
            case "providersupplier":
                bizFunctionFilter = new QFilter("bizfunction", "match", "1");
                break;
            case "invoicesupplier":
                bizFunctionFilter = new QFilter("bizfunction", "match", "2");
                break;
            case "receivesupplier":
                bizFunctionFilter = new QFilter("bizfunction", "match", "3");
                break;
            default:
                break;
        }

        if (bizFunctionFilter != null) {
            F7Utils.addF7Filter(e, bizFunctionFilter);
        }
    }

    /**
     * Warehouse and location are cleared on every row only when the scheme updates both inbound
     * and outbound stock; otherwise nothing changes.
     */
    protected void clearWarehouse(String wareHouseField, String locationField) {
        DynamicObject scheme = (DynamicObject) getModel().getValue("invscheme");
        if (scheme == null) {
            return;
        }
        DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        if (invScheme == null) {
            return;
        }
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        if (isInUpdate && isOutUpdate) {
            int entryRowCount = getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue(wareHouseField, null, i);
                getModel().setValue(locationField, null, i);
            }
        }
    }

    /**
     * Values are compared by reference. For each changed row the location is cleared without
     * events, then made editable only when the new warehouse uses locations.
     */
    protected void changeOutWarehouse(ChangeData[] valueSet, String locationField) {
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            if (newValue != oldValue) {
                int rowIndex = valueSet[i].getRowIndex();
                setValue(locationField, null, rowIndex, false);
                if (newValue != null) {
                    boolean isOpenLocation = ((DynamicObject) newValue).getBoolean("isopenlocation");
                    if (isOpenLocation) {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[] { locationField });
                    } else {
                        getView().setEnable(Boolean.FALSE, rowIndex, new String[] { locationField });
                    }
                } else {
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[] { locationField });
                }
            }
        }
    }

    /**
     * Clearing a currency that had a value asks for confirmation and saves the old id for the
     * clearsettlecurrency callback. Choosing a currency rescales each non-zero unit-discount rate
     * to its priceprecision with HALF_UP, for example 1.23456 at precision 2 becomes 1.23.
     */
    protected void changeSettleCurrency(Object oldVal, Object newVal) {
        if (newVal == null && oldVal != null){
            Map<Object, Object> confirmInfo = new HashMap<>(4);
            confirmInfo.put("oldVal",((DynamicObject)oldVal).getPkValue());
            ConfirmCallBackListener cb = new ConfirmCallBackListener("clearsettlecurrency", this);
            getView().showConfirm(ResManager
                    .loadKDString("清空结算币别后，将同时清空金额相关字段，是否执行此操作?", "ImBillEditPlugin_40", "scmc-im-formplugin", new Object[0]), null,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                    SerializationUtils.toJsonString(confirmInfo));
            return;
        }
        DynamicObject settleCurrency = (DynamicObject) newVal;
        if (settleCurrency == null) {
            return;
        }
        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i=0;i<entryRowCount;i++){
            Object discountTypeObj = getModel().getValue("discounttype", i);
            Object discountRateObj = getModel().getValue("discountrate", i);
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountTypeObj) && discountRateObj != null){
                BigDecimal discountRate = (BigDecimal)discountRateObj;
                if (BigDecimal.ZERO.compareTo(discountRate) != 0){
                    int pricePrecision = settleCurrency.getInt("priceprecision");
                    discountRate = discountRate.setScale(pricePrecision,RoundingMode.HALF_UP);
                    getModel().setValue("discountrate",discountRate,i);
                }
            }
        }
    }

    /**
     * Edits to discountrate are checked only when the row uses unit discount. Any other checked
     * edit with no settlement currency is cancelled, the cell is redrawn with the old value and a
     * tip is shown.
     */
    protected void checkSettleCurrencyNotNull(BeforeFieldPostBackEvent e) {
        final String key = e.getKey();
        int rowIndex = e.getRowIndex();
        Object settleCurrency = getModel().getValue("settlecurrency");

        if ("discountrate".equals(key)) {
            Object discountType = getModel().getValue("discounttype", rowIndex);
            if (!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                return;
            }
        }
        if (settleCurrency == null){
            e.setCancel(true);
            getView().updateView(key,rowIndex);
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择结算币别。", "ImBillEditPlugin_39", "scmc-im-formplugin", new Object[0]));
        }
    }

    /**
     * Only unit-discount rows are checked. The rate, with null read as zero, is scaled with
     * HALF_UP and compared with priceandtax when isTax, otherwise with price. A larger rate is
     * reset to zero; for example 5.12345 at scale 2 becomes 5.12, which exceeds price 5, so the
     * rate becomes 0. The scaled value itself is not written back.
     */
    protected void checkAndSetDiscountRate(boolean isTax, IDataModel model, int discountRateScale, int i) {
        String discountType = (String) model.getValue("discounttype", i);
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            BigDecimal discountRate =(BigDecimal)model.getValue("discountrate",i);
            if (discountRate == null){
                discountRate =BigDecimal.ZERO;
            }
            discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
            if (isTax){
                BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax",i);
                if (discountRate.compareTo(priceAndTax)> 0){
                    model.setValue("discountrate",BigDecimal.ZERO,i);
                }
            }else {
                BigDecimal price = (BigDecimal)model.getValue("price",i);
                if (discountRate.compareTo(price)> 0){
                    model.setValue("discountrate",BigDecimal.ZERO,i);
                }
            }
        }
    }

    /**
     * Uses the settlement currency's priceprecision, or 4 when no currency is set.
     */
    protected int getDiscountRateScale() {
        IDataModel model = getModel();
        int discountRateScale = 4;
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        if (settleCurrency != null){
            discountRateScale = settleCurrency.getInt("priceprecision");
        }
        return discountRateScale;
    }
}
