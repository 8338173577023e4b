/*
 * Drives the filter form of a report on dull (slow-moving) stock: it seeds the inbound and
 * outbound bill-range tables with default bill types, links the "from" and "to" range fields, and
 * opens a multi-line editor for lot numbers. On query it first checks the filter values and
 * collects every message before showing them. It then hides the columns that the summary basis
 * doesn't ask for. Finally it resolves each selected bill type to a set of inventory scheme ids,
 * using enabled schemes from im_invscheme when a row has none chosen, and passes both maps to the
 * query as filter items. Saving and loading a filter scheme round-trips the two bill-range tables
 * as plain ids.
 */
package kd.scmc.im.report.analyse.dullmaterial;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.report.common.AnalyseReportConst;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.common.ValidateMsgEntity;
import kd.scmc.im.report.helper.AnalyseRptOpHelper;
import kd.scmc.im.report.helper.OwnerTypeViewHelper;
import kd.scmc.im.utils.FormUtils;

/**
 * Holds no fields; every handler reads or writes the shared form model and view, so the state that
 * links the handlers lives in the model.
 */
public class DullMaterialAlysRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Form-open handling is left wholly to the shared analyse-report helper.
        AnalyseRptOpHelper.handlePreOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the keys listed here reach beforeF7Select, so a new lookup field needs its key
        // added here before its F7 filter can be adjusted.
        FormUtils.addF7Listener(this, new String[]{"orghead", "accountownerfrom", "supplierownerfrom",
                "customerownerfrom", "ownerto", "materialgroupfrom", "materialgroupto", "materialnumberfrom",
                "materialnumberto", "warehousefrom", "warehouseto", "locationfrom", "locationto", "projectfrom",
                "projectto", "materialgroupstandard", "inbilltype", "outbilltype", "inbillinvscheme",
                "outbillinvscheme", "ivntypehead", "invstatushead", "configuredcodeto", "tracknumberto"});

        // lotnumberfrom is a text field, so it gets a click listener instead of an F7 listener;
        // click turns that click into the lot-number dialog.
        addClickListeners(new String[]{"lotnumberfrom"});
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A fresh helper is built on each F7 event with the current view, and "orghead" is passed
        // as the key of the organisation field that the lookups depend on.
        DullMaterialBeforeF7Select beforeF7Select = new DullMaterialBeforeF7Select(this.getView());
        beforeF7Select.beforeF7Select(e, "orghead");
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Like the F7 handler, property changes go to a new helper bound to the current view, so
        // no state carries over between changes.
        DullMaterialPropChanged dullMaterPropChanged = new DullMaterialPropChanged(this.getView());
        dullMaterPropChanged.propertyChanged(e);
    }
    
    
    
    /**
     * Each bind rebuilds both bill-range tables to their six default rows through intBillRange, so
     * rows that were in the model before the bind are replaced.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //维护单据范围(表格添加单据类型) 
        intBillRange();

        //设置批号最大长度
        final HashMap<String, Object> prop = new HashMap<String, Object>(1);
        // Metadata is nested under "item", so the lot-number field accepts up to 8000 characters;
        // that room is needed for the comma-joined list that closedCallBack writes back.
        final HashMap<String, Integer> editor = new HashMap<String, Integer>(1);
        editor.put("maxlength", 8000);
        prop.put("item", editor);
        getView().updateControlMetadata("lotnumberfrom", prop);
        
        //设置货主/货主类型相关字段
        OwnerTypeViewHelper.setEnableUI(getModel(), getView()); 
    }
    
    /**
     * Order matters: the organisation filter and material group standard are set before the bill
     * ranges are seeded, then setEnableUI greys out deadline and handleResetButtonEvent re-enables
     * every "to" field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        //设置多库存组织过滤
        ReportCommonFilterOrChangeOp.initMultiOrg(getView(), "orghead");
        // 设置物料分组标准的默认值
        initStandard();
        // 维护单据范围( 表格添加单据类型)
        intBillRange();
        // 设置不可用状态的UI界面
        this.setEnableUI();
        //部分查询条件联动
        handleResetButtonEvent();
    }
    

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only a TextEdit whose key is lotnumberfrom opens the dialog; clicks on other controls
        // get just the base handling.
        final Object source = evt.getSource();
        if (source instanceof TextEdit) {
            final TextEdit textEdit = (TextEdit) source;
            final String key = textEdit.getKey();
            if ("lotnumberfrom".equals(key)) {
                this.showLotnumber(key);
            }
        }
    }

    /**
     * Turns every "to" range field back on, undoing any disabling that afterSetModelValue applied
     * when the matching "from" field held several values or no lot number.
     */
    private void handleResetButtonEvent(){
        // 起始和结束查询字段有联动关系
        // 物料范围：物料分组
        this.getView().setEnable(Boolean.TRUE, new String[]{"materialgroupto"});
        // 物料范围： 物料
        this.getView().setEnable(Boolean.TRUE, new String[]{"materialnumberto"});
        // 物料范围仓库
        this.getView().setEnable(Boolean.TRUE, new String[]{"warehouseto"});
        // 物料范围 仓位;
        this.getView().setEnable(Boolean.TRUE, new String[]{"locationto"});
        // 物料范围： 项目
        this.getView().setEnable(Boolean.TRUE, new String[]{"projectto"});
        // 物料范围： 批号
        this.getView().setEnable(Boolean.TRUE, new String[]{"lotnumberto"});
        // 物料范围：配置属性编码
        this.getView().setEnable(Boolean.TRUE, new String[]{"configuredcodeto"});
        // 物料范围:跟踪号
        this.getView().setEnable(Boolean.TRUE, new String[]{"tracknumberto"});
    }

    /**
     * 显示批号对话框，弹出多行文本框
     * @param actionId 批号输入框的key
     */
    private void showLotnumber(String actionId){
        // The field's current text goes to the im_multitext form as the "params" custom parameter,
        // and the dialog is opened modally in edit state under this form's parent.
        final IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        final FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params",value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("im_multitext");
        // The field key is reused as the callback action id, so closedCallBack knows which field
        // to write the result into.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }



    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the field key set in showLotnumber, and it is used as the target of
        // setValue below.
        final String actionId = closedCallBackEvent.getActionId();
        final Object returnDataObj = closedCallBackEvent.getReturnData();
        // Return data that is not a Map, for example when the dialog closes without returning
        // anything, leaves the field unchanged.
        if (returnDataObj instanceof Map) {
            final Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            
            final String sign = String.valueOf(returnData.get("content"));
            String value =  sign;
            final String operateType = String.valueOf(returnData.get("operateType"));
            // The field is written only when the dialog reports its OK button; any other operate
            // type discards the edited content.
            if("btnok".equals(operateType)){
                // One lot number per line becomes a comma list, e.g. "L001\nL002\nL003" is stored
                // as "L001,L002,L003".
                value =  value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        }
    }
    
    
   /**
    * 初始单据范围(条件过滤)
    */
    private void intBillRange() {
        // The inbound table is rebuilt before the outbound one; each rebuild first clears its
        // table, so calling this again never stacks up extra rows.
        IDataModel dataModel = this.getModel();

        initInBillRange(dataModel);
        
        initOutBillRange(dataModel);
    }
    
    /**
     * 初始化单据范围(入库)
     * 表格指定单据范围的默认行数
     * inbilltype(单据类型)
     * @param dataModel 数据模型
     */
    private void initInBillRange(IDataModel dataModel) {
        //如果入库单据范围有数据，先清空
        DynamicObjectCollection inentryEntity = dataModel.getEntryEntity("inentryentity");
        // Existing rows are deleted first, so the six rows created below are the only ones in the
        // table.
        if (inentryEntity != null && inentryEntity.size() > 0) {
            dataModel.deleteEntryData("inentryentity");
        }
        
        //默认添加6行入库单据类型
        dataModel.batchCreateNewEntryRow("inentryentity", 6);
        // The six new rows are filled by index 0 to 5 with bill form ids; the number of setValue
        // calls must match the 6 passed to batchCreateNewEntryRow.
        dataModel.setValue("inbilltype", "im_productinbill", 0);
        dataModel.setValue("inbilltype", "im_purinbill", 1);
        dataModel.setValue("inbilltype", "im_otherinbill", 2);
        dataModel.setValue("inbilltype", "im_transinbill", 3);
        dataModel.setValue("inbilltype", "im_transdirbill", 4);
        dataModel.setValue("inbilltype", "im_ospurinbill", 5);
        
    } 
    
    /**
     * 初始化单据范围（出库）
     * outbilltype(单据类型)
     * @param dataModel 数据模型
     */
    private void initOutBillRange(IDataModel dataModel) {
        //如果出库单据范围有数据，先清空
        DynamicObjectCollection outentryEntity = dataModel.getEntryEntity("outentryentity");
        // As on the inbound side, the table is emptied so the new rows replace rather than extend
        // it.
        if (outentryEntity != null && outentryEntity.size() > 0) {
            dataModel.deleteEntryData("outentryentity");
        }
        //默认添加6行出库单据类型
        dataModel.batchCreateNewEntryRow("outentryentity", 6);
        //添加销售出库
        dataModel.setValue("outbilltype", "im_saloutbill", 0);
        dataModel.setValue("outbilltype", "im_materialreqoutbill", 1);
        dataModel.setValue("outbilltype", "im_otheroutbill", 2);
        dataModel.setValue("outbilltype", "im_transoutbill", 3);
        // im_transdirbill appears in both tables, so the same bill type can feed both the inbound
        // and the outbound scheme maps built in beforeQuery.
        dataModel.setValue("outbilltype", "im_transdirbill", 4);
        dataModel.setValue("outbilltype", "im_osmaterialreqoutbill", 5);
        
    } 
    
    
     /**
      * 单据范围不允许删除全部行
      * @param e 行删除事件
      */
     @Override
     public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
         // The entry name picks which table's row count to check; a delete on any other entry
         // passes with no check.
         String entryName = e.getEntryProp().getName();

         IDataModel dataModel = this.getModel();
         DynamicObjectCollection inentryEntity = dataModel.getEntryEntity("inentryentity");
         DynamicObjectCollection outentryentity = dataModel.getEntryEntity("outentryentity");
         // 选中行数
         int selectRows = e.getRowIndexs().length;
         switch (entryName) {
             case "inentryentity":
                 // 入库单据范围不能删除全部行
                 checkDeleteBillRangeEntryRow(inentryEntity, selectRows);
                 break;
             case "outentryentity":
                 checkDeleteBillRangeEntryRow(outentryentity, selectRows);
                 break;
             default:
                 break;
         }
     }
     
     /**
      * 检查单据范围单据体行数能否继续删除
      * @param entryEntity   entryEntity
      * @param selectRows    选中行数
      */
     private void checkDeleteBillRangeEntryRow(DynamicObjectCollection entryEntity, int selectRows) {
         // With 6 rows, deleting all 6 selected rows throws and cancels the delete, while deleting
         // 5 is allowed and leaves 1 row.
         if (entryEntity.size() == selectRows) {
             throw new KDBizException(ResManager.loadKDString("单据范围单据体行数不能小于1,不能执行该删除操作。", "DullMaterialDeleteBillRangeEntryRow", "scmc-im-report", new Object[0]));
         }
     }
     
     /**
      * 验证查询条件正确合法性
      * @param filterInfo 查询记录
      * @param ckMsgEntity 校验消息实体
      * @return  通过验证或失败 
      */
    private boolean verifyQueryParam(FilterInfo filterInfo, ValidateMsgEntity ckMsgEntity) {
         // Each check only adds to ckMsgEntity, so all failing checks are gathered and shown
         // together rather than stopping at the first.
         IReportView view = this.getView();
         //验证查询条件必录信息

         //验证库存组织必录
         DynamicObjectCollection orghead = filterInfo.getDynamicObjectCollection("orghead");
         AnalyseRptOpHelper.verifyOrgMustInput(ckMsgEntity, orghead);

         // 物料分组标准
         DynamicObject mgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
         AnalyseRptOpHelper.verifyMGroupStandardMustInput(ckMsgEntity, mgroupstandard);
         //呆滞天数
         int dulldays = filterInfo.getInt("dulldays");
         // dulldays is read through getInt, and only a negative value adds an error, so 0 is
         // accepted.
         verifyDullDays(ckMsgEntity, dulldays);

         // 单据范围(入库)， 单据类型必录
         DynamicObject inbilltype = (DynamicObject) this.getModel().getValue("inbilltype");
         verifyInBillTypeMustInput(ckMsgEntity,inbilltype);
         // 单据范围(出库)， 单据类型必录
         DynamicObject outbilltype = (DynamicObject) this.getModel().getValue("outbilltype");
         verifyOutBillTypeMustInput(ckMsgEntity,outbilltype);

         // 呆滞分析分析视角
         String dullAnalyseobj = filterInfo.getString("dullanalyseobj");
         // Only dull analysis view "1" makes the deadline required; for any other view an empty
         // deadline passes.
         if ("1".equals(dullAnalyseobj)) {
             // 当分析视角是按单据时
             // 截至日期 必录；
             Date deadLine = (Date) this.getModel().getValue("deadline");
             verifyDeadLineMustInput(ckMsgEntity, deadLine);
         }

         // The messages are shown here, before the result goes back to verifyQuery, so a failed
         // query shows its reasons in the view.
         boolean isCkSuccess = ckMsgEntity.isCheckSuccess();
         if (!isCkSuccess) {
             ckMsgEntity.showCkErrMsgs(view);
         }

         return isCkSuccess;
     }
     
     /**
      * 入库单据范围的单据类型必录校验
      * @param ckMsgEntity 校验实体
      * @param inBillType 入库单据范围的单据类型字段值
      */
     private void verifyInBillTypeMustInput(ValidateMsgEntity ckMsgEntity,DynamicObject inBillType) {
         // The bill type is read from the form model by field name rather than from filterInfo, so
         // this checks the model's current value of that entry field.
         if (inBillType==null) {
             ckMsgEntity.addErrorMsg(ResManager.loadKDString("入库单据范围的单据类型必须要有值。", "DullMaterialInBillTypeMustInput", "scmc-im-report", new Object[0]));
         }
     }
     
     /**
      * 截止日期必录验证 
      * @param ckMsgEntity  验证实体
      * @param deadLine 截止日期
      */
     private void verifyDeadLineMustInput(ValidateMsgEntity ckMsgEntity, Date deadLine) {
         // Called only when the analysis view is "1", which is also when afterSetModelValue leaves
         // deadline enabled.
         if (deadLine == null) {
             ckMsgEntity.addErrorMsg(ResManager.loadKDString("截止日期必须要有值。", "DullMaterialDeadLineMustInput", "scmc-im-report", new Object[0]));
         }
     } 
     
     /**
      * 出库单据范围的单据类型必录校验
      * @param ckMsgEntity 校验实体 
      * @param outBillType 出库单据范围的单据类型字段值
      */
     private void verifyOutBillTypeMustInput(ValidateMsgEntity ckMsgEntity,DynamicObject outBillType){
         if (outBillType == null) {
             ckMsgEntity.addErrorMsg(ResManager.loadKDString("出库单据范围的单据类型必须要有值。", "DullMaterialOutBillTypeMustInput", "scmc-im-report", new Object[0]));
         }
     }
     
     /**
      * 呆滞天数验证
      * @param ckMsgEntity 校验实体
      * @param dulldays 呆滞天数
      */
     private void verifyDullDays(ValidateMsgEntity ckMsgEntity, int dulldays) {
         // Range check only: -1 is rejected, 0 and any positive count pass.
         if(dulldays < 0){
             ckMsgEntity.addErrorMsg(ResManager.loadKDString("呆滞天数必须是大于或等于0的整数。", "DullMaterialAlysDullDaysErrMsg", "scmc-im-report", new Object[0]));
         }
     }
     
    

   
     
     @Override
     public boolean verifyQuery(ReportQueryParam queryParam) {
         // The base result is not used; whether the query runs is decided only by verifyQueryParam
         // on a fresh message entity.
         super.verifyQuery(queryParam);
         final FilterInfo filterInfo = queryParam.getFilter();
         ValidateMsgEntity ckMsgEntity = new ValidateMsgEntity();
         return verifyQueryParam(filterInfo, ckMsgEntity);
     }
     
     @Override
    public void beforeQuery(ReportQueryParam queryParam) {
         super.beforeQuery(queryParam);
         IDataModel dataModel = this.getModel();
         //查询条件filterInfo
         final FilterInfo filterInfo = queryParam.getFilter();

         //设置默认隐藏列
         ReportList reportList = (ReportList)this.getControl("reportlistap");
         // Columns are hidden before the filter items are added, using the summary basis from the
         // same filter.
         List<AbstractReportColumn> rptColumns = reportList.getColumns();
         String[] needDefHideCols = getNeedDefHideCols(filterInfo);
         if (needDefHideCols.length > 0) {
             AnalyseRptOpHelper.setHiddenColsForRpt(rptColumns,needDefHideCols);
         }
         
         // 1. 获取入库单据范围和出库单据范围的数据
         DynamicObjectCollection inEntryEntity = dataModel.getEntryEntity("inentryentity");
         DynamicObjectCollection outEntryEntity = dataModel.getEntryEntity("outentryentity");
         
         // bill to invscheme
         Map<String, Set<Long>> billTypeToInvSchemes = new HashMap<String, Set<Long>>(16);
         // 获取所有UI选中的单据类型
         List<String> billTypes = new ArrayList<String>();
         for (DynamicObject inEntryObj : inEntryEntity ) {
             DynamicObject inBillType = inEntryObj.getDynamicObject("inbilltype");
             if(inBillType == null){
                 continue;
             }
             String billType = inBillType.getString("id");
             billTypes.add(billType);
         }
         for (DynamicObject outEntryObj : outEntryEntity ) {
             DynamicObject outBillType = outEntryObj.getDynamicObject("outbilltype");
             if(outBillType == null){
                 continue;
             }
             String billType = outBillType.getString("id");
             billTypes.add(billType);
         }
         // 从库存方案中提取对应的数据
         QFilter invSchemeFilter = new QFilter("billform", "in", billTypes);
         invSchemeFilter.and("enable", "=", Boolean.TRUE);
         invSchemeFilter.and("isnotupdate", "=", Boolean.FALSE);
         // Only enabled schemes with isnotupdate false are taken, and each result row carries the
         // scheme id and its bill form number.
         DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id as invschemeId,billform.number as billtype",
                 invSchemeFilter.toArray());
         // 逐个扫描库存方案
         if((invSchemes != null) && (!invSchemes.isEmpty())) {
             for (DynamicObject invScheme : invSchemes) {
                 String billtype = invScheme.getString("billtype");
                 Long invschemeId = invScheme.getLong("invschemeId");
                 // A set is created the first time a bill form number is seen, and later rows for
                 // the same form add their ids to that set.
                 if (!billTypeToInvSchemes.containsKey(billtype)) {
                     billTypeToInvSchemes.put(billtype, new HashSet<Long>());
                 }
                 billTypeToInvSchemes.get(billtype).add(invschemeId);
             }
         }
         
         // single billtype to invschemes;
         Map<String, Set<Long>> inbillToInvschemes = buildBillTypeToInvschemes(inEntryEntity, billTypeToInvSchemes, "in");
         Map<String, Set<Long>> outbillToInvschemes = buildBillTypeToInvschemes(outEntryEntity, billTypeToInvSchemes, "out");
         
         // The two maps go to the query as filter items under these keys; a bill type maps to an
         // empty set when neither the row nor the system gives it a scheme.
         filterInfo.addFilterItem("inBillToInvschemes", inbillToInvschemes);
         filterInfo.addFilterItem("outBillToInvschemes", outbillToInvschemes);
     } 
     
     /**
      * 
      * build billtypes filter to hash map
      * @param entryEntity the datas of current controls
      * @param queryBillToInvSchemes  the datas of current scheme in system
      * @param inOutKey "in" or "out"
      * @return bill type to inventory scheme ids
      */
     private Map<String, Set<Long>> buildBillTypeToInvschemes(DynamicObjectCollection entryEntity, Map<String, Set<Long>> queryBillToInvSchemes, String inOutKey) {
         // For example, rows (im_purinbill, schemes 101 and 102) and (im_otherinbill, no schemes)
         // with the system holding 201 and 202 for im_otherinbill give {im_purinbill: {101, 102},
         // im_otherinbill: {201, 202}}.
         Map<String, Set<Long>> billToInvschemeData = new HashMap<String, Set<Long>>(16);
         
         // Rows are handled in table order, and several rows with the same bill type write to the
         // same key.
         for(DynamicObject entryObj : entryEntity) {
             DynamicObject billTypeObj = entryObj.getDynamicObject(inOutKey + "billtype");
             if(billTypeObj == null) {
                 continue;
             }
             // 单据类型为非空的字段
             String billType = billTypeObj.getString("id");
             // The field name is built from the prefix, e.g. "in" gives inbilltype and
             // inbillinvscheme, so the prefix must match the table passed in.
             DynamicObjectCollection billinvschemes = entryObj.getDynamicObjectCollection(inOutKey + "billinvscheme");
             if((billinvschemes != null ) && (!billinvschemes.isEmpty())) {
                 // 如果非空
                 // 根据单据类型获取库存方案
                 Set<Long> invschemeSet = billToInvschemeData.get(billType);
                 // A billtype already mapped to an empty set (an earlier row with no schemes and
                 // none found in the system) takes any queried schemes, and this row's own
                 // selected schemes are then added below.
                 if(invschemeSet != null && invschemeSet.isEmpty()) {
                     Set<Long> queryInvSchemes = queryBillToInvSchemes.get(billType);
                     if (queryInvSchemes != null) {
                         invschemeSet.addAll(queryInvSchemes);
                     }
                 }
                 
                 // 存储的库存方案
                 Set<Long> invschemesSet = new HashSet<Long>(16);
                 for(DynamicObject invschemeObj : billinvschemes) {
                     // Each element of the multi-select collection holds the referenced scheme at
                     // property index 1, and its id is what gets collected.
                     Long invschemeId = invschemeObj.getDynamicObject(1).getLong("id");
                     invschemesSet.add(invschemeId);
                 }
                 // Selected schemes are added to any set already stored for the bill type, so two
                 // rows of the same type with schemes {1} and {2} give {1, 2}.
                 if (!billToInvschemeData.containsKey(billType)) {
                     billToInvschemeData.put(billType, new HashSet<Long>());
                 }
                 billToInvschemeData.get(billType).addAll(invschemesSet);
             } else { // 单据类型填了但库存方案为空
                 // A row without selected schemes falls back to all queried schemes for its bill
                 // type and replaces whatever an earlier row of that type stored.
                 Set<Long> queryInvSchemes = queryBillToInvSchemes.get(billType);
                 if((queryInvSchemes != null) && (!queryInvSchemes.isEmpty())) {
                     // The queried set itself is stored, not a copy, so the map value and the
                     // queried map entry are the same Set object.
                     billToInvschemeData.put(billType, queryInvSchemes);
                     continue;
                 }
                 // With no schemes chosen and none found, the bill type is kept with an empty set
                 // rather than left out of the map.
                 billToInvschemeData.put(billType, new HashSet<Long>());
             }
         }
         return billToInvschemeData;
     }
     
     
     @Override
     public void afterSetModelValue(DynamicObject scheme) {
         super.afterSetModelValue(scheme);
         //设置一些控件只读或者隐藏
         IReportView view = this.getView();
         // The saved scheme's analysis view decides whether deadline can be edited after a filter
         // scheme is applied.
         String dullAnalysObj = scheme.getString("dullanalyseobj");
         //呆滞分析视角
         
        //呆滞分析视角：分析视角选存货维度时，截至日期字段置灰不可编辑；分析视角选具体单据时， 截至日期字段可编辑。
        if ("0".equals(dullAnalysObj)) {
            view.setEnable(Boolean.FALSE, "deadline");
        } else {
            view.setEnable(Boolean.TRUE, "deadline");
        }
         
        //起始字段多选时，结束字段不可编辑
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection materialGrpFrom = dataEntity.getDynamicObjectCollection("materialgroupfrom");
        // Two or more selected material groups make a single end value meaningless, so
        // materialgroupto is disabled; one or none leaves it as it was.
        if (materialGrpFrom.size() > 1) {
            this.getView().setEnable(Boolean.FALSE, "materialgroupto");
        }
         
        DynamicObjectCollection materiaNumFrom = dataEntity.getDynamicObjectCollection("materialnumberfrom");
        if (materiaNumFrom.size() > 1) {
            this.getView().setEnable(Boolean.FALSE, "materialnumberto");
        }
 
        DynamicObjectCollection warehouseFrom = dataEntity.getDynamicObjectCollection("warehousefrom");
        if (warehouseFrom.size() > 1) {
            this.getView().setEnable(Boolean.FALSE, "warehouseto");
        }

        DynamicObjectCollection locationFrom = dataEntity.getDynamicObjectCollection("locationfrom");
        if (locationFrom.size() > 1) {
            this.getView().setEnable(Boolean.FALSE, "locationto");
        }
        
        DynamicObjectCollection projectFrom = dataEntity.getDynamicObjectCollection("projectfrom");
        if (projectFrom.size() > 1) {
            this.getView().setEnable(Boolean.FALSE, "projectto");
        }

        // lotnumberto is disabled when lotnumberfrom is null or an empty string; a filled value
        // leaves it unchanged here, and only handleResetButtonEvent or other code turns it back
        // on.
        Object o = dataEntity.get("lotnumberfrom");
        if (o == null || "".equals(o)) {
            this.getView().setEnable(Boolean.FALSE, "lotnumberto");
        }
     }
     
     @Override
     public void setOtherEntryFilter(FilterInfo filterInfo) {
         // Before a filter scheme is saved, each row's bill type and scheme values in the model
         // are replaced by plain ids, so loadOtherEntryFilter can set them back by id.
         super.setOtherEntryFilter(filterInfo);
         IDataModel dataModel = this.getModel();
         //入库单据范围
         DynamicObjectCollection inEntryEntity = dataModel.getEntryEntity("inentryentity");
         //出库单据范围
         DynamicObjectCollection outEntryEntity = dataModel.getEntryEntity("outentryentity");
         
         // Bill types are rewritten before schemes, but each call touches only its own field on
         // each row.
         setBillTypeFilter(dataModel, inEntryEntity, "inbilltype");
         setBillTypeFilter(dataModel, outEntryEntity, "outbilltype");
         
         setBillInvSchemesFilter(dataModel, inEntryEntity, "inbillinvscheme");
         setBillInvSchemesFilter(dataModel, outEntryEntity, "outbillinvscheme");
     }
     
     /**
      * Reads each row's multi-select schemes and writes the same row back as an array of scheme
      * ids; entryEntity can be the model's rows or a saved scheme's rows, since only the index
      * ties it to the model.
      */
     private void setBillInvSchemesFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String billInvShemeKey) {
         for(int i = 0; i < entryEntity.size(); i++) {
             DynamicObject entryObj = entryEntity.get(i);
             DynamicObjectCollection billInvSchemes = entryObj.getDynamicObjectCollection(billInvShemeKey);
             // LinkedHashSet keeps the selection order and drops repeated ids, e.g. schemes 7, 3,
             // 7 are written as [7, 3].
             Set<Long> billInvSchemeSet = new LinkedHashSet<Long>(16);
             // 遍历库存方案，获取方案ID
             for(DynamicObject billInvScheme : billInvSchemes) {
                 // As in buildBillTypeToInvschemes, index 1 of each element is the referenced
                 // scheme whose id is kept.
                 Long invSchemeId = billInvScheme.getDynamicObject(1).getLong("id");
                 billInvSchemeSet.add(invSchemeId);
             }
             // Row i of the model's field is set, so the model must already have at least as many
             // rows as entryEntity.
             dataModel.setValue(billInvShemeKey, billInvSchemeSet.toArray(), i);
         }
     }
     
     /**
      * Copies each row's bill type to model row i as its id string; rows whose bill type is null
      * or has an empty id leave the model row untouched.
      */
     private void setBillTypeFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String billTypeKey) {
         for(int i = 0; i < entryEntity.size(); i++) {
             DynamicObject entryObj = entryEntity.get(i);
             DynamicObject billTypeObj = entryObj.getDynamicObject(billTypeKey);
             if(billTypeObj != null) {
                 String billType = billTypeObj.getString("id");
                 if(!StringUtils.isEmpty(billType)) { // 存在内容
                     dataModel.setValue(billTypeKey, billType, i);
                 }
             }
         }
     }
     
     @Override
     public void loadOtherEntryFilter(DynamicObject scheme) {
         super.loadOtherEntryFilter(scheme);
         IDataModel dataModel = this.getModel();
         DynamicObjectCollection inEntryEntity = scheme.getDynamicObjectCollection("inentryentity");
         DynamicObjectCollection outEntryEntity = scheme.getDynamicObjectCollection("outentryentity");
         if((inEntryEntity == null) || (inEntryEntity.size() == 0) || (outEntryEntity == null) || (outEntryEntity.size() == 0)) {
             return;
         }
         
         // Both tables are cleared and recreated with the saved row counts before any values are
         // set, because the copy helpers write by row index.
         dataModel.deleteEntryData("inentryentity");
         dataModel.deleteEntryData("outentryentity");
         // 添加对应的行数的数据
         dataModel.batchCreateNewEntryRow("inentryentity", inEntryEntity.size());
         dataModel.batchCreateNewEntryRow("outentryentity", outEntryEntity.size());
         
         // The scheme's rows are the source and the model's rows are the target, matched by index,
         // e.g. the saved third inbound row fills model row 2.
         setBillTypeFilter(dataModel, inEntryEntity, "inbilltype");
         setBillTypeFilter(dataModel, outEntryEntity, "outbilltype");
         setBillInvSchemesFilter(dataModel, inEntryEntity, "inbillinvscheme");
         setBillInvSchemesFilter(dataModel, outEntryEntity, "outbillinvscheme");
     }

     
     /**
      * 初始化物料分组标准
      */
     private void initStandard() {
         // The default material group standard comes from a shared constant, which makes
         // verifyMGroupStandardMustInput pass on a new form unless the user clears it.
         this.getModel().setValue("materialgroupstandard", AnalyseReportConst.INIT_MATERIALGROUPSTANDARD_ID);

     }
     
     /**
      * 获取查询条件未设置但是默认列需要显示的隐藏的列
      * @param filterInfo  查询条件 
      * @return 需要隐藏的列
      */
     private String[] getNeedDefHideCols(FilterInfo filterInfo) {
         // Six dimension columns start hidden; the summary basis can bring some back, and
         // tracknumber is added afterwards on that path.
         Set<String> defaultHideCols = new HashSet<String>(); 
         defaultHideCols.add("auxpty");
         defaultHideCols.add("lotnumber"); //添加批号列
         defaultHideCols.add("owner"); //添加货主列
         defaultHideCols.add("warehouse"); //添加仓库列
         defaultHideCols.add("location");  //添加仓位列
         defaultHideCols.add("project");  //项目
         // A null summary basis returns only the six defaults, so tracknumber is hidden only when
         // a summary basis is present.
         String summaryBasis = filterInfo.getString("summarybasis");
         
         // 设置隐藏列
         if(summaryBasis == null){
             return defaultHideCols.toArray(new String[defaultHideCols.size()]);
         }
         
         // 如果有需要显示的列，移除隐藏字段
         String[] summaryCols = summaryBasis.replaceFirst(",", "").split(",");
         // An empty summary basis splits into one empty string, which matches no column, so all
         // six defaults stay hidden.
         if(summaryCols.length > 0) {
             defaultHideCols.removeAll(AnalyseRptOpHelper.strArrToList(summaryCols));
         }
         // 跟踪号
         defaultHideCols.add("tracknumber");
         return defaultHideCols.toArray(new String[defaultHideCols.size()]);
     }
     
     /**
      * 设置控件不可用状态
      */
     private void setEnableUI() {
         // 截止日期处于不可用的状态
         this.getView().setEnable(Boolean.FALSE ,"deadline");
     }
 }
