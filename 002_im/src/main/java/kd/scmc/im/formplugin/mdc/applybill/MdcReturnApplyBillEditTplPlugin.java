/*
 * Drives the edit form of an application bill whose header and "billentry" grid of material rows
 * must stay consistent as users create, copy, import, edit and run operations on it. New bills get
 * a default bill type and business type chosen by the app id, then an applicant, department,
 * accounting org and a per-row inspection org. Copies redo the applicant, the currency and the
 * order lookups for each row. Field edits pass through propertyChanged into helpers that load
 * orders and stock bills, recompute base quantities and set the rework and inspection flags. F7
 * pickers are narrowed by the header's or the selected row's organisations, and the page cache
 * carries the old and new inventory org from the change event to its confirm dialog.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * The plugin is its own click, F7 and grid data-bind listener, so every callback below runs on one
 * instance and shares its model, view and page cache.
 */
public class MdcReturnApplyBillEditTplPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
        EntryGridBindDataListener {
    /**
     * Keys switched together by enableAll and disableAll: afterBindData greys them for status "D"
     * and re-enables them for status "A", and afterDoOperation re-enables them after unsubmit or
     * unaudit.
     */
    private static final String[] allkeys = new String[]{"billentry", "unit", "auditqty","biztime",
            "applyuser", "settlecurrency", "comment", "accountorg", "applydept", "biztype", "invorg", "applyuser",
            "addrow", "deleterow", "fillbatch", "attachmentpanel" , "billtype"};
    //基础资料F7
    private static final String[] f7Keys = new String[]{"supplierid", "outwarehouseid", "outlocation", "warehouse", "location"};

    //领用单类型
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");
    //退料单类型
    private static final List<String> returntypes = Arrays.asList("C", "D");
    /**
     * Used only by setInspectOrg, to log which of its three lookups filled the inspection org.
     */
    private final static Log logger = LogFactory.getLog(MdcReturnApplyBillEditTplPlugin.class);
    // 物料替换关系
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    public static final String ENTITY_MATERIALREP = "materialrep";
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    public static final String ENTITY_STOCKBILLNO = "stockbillno";
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    public static final String KEY_STOCK_BILL = "pom_mftstock";

    /**
     * Hooks orderno clicks to click() and each key in f7Keys to beforeF7Select; every one of those
     * keys must resolve to a BasedataEdit control on the view for the cast to succeed.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"orderno"});
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        // The null check lets the plugin run on a layout without the billentry grid; the data-bind
        // listener is added only when the control is found.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Sets defaults on a new bill: the materialtype and default bill type for the app, then the
     * applicant data and the inspection org of each row. An app id other than "om" or "pom" skips
     * the bill-type step and goes straight to the applicant and inspection org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();

        // The app id picks the branch: "om" sets materialtype "C" and loads one default bill type
        // number, "pom" sets "A" and loads another; both use business type WX110.
        String appId = this.getView().getFormShowParameter().getAppId(); // 模块
        this.getModel().getValue("billtype");
        if (StringUtils.equals("om", appId)) {
            // 物料类型 -- 物料
            model.setValue("materialtype", "C");//成品
            // Only status "A" bills get the default bill type; for any other status the method
            // returns here, so applyUserInit and initInspectOrg are skipped as well.
            if(!"A".equals((String) model.getValue("billstatus"))){
                return;
            }
            // 带出退料申请单默认单据类型
            QFilter qf = new QFilter("number", "=", "im_mdc_mftomreapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{qf});
            DynamicObject billtypeOld = (DynamicObject) model.getValue("billtype");
            // Comparing primary keys means the bill type and business type are rewritten only when
            // the bill type is empty or differs from the default.
            if(ObjectUtils.isEmpty(billtypeOld) || !billTypeQuery.getPkValue().equals(billtypeOld.getPkValue())){
                // Both values are written between beginInit and endInit, so the pair goes in as
                // initial data together.
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                QFilter qf1 = new QFilter("number", "=", "WX110");
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[]{qf1});
                model.setValue("biztype", biztype);
                model.endInit();
            }
        } else if (StringUtils.equals("pom", appId)) {
            // 物料类型 -- C成品  A--原料
            model.setValue("materialtype", "A");//原料
            if(!"A".equals((String) model.getValue("billstatus"))){
                return;
            }
            // 带出生产退料申请单默认单据类型
            QFilter qf = new QFilter("number", "=", "im_mdc_mftreturnapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{qf});
            DynamicObject billtypeOld = (DynamicObject) model.getValue("billtype");
            if(ObjectUtils.isEmpty(billtypeOld) || !billTypeQuery.getPkValue().equals(billtypeOld.getPkValue())) {
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                QFilter qf1 = new QFilter("number", "=", "WX110");
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[]{qf1});
                model.setValue("biztype", biztype);
                model.endInit();
            }
        }
        //初始化申请人
        this.applyUserInit();

        //处理验货组织为空的逻辑
        initInspectOrg();
    }
    /** 方法名称:checkOrgWithFisqc
     * 方法描述:是否验货组织
     */
    public static boolean checkOrgWithFisqc(Long orgId , String orgRole){
        // Loads only the orgRole field of the org from cache and returns it as a boolean; an org
        // that is not found gives false. Example: orgRole "fisqc" on an org whose fisqc is true
        // returns true.
        boolean result = false;
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org",orgRole);
        if( null != org ){
            result = org.getBoolean(orgRole);
        }
        return result;
    }

    /** 方法名称:initInspectOrg
     * 方法描述:处理验货组织为空的逻辑
     */
    private void initInspectOrg(){
        // Recomputes the inspection org for each existing entry row, from index 0 upward, passing
        // the header org.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            setInspectOrg( org, i);
        }
    }
    /** 方法名称:setInspectOrg
     * 方法描述:设置验货组织
     */
    private void setInspectOrg(DynamicObject org, int i){
        // Clearing first means a row ends with no inspection org when none of the lookups below
        // finds one.
        this.getModel().setValue("qcorg", null, i);
        DynamicObject entryReqOrg = (DynamicObject) this.getModel().getValue("invorg");
        // Processing stops, with qcorg already cleared, only when both the header invorg and the
        // passed org are null.
        if (entryReqOrg == null && org == null) {
            return;
        }
        Object invorg = this.getModel().getValue("invorg");//申请库存组织
        Long invOrgId = getDyObjId(invorg);
            //首先,库存组织本身是验货组织
            if(checkOrgWithFisqc(invOrgId,"fisqc")){
                this.getModel().setValue("qcorg", invOrgId,i);
                logger.info("initOrgId:invOrgId");
            }else {
                //其次,按公司查找验货组织
                List<Long> fromOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", invOrgId, true);
                if (fromOrgs.size() > 0) {
                    this.getModel().setValue("qcorg", fromOrgs.get(0), i);
                    logger.info("initOrgId:fromOrgs.get(0)");
                }else{
                    //最后,按当前组织查找验货组织
                    List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", false);
                    if (orgIds.size() > 0) {
                        this.getModel().setValue("qcorg", orgIds.get(0), i);
                        logger.info("initOrgId:orgIds.get(0)");
                    }
                }
            }


    }
    /** 方法名称:queryMaterialQCIsTrueInfo
     * 方法描述:queryMaterialIDSet 要质检的物料ID,非空集合
     */
    public  static  Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet, Long orgID){
        // Returns null, not an empty set, for a null or empty id set or for a null or zero org, so
        // callers must treat null as "no inspection".
        if( null == materialIDSet || materialIDSet.size() < 1  || null == orgID || orgID == 0 ){
            return null;
        }
        // Only configs with status "C" and enable "1", whose masterid is in the set and that the
        // base-data filter shows to this org, are loaded, and only with the fields read below.
        QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg",orgID));

        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper
                .loadFromCache("bd_inspect_cfg", "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());
        if(dyMap == null){
            return null;
        }
        Set<String> returnMaterialIDSet = new HashSet<>(10);

        for(Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()){
            // A config qualifies when any of its entries has inspect type number qcpp-005_S with
            // nocheckflag false; later entries never clear the flag once it is set.
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            for(DynamicObject dyn : entryeEntity){
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                if("qcpp-005_S".equals(number) && !nocheckflag){//成品生产入库检验
                    isUpdateFlag  = true;
                }
            }
            if(isUpdateFlag){
                // Keys are "masterId_orgId", e.g. material master 7 and org 3 give "7_3"; several
                // configs for the same master collapse into one key in the set.
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() + "_" + orgID);
            }
        }
        return returnMaterialIDSet;
    }
    /** 方法名称:getDyObjId
     * 方法描述:尝试把DynamicObject 类型 和 Long类型的id转为Long
     */
    public static Long getDyObjId( Object dyObj ){
        // Accepts a DynamicObject, returning its "id" as a Long, or a Long, returned unchanged;
        // null and any other type, such as an Integer or a String id, give null.
        if( null == dyObj ){
            return null;
        }
        if( dyObj instanceof DynamicObject ){
            return ((DynamicObject) dyObj).getLong("id");
        }
        if(dyObj instanceof Long ){
            return (Long)dyObj;
        }
        return null;
    }
    /**
     * 功能描述: 默认核算组织，默认申请人为本人
     * 申请部门取与领用人所在部门相同的那个人员部门
     */
    private void applyUserInit() {
        // Without a header org nothing is changed, so accountorg, applyuser and applydept keep
        // their current values.
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }
        // The company found for the header org becomes accountorg; when no map comes back,
        // accountorg is cleared.
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"),Boolean.FALSE, Boolean.TRUE);
        Object settleOrgId = null;
        if (map != null){
            settleOrgId = map.get("id");
        }
        this.getModel().setValue("accountorg", settleOrgId);

        //默认申请人为本人
        long userId = UserServiceHelper.getCurrentUserId();
        // The current user is loaded in full from cache because getUserDeptAndOrgDeptUnion reads
        // its department entries.
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{qFilter});
        List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel().setValue("applyuser", user);
        // The first id is the user's main department when one qualifies; with no qualifying
        // department applydept is cleared.
        if (CollectionUtils.isNotEmpty(union)) {
            this.getModel().setValue("applydept", union.get(0));
        } else {
            this.getModel().setValue("applydept", null);
        }
    }
    /**
     * 功能描述: 获取user表头部门与组织部门的交集
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        // Keeps the user's departments that are among the org's admin departments, placing
        // main-job departments before part-time ones; an empty org list applies no restriction.
        // Example: rows [part-time D1, main D2, part-time D3], all in the org, give [D2, D1, D3];
        // two main jobs A then B give [B, A], since each is inserted at the front.
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);

        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            // Department rows with no department set are skipped.
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
                continue;
            }
            // ispartjob is read as a Boolean and unboxed here, so each entry needs the flag set.
            if (isPartJob) {
                //兼职
                deptId.add(id);
            } else {
                //主要
                deptId.add(0, id);
            }
        }
        return deptId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field key; backfeedreason is routed here too, and any other key adds
        // no filter, so its picker opens as configured.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "supplierid":
                this.supplierFieldBeforeF7Select(e);
                break;
            case "outwarehouseid":
                this.outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocation":
                this.outlocationFieldBeforeF7Select(e);
                break;
            case "warehouse":
                this.warehouseFieldBeforeF7Select(e);
                break;
            case "location":
                this.locationFieldBeforeF7Select(e);
                break;
            case "backfeedreason":
                this.backfeedreasonBeforeF7Select(e);
                break;
            default:
                break;
        }

    }

    /**
     * Status "D" greys every key in allkeys; status "A" re-enables them and then unlocks unit and
     * auditqty on each row; other statuses keep the layout's own state.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String) this.getModel().getValue("billstatus");
        if ("D".equals(status)) {
            //作废单据，所有控件置灰
            this.disableAll();
        } else if ("A".equals(status)) {
            //暂存的时候把值置回来
            this.enableAll();
            this.setEntryEnable();
        }
        //单据来源为4时，单据类型置灰
        String billcretype = (String) this.getModel().getValue("billcretype");
        // This check runs after the status handling, so billcretype "4" locks billtype even right
        // after enableAll.
        if(StringUtils.equals("4",billcretype)){
            this.getView().setEnable(false,new String[]{"billtype"});
        }
    }

    /**
     * Cancelling the args stops the operation; option variables set here travel with the operation
     * to its server-side handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())){
            // Entry close and unclose need at least one selected row; otherwise a tip is shown and
            // the operation is cancelled.
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择至少一行分录。", "MdcReturnApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
            } else {
                StringBuilder sb = new StringBuilder();
                DynamicObjectCollection billentrys = (DynamicObjectCollection) getModel().getEntryEntity("billentry");
                // Selected grid indexes are positions in the billentry collection; their primary
                // keys are joined with a trailing "@", e.g. rows with keys 11 and 12 give
                // "11@12@".
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject billentry = (DynamicObject) billentrys.get(selectRows[i]);
                    sb.append(billentry.getPkValue());
                    sb.append("@");
                }
                op.getOption().setVariableValue("entryids", sb.toString());
            }
        }
        //服务端获取选择的layoutname
        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            // The cast requires the view to be a BillView; the key of its root control is what
            // goes into layoutname.
            String name = ((BillView)this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname" , name);
        }
        //库存组织为空不能新增行
        if ("newentry".equals(op.getOperateKey())) {
            // A new row is refused while the header inventory org is empty, because the row's
            // warehouse picker and default owner read that org.
            Object invorg = this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("库存组织为空，不能新增行。", "MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Reacts to finished operations: refreshes after an entry close or unclose, re-enables fields
     * after unsubmit or unaudit, marks a newly added row and unlocks row quantities after submit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
        	// The refresh runs only when the operation succeeded, so a failed close leaves the
        	// screen as it was.
        	if (e.getOperationResult().isSuccess()){
                getView().invokeOperation("refresh");
            }
        } else if ("unsubmit".equals(operate) || "unaudit".equals(operate)){
            this.enableAll();
            this.setEntryEnable();
        }

        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            // The new row is taken to be the first selected one; with nothing selected no row is
            // marked and the method ends here.
            if(entryGrid.getSelectRows().length == 0){
                return;
            }
            //标记为新增行
            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd","1",rowIndex);
        }

        //分录行中单位和实发数量可修改
        if("submit".equals(operate)){
            setEntryEnable();
        }

    }
    /**
     * Unlocks unit and auditqty row by row, after allkeys were re-enabled or after a submit.
     */
    private void setEntryEnable() {
        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"unit", "auditqty"});
        }
    }

    /**
     * 功能描述: 全字段可选
     */
    private void enableAll() {
        // Applies to every key in allkeys at once, covering header fields, the grid, the row
        // buttons and the attachment panel.
        this.getView().setEnable(Boolean.valueOf(true), allkeys);
    }


    /**
     * Counterpart of enableAll, used for status "D" bills.
     */
    private void disableAll() {
        this.getView().setEnable(Boolean.valueOf(false), allkeys);
    }

    @Override
    public void click(EventObject evt) {
        // When valOrgIsNull reports a missing org the click is dropped and no list opens.
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        if (StringUtils.equals(key, "orderno")) {
            this.showBillList();
        }
    }

    private void showBillList() {
        // Opens the list of the entity returned by getEntityName with index 0, filtered by the
        // order filter from MdcApplyBillUtils, tree-entry plan status "C", transaction types with
        // isoffreqallowed and any extra filter; the choice comes back to closedCallBack under
        // action id "orderno".
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(MdcApplyBillUtils.getEntityName(this.getModel(), 0), false);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
        QFilter extQFilter = this.getExtQFilter();
        if(extQFilter!=null){
            filters.add(extQFilter);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Hook for an extra order filter, used by showBillList and the orderno change; it returns null
     * here, so nothing is added unless a subclass overrides it.
     */
    public QFilter getExtQFilter(){
        return null;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The page cache flag is set to "1" on every callback, whatever the action id.
        this.getPageCache().put("flag", "1");
        // Taken from the grid selection, so it is -1 when no row is selected.
        int currentRowIndex = this.getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                this.getModel().beginInit();
                // Only the first returned row is used; its entry primary key is the order entry id
                // that locates the stock bill.
                Long orderEntryId = (Long) rows.get(0).getEntryPrimaryKeyValue();
                DynamicObject stock = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1)
                        , "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber", new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)});
                // Stock info is written between beginInit and endInit, so updateView repaints the
                // row before orderentryid is set after endInit.
                MdcApplyBillUtils.setStockInfo(stock, currentRowIndex, this.getModel());
                this.getModel().endInit();
                this.getView().updateView("billentry", currentRowIndex);
                this.getModel().setValue("orderentryid", orderEntryId, currentRowIndex);
                //如果有调出库存组织，调出仓库可编辑
                Object outinvorg = this.getModel().getValue("outinvorg");
                // The out warehouse is editable only while an out inventory org is set, the same
                // rule the orderno and outinvorg changes apply.
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{"outwarehouseid"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"outwarehouseid"});
                }

            }
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            String group = (String) this.getPageCache().get("mftreqbindgroup");
            // Group "0" leaves rows untouched; any other value, including a missing cache entry
            // that comes back null, is written to materialgroup on every selected row.
            if (!"0".equals(group)) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel().setValue("materialgroup", group, selectRows[i]);
                }
            }
        }
    }

    /**
     * Returns the first selected entry index, or -1 when nothing is selected; the F7 handlers use
     * it to read row values.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Every case uses the row index of the first change only, so a batch change is handled for
        // that one row.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        String stockno;
        switch (key) {
            case "orderno":
                // A blank order number, or one that matches no order under these filters, clears
                // the linked fields through setStockInfo with null.
                stockno = (String) this.getModel().getValue("orderno", changeIndex);
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    QFilter extQFilter = this.getExtQFilter();
                    if(extQFilter != null) {
                        filter.and(extQFilter);
                    }
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (order == null) {
                        //订单编号无效时，清空订单关联的字段值
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1)
                                , "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[]{new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        // 设置返工物料标记
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                }else{
                    //订单编号为空时，清空订单关联的字段值
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[]{"outwarehouseid"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[]{"outwarehouseid"});
                }
                break;
            case "material":
                // A material change reapplies the default owner, recomputes rework against the
                // linked order entry, clears mversion and re-evaluates the inspection flag for the
                // inventory org read at this row index.
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // 设置返工物料标记
                        this.setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }
                }
                this.getModel().setValue("mversion", null, changeIndex);
                DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg", changeIndex);
                //验货
                this.setCheckBack(invorg, changeIndex);
                break;
            case "supplymode":
                this.setSupplyDefalut(changeIndex);
                break;
            case "warehouse":
                DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", changeIndex);
                if (warehouse != null) {
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                    // Location can be picked only for a warehouse with isopenlocation set; without
                    // a warehouse the location stays locked.
                    this.getView().setEnable(Boolean.valueOf(isOpenLocation), changeIndex, new String[]{"location"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[]{"location"});
                }
                break;
            case "unit":
            case "qty":
            case "auditqty":
                // Any change to unit, qty or auditqty recomputes the base quantities and the
                // unpicked amounts of the row.
                this.setBizQtyAndUnit(changeIndex);
                break;
            case "qtyunit2nd"://增加辅助单位
                // The base quantity is copied to auditbaseqty only when the two quantities match
                // under BigDecimal.equals, which also compares scale, so 5 and 5.00 do not match.
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
                break;
            case "outinvorg":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[]{"outwarehouseid"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[]{"outwarehouseid"});
                }
                break;
            case "invorg":
                DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
                // Ids are cached as strings, with "" when there is no org, and setValueNoChange
                // later turns them back into a Long or null.
                String newtran = "";
                String oldtran = "";
                if (newObj != null) {
                    newtran = newObj.getPkValue().toString();
                }
                if (oldObj != null) {
                    oldtran = oldObj.getPkValue().toString();
                }
                this.getPageCache().put("newheadinvorg", newtran);
                this.getPageCache().put("oldheadinvorg", oldtran);
                //增加提示框确认 编辑分录行有数量情况下（第一次）切换
                DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("billentry");
                // The cache was written just above, so this compares the new id with the old one:
                // the prompt appears only when an old org existed, the id changed and rows exist;
                // otherwise the new org stands without a prompt.
                if (oldObj != null && !newtran.equals(this.getPageCache().get("oldheadinvorg")) && entryEntity != null && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip = ResManager.loadKDString("库存组织切换，将清除物料明细信息，是否确认切换？", "MdcReturnApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case "qcorg"://根据验货组织，和验货集团的验货类型 更新验货字段
                // A new inspection org re-evaluates the row's checkback flag against that org.
                DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.setCheckBack(newOrg,changeIndex);
                break;
        }

    }

    /**
     * 方法名称:setCheckBack
     * 方法描述:设置验货标志,根据订单物料和库存组织或验货组织
     */
    private void setCheckBack( DynamicObject org , int changeIndex){
        // Sets checkback true only when queryMaterialQCIsTrueInfo returns a non-empty set for the
        // row's material master and the org. Example: master 7 and org 3 giving {"7_3"} set true;
        // a null id on either side makes the query return null and sets false.
        Object material = this.getModel().getValue("materialmasterid", changeIndex);
        Long materialMasterId = getDyObjId(material);//物料主数据
        Long invOrgId = getDyObjId(org);
        Set<Object> materialMasterIds = new HashSet<>(16);
        materialMasterIds.add(materialMasterId);
        //查询物料在该组织下是否需验货
        Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds,invOrgId);
        if(materialQCIsTrueInfo != null && materialQCIsTrueInfo.size() > 0){
            this.getModel().setValue("checkback",true,changeIndex);
        }else{
            this.getModel().setValue("checkback",false,changeIndex);
        }
    }
    /**
     * 功能描述: 设置返工物料标记
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        // An empty material leaves the rework flag unchanged; otherwise it is reset to false
        // before the tree entries are scanned.
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject) obj;
        // The masterid of the row's material is compared with the masterid of each tree entry's
        // material.
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");
        this.getModel().setValue("rework", Boolean.FALSE, changeIndex);
        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype"))) {
                // The row is rework as soon as any product-type C tree entry has the same
                // material master.
                if (reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                    this.getModel().setValue("rework", Boolean.TRUE, changeIndex);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                this.setValueNoChange("invorg", this.getPageCache().get("newheadinvorg"));
            } else {
                this.setValueNoChange("invorg", this.getPageCache().get("oldheadinvorg"));
            }
        }

    }

    /**
     * Writes a cached id string back to a field: "" gives null and anything else is parsed as a
     * Long, e.g. "1001" gives 1001. The write goes between beginInit and endInit like the other
     * initial writes in this class, and updateView then repaints the field.
     */
    private void setValueNoChange(String keystr, Object oldObj) {
        this.getModel().beginInit();
        Long newOrg;
        if ("".equals((String) oldObj)) {
            newOrg = null;
        } else {
            newOrg = Long.valueOf((String) oldObj);
        }

        this.getModel().setValue(keystr, newOrg);
        this.getModel().endInit();
        this.getView().updateView(keystr);
    }

    /**
     * 方法名称:setBizQtyAndUnit
     * 方法描述:单据体数量、实际数量改变事件，设置基本单位数量相关字段
     */
    private void setBizQtyAndUnit(int changeIndex) {
        // Converts qty and auditqty from the row unit to the base unit through
        // BillUnitAndQtytHelper, stores baseqty and auditbaseqty, and sets the unpicked amounts to
        // the audit quantity minus the used-out quantity. Example: auditqty 10 and useoutqty 3
        // give unpickqty 7. A row without material is skipped.
        IDataModel model = this.getModel();

        DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;//行上物料为空，不执行后续操作
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", changeIndex);//实发数量
        BigDecimal qty = (BigDecimal) model.getValue("qty", changeIndex);//数量
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", changeIndex);
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject) model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject) model.getValue("unit", changeIndex), qty, baseUnit);
        // Both converted values go through showBigDecimalErrorTip before any value is written.
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "auditbaseqty");

        // The values are written between beginInit and endInit, and updateViewRow then repaints
        // the row so they show.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        /*增加可领用数量 可领用基本数量 使用出库数量和使用出库基本数量*/
        model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", changeIndex)), changeIndex);
        model.setValue("unpickbaseqty", auditbaseQty.subtract((BigDecimal) model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(this.getView(), changeIndex, "billentry");
    }

    /**
     * 方法名称:setSupplyDefalut
     * 方法描述:设置默认值当选择货主类型为业务组织时货主默认带出库存组织
     */
    private void setSupplyDefalut(int changeIndex) {
        // Acts only for supplymode "bos_org" with a header inventory org: supplierid becomes the
        // first owner from getOwners, or the inventory org itself when there are no owners and its
        // fisaccounting flag is set. In every other case supplierid is left as it was.
        String supplymode = (String) this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplymode)) {
            if (invorg != null) {
                Long orgId = (Long) invorg.getPkValue();
                List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
                if (!ownerArray.isEmpty()) {
                    this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
                    return;
                } else if ((Boolean) invorg.get("fisaccounting")) {
                    this.getModel().setValue("supplierid", invorg, changeIndex);
                    return;
                }
            }
        }
    }

    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Reads the out warehouse of the selected row; without one the picker is cancelled with a
        // tip.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehouseid", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出仓库", "MdcReturnApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        this.locationFilter(warehouse, e);
    }

    /**
     * Reloads the warehouse by primary key to read its location entries, then limits the picker to
     * those location ids; entries without a location are skipped.
     */
    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        //声明集合
        List<Object> locationList = new ArrayList<>(16);

        //获取主数据warehouse下的仓位
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseold.getPkValue(), "bd_warehouse");

        //判断是否存在仓位信息
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject)obj.get("location");
            if(location != null ){
                locationList.add(location.getPkValue());
            }
        }

        //创建表单对象
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        //创建表单过滤对象
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // Reason groups follow the header reqtype: types A, B and E allow groupattribute "B",
        // types C and D allow "A", and any other type adds no filter.
        String reqtype = (String) this.getModel().getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        if (reqtypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The out warehouse picker needs an out inventory org on the selected row and is otherwise
        // cancelled with a tip.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject org = (DynamicObject) this.getModel().getValue("outinvorg", seq);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出库存组织", "MdcReturnApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        this.warehouseFilter(org, e);
    }

    /**
     * 方法名称:warehouseFilter
     * 方法描述:仓库过滤
     */
    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // Allowed ids come from getAllFinishInitWarehouseIDs for the org's id, with null entries
        // dropped; when none remain, an id = 0 filter is added instead of leaving the list
        // unrestricted.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<Long>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else{
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // A row's location picker needs that row's warehouse and then offers only that warehouse's
        // own locations.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入仓库", "MdcReturnApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
        } else {
            this.locationFilter(warehouse, e);
        }
    }

    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Row warehouses are limited by the header inventory org, not by a value on the row.
        DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织", "MdcReturnApplyBillEditTplPlugin_6", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
        } else {
            this.warehouseFilter(org, e);
        }
    }

    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Restricts the owner picker only for supplymode "bos_org" with a header inventory org:
        // the allowed ids are the owners from getOwners plus the inventory org itself when its
        // fisaccounting flag is set, the same choices setSupplyDefalut draws its default from.
        int index = this.getSelectEntryRowIndex();
        String supplyfield = (String) this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplyfield)) {
            if (invorg != null) {
                ArrayList<Object> array = new ArrayList<Object>();
                Long orgId = (Long) invorg.getPkValue();
                List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
                array.addAll(ownerArray);
                if ((Boolean) invorg.get("fisaccounting")) {
                    array.add(invorg.get("id"));
                }
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Row values of imported bills are filled by MdcApplyBillImportHelper, which receives this
        // plugin along with the model and view.
        super.afterImportData(e);
        // 导入单据时,手动为单据体赋值(更新订单信息)
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        //申请人
        this.applyUserInit();
        //本位币
        this.initCurrency();
        //如果有分录行，更新
        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            // seq is 1-based, so the row with seq 1 is index 0.
            int changeIndex = entry.getInt("seq") - 1;
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            String stockno;
            if (materialObj != null) {
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // 设置返工物料标记
                        this.setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                this.getModel().setValue("mversion", null, changeIndex);
            }
            if (orderno != null) {
                stockno = orderno.toString();
                if (!StringUtils.isBlank(stockno)) {
                    // Unlike the orderno change, this lookup adds no getExtQFilter filter.
                    QFilter filter = new QFilter("billno", "=", stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0), "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material", new QFilter[]{filter});
                    if (order == null) {
                        //订单编号无效时，清空订单关联的字段值
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 1)
                                , "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[]{new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        // 设置返工物料标记
                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                }else{
                    //订单编号为空时，清空订单关联的字段值
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
            }
            //qtyunit2ndObj 把增加辅助单位 写在初始化下
            if ( qtyunit2ndObj != null ) {
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
            }
            //计算基本单位数量
            this.setBizQtyAndUnit(changeIndex);
        }
    }

    /**
     * 功能描述: 本位币
     */
    private void initCurrency() {
        // Sets settlecurrency to the baseCurrencyID entry of the org's currency table, clearing it
        // when the header org or the table is missing.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }
}
