/*
 * Drives the edit form of an apply bill. It registers grid, F7, click and toolbar listeners. When
 * a bill is created it fills defaults: the business type from the bill type, the settlement
 * currency from the org, the apply user from the apply department, and a default line type for
 * each row. After binding, unaudit and unsubmit it recomputes which header, entry and toolbar
 * fields are enabled. Field changes go to ImApplyBillPropChanged unless the DataChangeHelper
 * thread-local switch is false. Confirm dialogs and child pages report back through
 * confirmCallBack and closedCallBack, keyed by callback or action id.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.transbill.ApplyBillBeforeF7SelectListener;
import kd.scmc.im.formplugin.transbill.TransBillCommonBeforeF7SelectListener;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The class serves as the bill plugin and also as its own F7 and entry-grid bind listener.
 * Subclasses can replace the entry and link names and add per-row enable rules through the
 * protected hooks getEntryName, getEntryLinkName and setEntryOtherEnable.
 */
public class ImApplyBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    
    private static final Log log = LogFactory.getLog(ImApplyBillEditPlugin.class);
    
    /**
     * Business type shared by initNewEntryLineType, getBizType and getBizTypeByBillType. While it
     * is non-null, both getters return it without a new lookup. initNewEntryLineType overwrites it
     * from the header on every call, possibly with null.
     */
    private DynamicObject bizType;
    protected DynamicObject bill;    //缓存billmodel的DataEntity，提升性能。
    /**
     * Holds only the default line type from the most recent initNewEntryLineType call, not one
     * value per row.
     */
    private Long lineType;
    
    //缓存物料，以应对导入时各种数据。
    private Map<String, DynamicObject> materialCacheMap = new HashMap<>(16);
    
    //按钮
    private static final String BARITEM_ENTER_SNNUMBER = "entersnnumber"; //录入序列号
    private static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber";   //导入序列号
    private static final String BARITEM_CHECK_SNNUMBER = "checksnnumber";   //检查序列号
    /**
     * These two operation keys make afterDoOperation refresh the available-quantity info on the
     * view.
     */
    private static final String SCMCAVBINVQUERY = "scmcavbinvquery";   //可用库存查询
    private static final String INSCMCAVBINVQUERY = "inscmcavbinvquery";   //调入可用库存查询
    /**
     * Toolbar item key checked in beforeItemClick: the click is cancelled while no org is set.
     */
    private static final String DRAW = "tbldraw";//选单
	
    @Override
    public void initialize() {
        super.initialize();
        // With this registration, entryGridBindData recomputes enable state row by row each time
        // grid rows are bound. Forms without a billentry grid skip it.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7 selection on these fields reaches beforeF7Select below, which picks the selector
        // class by form id and field key.
        FormUtils.addF7Listener(this, new String[] { "linetype", "unit", "material", "applyuser",
            "lot", "biztype", "org", "mversion", "configuredcode", "tracknumber" });
        // Clicks on lotnumber reach click(), which opens the lot master file list for the current
        // row.
        this.addClickListeners(new String[] { "lotnumber" });
        this.addItemClickListeners("advcontoolbarap");
        //单据头分单属性
        FlexEdit auxpty = this.getView().getControl("auxpty");
        if (null != auxpty) {
            auxpty.registerBeforeF7SelectListener(this);
        }
        
    }
    
    
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only matchingruleout, unaudit and modify get handling here; every other operation key
        // passes through untouched.
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case "matchingruleout":
                IFormView view = this.getView();
                String formid = this.getModel().getDataEntityType().getName();
                log.info("matchingruleout new");
                // hideLoading sits in finally, so the loading mask is cleared even when matching
                // throws or returns early because no rows are selected.
                try {
                    matchingRuleOutNew(view, formid, "billentry", opKey);
                } finally {
                    view.hideLoading();
                }
                break;
            case "unaudit" :
            case "modify" :
                // Cancels unaudit and modify only when the bill status is D.
                this.closeStatusValidate(args, opKey);
                break;
            default :
                break;
        }
        
    }

    /**
     * 按匹配规则处理选中的分录行
     * @param view
     * @param formid
     * @param entry
     * @param operateKey
     */
    private void matchingRuleOutNew(IFormView view, String formid, String entry, String operateKey) {

        EntryGrid control = this.getControl(entry);

        int[] selectRows = control.getSelectRows();
        // With no selected rows the operation shows a tip and runs no matching.
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11",
                "scmc-im-formplugin", new Object[0]));
            return;
        }
        // Copies the selected indices into a list for the helper in the grid's order, e.g.
        // selection {2, 5} gives [2, 5].
        List<Integer> selectRowList = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; ++i) {
            selectRowList.add(selectRows[i]);
        }
        MatchingRuleOutNewHelper.execMatchingFromView(this, formid, entry, operateKey, view,
            selectRowList);
    }
    
    /**
     * 校验关闭状态
     * @param args
     * @param opKey
     */
    private void closeStatusValidate(BeforeDoOperationEventArgs args, String opKey) {
        String billStatus = (String) this.getModel().getValue("billstatus");

        // Only status D blocks. The message uses unaudit wording for unaudit and modify wording
        // for any other key that reaches here.
        if ("D".equals(billStatus)) {
            String billNo = (String) this.getModel().getValue("billno");
            String msg = "";
            if ("unaudit".equals(opKey)) {
                msg = String.format(ResManager.loadKDString("%s:当前单据状态不允许反审核，只有单据状态为已审核时才允许反审核。",
                    "MaterialReqBillPlugin_21", "scmc-im-formplugin", new Object[0]), billNo);
            } else {
                msg = String.format(ResManager.loadKDString("%s:单据状态为已关闭，无法修改。",
                    "MaterialReqBillPlugin_20", "scmc-im-formplugin", new Object[0]), billNo);
            }
            ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null,
                this);
            // Cancelling after the message stops the operation itself from running.
            args.setCancel(true);
        }
        
    }

    
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // The business type must be set before afterCreateNewDetailData runs, because each row's
        // default line type is looked up from the header biztype.
        this.initBizType();
        this.initCurrency();
        this.initApplyUser();
        //新增时：在联动完成之后，自动带出默认行类型。
        this.afterCreateNewDetailData(model);
        
    }
    
    /**
     * 申请单：填充申请人
     */
    protected void initApplyUser() {
        DynamicObject applyDept = (DynamicObject) this.getModel().getValue("applydept");
        if (applyDept == null) {
            return;
        }
        // Both filters must match, so the current user is looked up only among users whose
        // entryentity dpt is the apply department.
        String userId = RequestContext.get().getUserId();
        QFilter qFilter1 = new QFilter("entryentity.dpt", "=", applyDept.getPkValue());

        QFilter qFilter2 = new QFilter("id", "=", Long.valueOf(userId));
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]
        {qFilter1, qFilter2});
        this.getModel().setValue("applyuser", user);
    }
    
    
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // The trace span wraps the per-row enable recalculation. Try-with-resources closes it even
        // when setEntryRowEnable throws for a material without masterid.
        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "entryGridBindData")) {
            List<RowDataEntity> entities = e.getRows();
            entities.forEach(entry -> this.setEntryRowEnable(entry.getDataEntity(), entry.getRowIndex(),
                this.getView()));
        }
        
    }
    
    
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Enable state is recomputed after every bind, because it depends on the bill status and
        // on whether the bill was drawn.
        this.handleEnable();
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded and copied bills get materialname filled from the master material on rows where
        // it is empty.
        this.initMaterialName();
    }
    
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.initMaterialName();
    }
    
    private void initMaterialName() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject materialInvInfo = entry.getDynamicObject("material");
            String materialname = entry.getString("materialname");
            // Rows with no material, or with a name already present, are left alone.
            if (materialInvInfo != null && materialname.equals("")) {
                DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                if (material == null) {
                    // A material without masterid ends the whole loop at this row, so later rows
                    // are not filled.
                    return;
                }
                boolean isdisposable = material.getBoolean("isdisposable");
                this.getModel().setValue("materialname", material.getString("name"), i);
                // materialname stays editable only when the master material is disposable.
                this.getView().setEnable(Boolean.valueOf(isdisposable),
                    i, new String[] {"materialname"});
            }
        }
    }
    
    
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        String formId = this.getModel().getDataEntityType().getName();
        // Each callback id matches a confirm dialog. The two clearing cases carry a JSON map in
        // the custom value.
        switch (callBackId) {
        // 按匹配规则处理（新）
            case "cb_matchruleout_new":
            	MatchingRuleOutNewHelper.confirmCallBack(this.getView(), e);
                break;
            case "clearSupplierOrEntry":
                String customValue = e.getCustomVaule();
                // A blank custom value means there is nothing to apply, so the method returns
                // without acting on the answer.
                if (StringUtils.isBlank(customValue)) {
                    return;
                }
                Map<Object, Object> confirmInfo = (Map<Object, Object>) SerializationUtils.fromJsonString(customValue, Map.class);
                // Yes applies the business-type change: it clears the supply owner, deletes the
                // listed rows and adjusts owner types. Any other answer restores the old business
                // type with change events off, so the restore triggers no change handling.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.dealWithSupplier(confirmInfo);
                    this.dealWithMaterial(confirmInfo);
                    this.dealWithOwnerType(confirmInfo, formId);
                } else {
                    Object oldBizTypeId = confirmInfo.get("oldBizTypeId");
                    this.setValue("biztype", oldBizTypeId, false);
                }
                break;
            case "clearMaterial":
                String customValue2 = e.getCustomVaule();
                if (StringUtils.isBlank(customValue2)) {
                    return;
                }
                Map<Object, Object> confirmInfo2 = (Map<Object, Object>) SerializationUtils.fromJsonString(customValue2, Map.class);
                if (MessageBoxResult.Yes.equals(result)) {
                    // The row index comes from the deserialized map and is cast straight to int.
                    int rowIndex = (int) confirmInfo2.get("rowIndex");
                    // Clearing the material fires change events, but clearing materialname does
                    // not. The name field is then re-enabled for manual entry.
                    this.setValue("material", null, rowIndex, true);
                    this.setValue("materialname", null, rowIndex, false);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]
                    {"materialname"});
                } else {
                    // Declining restores the previous line type without firing change events.
                    Object oldLineTypeId = confirmInfo2.get("oldLineTypeId");
                    this.setValue("linetype", oldLineTypeId, false);
                }
                break;
            default :
                break;
        
        }
    }
    
    
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        
        // Rows added to other entries get no defaults here.
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // 初始化新增行数据:配置号默认不可编辑
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]
                {"configuredcode"});
                this.initNewEntryLineType(rowIndex);
                // The line type was set in init mode, which fires no events, so the cell is
                // refreshed explicitly.
                this.getView().updateView("linetype", rowIndex);
            }
        }
        
    }

    private void afterCreateNewDetailData(IDataModel bill) {
        // Gives every row present right after creation the default line type, the same way
        // afterAddRow does for rows added later.
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection) bill.getValue("billentry");
        int entrySize = InvBillEntryList.size();
        for (int i = 0; i < entrySize; i++) {
            initNewEntryLineType(i);
        }
    }
    
    /**
     *                      初始化业务类型
     */
    private void initBizType() {
        IDataModel bill = this.getModel();
        // Only a business type found from the bill type is written. When none is found, biztype is
        // left untouched.
        DynamicObject bizType = this.getBizTypeByBillType();
        if (bizType != null) {
            bill.setValue("biztype", bizType.getLong("id"));
        }
    }
    
    /**
     *                      添加行时，带出默认行类型
     */
    private void initNewEntryLineType(int rowIndex) {
        // With no header business type, the row keeps whatever line type it already has.
        bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (bizType == null)
            return;
        // The default line type is looked up from the header's current business type for each row.
        Long bizTypeId = bizType.getLong("id");
        lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
        this.getModel().beginInit();	// 初始化模式下赋值，不触发值变更事件
        this.getModel().setValue("linetype", lineType, rowIndex);
        // endInit must follow beginInit, or later setValue calls would also skip their change
        // events.
        this.getModel().endInit();
    }
    
    /**
     *                      根据单据类型或者业务类型组织带出业务类型
     */
    private DynamicObject getBizType() {
        // Falls back to the first business type registered for the form when billtype is empty or
        // matches none, e.g. registered [X, Y] with no bill type gives X.
        String formId = this.getModel().getDataEntityType().getName();
        if (bizType == null) {
            List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
            if (!bizTypes.isEmpty()) {
                Object value = this.getModel().getValue("billtype");
                DynamicObject type = (value == null) ? null
                    : BizTypeHelper.getBillType(formId, bizTypes, (DynamicObject) value);
                bizType = (type == null) ? bizTypes.get(0) : type;
            }
        }
        return bizType;
    }
    
    /**
     *                      根据单据类型 带出业务类型 
     */
    private DynamicObject getBizTypeByBillType() {
        String formId = this.getModel().getDataEntityType().getName();
        // Unlike getBizType, there is no fallback here: no bill type or no match leaves bizType
        // null.
        if (bizType == null) {
            Object value = this.getModel().getValue("billtype");
            bizType = (value == null) ? null
                : BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject) value);
        }
        return bizType;
    }
    
    /**
     * 处理物料
     * @param confirmInfo
     */
    private void dealWithMaterial(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // The listed row indices are copied into an int array because deleteEntryRows takes one.
        List<Integer> clearEntryIndexList = (List<Integer>) confirmInfo.get("clearEntryIndexList");
        if (clearEntryIndexList.size() != 0) {
            int[] clearEntryIndex = new int[clearEntryIndexList.size()];
            for (int i = 0; i < clearEntryIndexList.size(); i++) {
                clearEntryIndex[i] = (int) clearEntryIndexList.get(i);
            }
            model.deleteEntryRows("billentry", clearEntryIndex);
            int rowCount = model.getEntryRowCount("billentry");
            // Keeps at least one entry row. For example, 3 rows with list [0, 1, 2] leave 0 rows,
            // so one blank row is created.
            if (rowCount == 0) {
                model.createNewEntryRow("billentry");
            }
        }

    }
    

    /**
     * 根据产权类型处理货主类型
     * @param confirmInfo
     * @param formId 
     */
    private void dealWithOwnerType(Map<Object, Object> confirmInfo, String formId) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        Object domain = confirmInfo.get("newBizDomain");
        // Owner types change only for domain "6", and only on im_transapply or im_materialreqbill.
        // Other forms and domains leave them as they are.
        if ("im_transapply".equals(formId) && "6".equals(domain)) {
            DynamicObject VMIInvType = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("bd_invtype", "number",
                new QFilter("number", "=", "113").toArray());
            // On im_transapply the owner types and inventory type are written to entry row 0 only,
            // not to every row.
            this.getModel().setValue("ownertype", "bd_supplier", 0);
            this.getModel().setValue("inownertype", "bos_org", 0);
            this.getModel().setValue("invtype", VMIInvType, 0);
        } else if ("im_materialreqbill".equals(formId) && "6".equals(domain)) {
            // On im_materialreqbill only the header field supplyownertype changes.
            this.getModel().setValue("supplyownertype", "bd_supplier");
        }
    }
    
    /**
     * 处理供货货主
     * @param confirmInfo
     */
    private void dealWithSupplier(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        boolean clearSupplier = false;
        Object clear = confirmInfo.get("clearSupplier");
        // A missing clearSupplier counts as false; only true clears supplyowner.
        if (null != clear) {
            clearSupplier = (boolean) clear;
        }
        if (clearSupplier) {
            this.getModel().setValue("supplyowner", null);
        }
    }

    /**
     * 设置编辑状态
     */
    protected void handleEnable() {
        // Status D hides splitrow and the edit buttons and disables audit. Status A recomputes
        // header and entry enable and shows splitrow. Any other status only shows the buttons
        // again.
        if ("D".equals(this.getBill().getString("billstatus"))) {
        	this.getView().setVisible(Boolean.FALSE, new String[]{"splitrow"});
            handleEnableAndVisible(false);
        } else {
            if ("A".equals(this.getBill().getString("billstatus"))) {
                setHeadEnable();
                setEntryEnable();
                this.getView().setVisible(Boolean.TRUE, new String[]{"splitrow"});
            }
            handleEnableAndVisible(true);
        }    
    }
    
    /**
     * 单据头编辑状态
     */
    protected void setHeadEnable() {
        // Drawn bills lose the add-row button; otherwise its state is not changed here.
        this.setEnable4IsDraw(this.isDraw());
    }

    /**
     * 单据体编辑状态
     */
    protected void setEntryEnable() {
    	// Loads the entity with entries, because every row is walked.
    	DynamicObject localBill = this.getBill(true);
        DynamicObjectCollection billEntrys = localBill.getDynamicObjectCollection("billentry");
        IFormView view = this.getView();
        if (billEntrys == null || billEntrys.size() == 0) {
            return;
        }
        for (int i = 0; i < billEntrys.size(); i++) {
                DynamicObject entry = billEntrys.get(i);
                this.setEntryRowEnable(entry, i, view);
        }
    }
    
    /**
     * 设置按钮能否使用
     * @param enableAndVisible 按钮能否使用
     */
    private void handleEnableAndVisible(Boolean enableAndVisible) {
        //按钮
        this.getView().setVisible(enableAndVisible, new String[] {"bar_del",
                "bar_save", "bar_submit", "bar_submitandnew", "bar_more"});
        // Audit is only disabled, not hidden, unlike the other buttons.
        this.getView().setEnable(enableAndVisible, new String[] {"bar_audit"});
        
    }

    /**
     * 初始化能否编辑
     * @param entry    单据体
     * @param rowIndex 行号
     * @param view     视图
     */
    private void setEntryRowEnable(DynamicObject entry, int rowIndex, IFormView view) {
    	// Enable state is rebuilt field by field from the row's material and warehouse. The draw
    	// lock is applied last, so it overrides anything set before it.
    	DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // configuredcode is first enabled whenever a material is present, then narrowed below by
        // configproperties.
        this.getView().setEnable(Boolean.valueOf(materialInvInfo != null), rowIndex,
            new String[] {"configuredcode"});
        if(materialInvInfo != null) {
        	DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        	if(material == null) {
        		kd.bos.exception.ErrorCode materialCode = new InvBillErrorCode().getERROR_MATERIAL_INV();
        		String materialErrorMsg = CommonUtils.getCodeErrorMessage(materialCode);
        		// A material reference without masterid throws KDBizException with the
        		// inventory-material error message, which aborts the calling bind or
        		// recalculation.
        		throw new KDBizException(materialErrorMsg);
        	}
        	this.getView().setEnable(Boolean.valueOf(
						"2".equals(material.get("configproperties"))), 
						rowIndex, new String[] { "configuredcode" });
        	boolean isdisposable = material.getBoolean("isdisposable");
        	// Non-disposable materials lock materialname. Disposable ones leave its current state
        	// unchanged.
        	if(!isdisposable) {
        		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname" });
        	}
            Boolean enablelot = materialInvInfo.getBoolean("enablelot");
            // The inventory-side enablelot flag governs both lot fields.
            view.setEnable(enablelot, rowIndex, new String[] {"lotnumber"});
            view.setEnable(enablelot, rowIndex, new String[] {"lot"});
            DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
            // The second quantity unit is editable only when the master material has an auxiliary
            // unit.
            Boolean isUseAuxptyUnit = auxptyUnit != null;
            view.setEnable(isUseAuxptyUnit, rowIndex, new String[] {"qtyunit2nd"});
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            view.setEnable(Boolean.valueOf(isUseAuxpty), rowIndex, new String[] {"auxpty"});
            boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
            view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] {"producedate"});
            view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] {"expirydate"});
            // SerialNumberHelper decides serial-number editability from the inventory-side
            // material.
            boolean enableSerialNum = SerialNumberHelper.isEnableSerial(materialInvInfo);
            view.setEnable(Boolean.valueOf(enableSerialNum), rowIndex, new String[] {"serialnumber"});
        } else {
        	this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode" });
        }
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        // location is editable only when a warehouse is set and isopenlocation is true.
        if (warehouse != null) {
            boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
            view.setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] {"location"});
        } else {
        	view.setEnable(Boolean.FALSE, rowIndex, new String[] {"location"});
        }
        this.setEntryOtherEnable(entry, rowIndex);
        this.setEntryRowEnable4IsDraw(rowIndex, this.isDraw());
    }
    
    /**
     * 单据头：由选单生成的单据不允许新增行
     * @param isDraw 
     */
    protected void setEnable4IsDraw(boolean isDraw) {
        // When the bill was not drawn, nothing changes here.
        if (isDraw) {
            IFormView view = this.getView();
            view.setEnable(Boolean.FALSE, new String[] {"addrow"});
        }
    }

    /**
     * 单据体：由选单生成时锁定部分字段
     * @param index
     * @param isDraw
     */
    protected void setEntryRowEnable4IsDraw(int index, boolean isDraw) {
        if(isDraw) {
            IFormView view = this.getView();
            // On drawn bills these row fields stay locked, whatever the material rules enabled.
            view.setEnable(Boolean.FALSE, index, new String[] {"unit", "linetype",
                "materialname", "configuredcode", "tracknumber"});
        }
    }

    /**
     * 子类若有扩展其他字段则不能编辑在重写此方法
     * @param billEntry 单据体
     * @param rowIndex 行号
     */
    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex ) {
        
    }
    
    /**
     *    获取单据实体对象缓存
     */
    protected DynamicObject getBill() {
        // Reads only the header, without entries.
        return getBill(false);
    }
    
    /**
     *    获取单据实体对象缓存
     *   @param hasEntry    是否包含单据体
     *   @return
     */
    protected DynamicObject getBill(boolean hasEntry) {
        // The entity is read from the model on every call with the requested hasEntry flag.
        this.bill = this.getModel().getDataEntity(hasEntry);
        return this.bill;
    }


    /**
     *                       带出结算币别
     */
    private void initCurrency() {
        // A missing org or a missing currency table clears settlecurrency; otherwise it takes
        // baseCurrencyID.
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
    
    
    
    
    public void propertyChanged(PropertyChangedArgs e) {
    	
    	Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
    	// 有些地方triggerChangeEventLocal.set(false)了，这里就判断下，如果设置了false，就不处理数据变更的逻辑。
    	if(triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
    		return;
    	}
        // A new changer handles each event, so it keeps no state between changes.
        ImApplyBillPropChanged changer = new ImApplyBillPropChanged(this.getView(), this);
        changer.propertyChanged(e);
    }

    

    

    

    
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String formId = this.getModel().getDataEntityType().getName();
        BeforeF7SelectListener selector = null;
        String key = e.getProperty().getName();
        // im_transapply uses the transfer selector for every field except applyuser. All other
        // forms, and applyuser, use the apply-bill selector.
        if ("im_transapply".equals(formId) && !"applyuser".equals(key)) {
            selector = new TransBillCommonBeforeF7SelectListener(this.getView());
        } else {
            selector = new ApplyBillBeforeF7SelectListener(this.getView());
        }
        ((BeforeF7SelectListener) selector).beforeF7Select(e);
    }
    

    
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
        //反审核/撤销
	        case "unaudit" :
	        case "unsubmit" :
	            // After unaudit or unsubmit the status changes, so enable and visibility are
	            // recomputed.
	            this.handleEnable();
	            break;
            case SCMCAVBINVQUERY :
            case INSCMCAVBINVQUERY :
                InvAvbQtyQueryHelper.setAvbQtyInfo(this.getView());
                break;
            default:
                break;
	    }
    }

    
    /**
     * 序列号处理
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BARITEM_CHECK_SNNUMBER :
            case BARITEM_ENTER_SNNUMBER :
            case BARITEM_IMPORT_SNNUMBER :
                // The three serial-number buttons share one helper, which tells them apart from
                // the event.
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
            case "fillbatch":
            	// fillbatch batch-fills through the view.
            	FillBatchHelper.batchFill(this.getView());
            	break;
            default:
            	break;
        }

    }
    
    //数据变更，减少重复代码，由该帮助类统一
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        // The isTriggerChangeEvent flag lets callers write values without running change handling,
        // as the confirm callbacks do when they restore values.
        DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
    }

    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * 判断是否由选单生成（首行存在关联记录）
     * @return
     */
    protected final boolean isDraw() {
        // Loads the bill with entries.
        DynamicObject bill = this.getBill(true);
        // Only the first row's link records count, e.g. a first row without links and a second row
        // with one gives false.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryName());
        if(entrys == null || entrys.size() == 0) {
            return false;
        }
        //取第一个分录行的值。
        DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection(getEntryLinkName());
        if(linkColl != null && linkColl.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 子类可重写
     * @return
     */
    protected String getEntryLinkName() {
        return "billentry_lk";
        
    }
    
    /**
     * 子类可重写
     * @return
     */
    protected String getEntryName() {
        return "billentry";
    }
    
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The steps below run only for Web API imports that have an org.
        IDataModel bill = this.getModel();
        BillModel billModel = (BillModel) bill;
        boolean isFromWebApi = billModel.isFromWebApi();
        if (isFromWebApi == false) {
            return;
        }
        
        DynamicObject org1 = (DynamicObject) bill.getValue("org");
        if (org1 == null) {
            return;
        }
        
        String createType = (String) this.getModel().getValue("billcretype");
        // A creation type of "0" is rewritten to "3"; any other value is left as it is.
        if ("0".equals(createType)) {
            this.getModel().setValue("billcretype", "3");
        }
        
        Map<String, Object> sourceData = e.getSourceData();
        // Source rows are taken in model entry order, so list index i is used as the model row
        // index.
        List<Map<String, Object>> listData = (List) sourceData.get("billentry");
        List<Object> materialNums = new ArrayList<>(16);
        for (Map<String, Object> row : listData) {
            Map<String, Object> materialMap =  (Map<String, Object>) row.get("material");
            if (materialMap == null) continue;
            if (StringUtils.isNotBlank((String) materialMap.get("number"))) {
                Object number = materialMap.get("number");  //按这个号去cache里取material
                materialNums.add(number);
            } 
        }
        
        // 一次性加载物料，用以后续各流程操作。
        Map<Object, DynamicObject> materialDymMap = BusinessDataServiceHelper.loadFromCache(                                                                    
                                                "bd_material", "number,name,isdisposable", new QFilter("number", "in", materialNums).toArray());
        // All referenced materials are loaded in one query with number, name and isdisposable,
        // then cached by number for the row loop.
        for (DynamicObject materialDym : materialDymMap.values()) {
            materialCacheMap.put(materialDym.getString("number"), materialDym);
        }
        
        // 导入单据时自动带出行类型,导入物料时没有填自定义物料则自动带出物料名称
        for(int i = 0; i < listData.size(); i++) {
            Map<String, Object> row = listData.get(i);
            //导入的数据里可不填行类型，但要给它带上默认的行类型
            Map<String, Object> lineType = (Map<String, Object>) row.get("linetype");
            // The default line type is applied only when the import row has no line type or a
            // blank number.
            if (lineType == null || StringUtils.isBlank((String) lineType.get("number"))) {
                DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
                if (bizType != null) {
                    List<Long> bizTypes = new ArrayList<>();
                    bizTypes.add(bizType.getLong("id"));
                    // The lookup is keyed by business type id. An empty result leaves the row's
                    // line type unset.
                    Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
                    if (lineTypeByBillType.size() != 0) {            
                        LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
                        Long lineTypeId = lineTypeParam.getDeafaultLineType();
                        bill.setValue("linetype", lineTypeId, i);
                    } 
                }
            }
            
            Map<String, Object> materialMap = (Map<String, Object>) row.get("material");
            if (materialMap == null) continue;
            if (StringUtils.isNotBlank((String) materialMap.get("number"))) {
                Object number = materialMap.get("number");  //按这个号去cache里取material
                // A number not found in the cache leaves materialname as imported.
                DynamicObject material = materialCacheMap.get(number);
                if (material != null) {
                    boolean isdisposable = material.getBoolean("isdisposable");
                    // Disposable materials keep the imported name and fall back to the master name
                    // when none is given. Non-disposable ones always take the master name, e.g.
                    // import "X" on a non-disposable material still yields the master name.
                    if (isdisposable == true) {
                    	bill.setValue("materialname", row.get("materialname") == null ? 
                    			material.getString("name") : row.get("materialname"), i);
                    } else {
                    	bill.setValue("materialname", material.getString("name"), i);
                    }
                }
            }
        }
        
    }
    
    /**
     * 点击批号字段时打开批号选择页面
     */
    @Override
    public void click(EventObject evt) {
        // Only lotnumber has click handling; other control keys are ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "lotnumber":
                this.openPageSelectLotMainfile(key);
                break;
            default :
                break;
        }
    }
    
    /**
     * 打开批号选择页面
     */
    private void openPageSelectLotMainfile(String fieldKey) {
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject) model.getDataEntity();
        // The lot list is opened for the current entry row, which closedSelectedLot later writes
        // back to.
        int rowIndex = model.getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity("billentry", rowIndex);
        // The field path passed on is billentry.lotnumber.
        String lotnumField = "billentry" + '.' + fieldKey;
        // 打开批号主档列表
        LotMainFileHelper.showPageLotMainfileList(this, this.getView(), bill, selectEntry, lotnumField);
    }
    
    /**
     * 获取子页面的参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        
        String actionId = e.getActionId();
        // msmod_selectlot carries a picked lot; sbs_importsn carries the serial-number import
        // result message.
        switch (actionId) {
            case "msmod_selectlot":
                this.closedSelectedLot(e);
                break;
            case "sbs_importsn" : //导入序列号后提示返回信息
                if(e.getReturnData() != null) {
                    // The import result is shown for 5000 milliseconds.
                    this.getView().showSuccessNotification(e.getReturnData().toString(),5000);;
                }
                break;
            default :
                break;
        }
    }

    private void closedSelectedLot(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A return value that is not a Map, such as null when nothing was picked, changes nothing.
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("billentry");
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            // Target field keys come from the returned map: the lot number is written first, then
            // the lot id, both on the current row.
            String lotidfield = (String) lotAttr.get("lotidfield");
            String lotnumfield = (String) lotAttr.get("lotnumfield");
            model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    //选单前校验申请组织
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		// Only the draw toolbar item needs an org before it runs.
		if (DRAW.equals(key)) {
			Object org = this.getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择申请组织。", "ImApplyBillEditPlugin_1",
								"scmc-im-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}
    
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        
        // Removes the cached matching-rule info for each row index before the rows are deleted.
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, getView(), "billentry");
        }       
    }
    
}
