/*
 * Drives the edit form of an im_balanceinv_advice bill. It guards the cancel, entry-cancel and
 * row-split actions, performs entry cancellation, keeps each row's planned start and finish dates
 * consistent, and refreshes the form after a header cancel. Entry cancellation runs from
 * itemClick: it validates the header, collects the selected open rows, and splits them into an A
 * group and an F group using the entry ids that GetAdviceType returns. It pushes each non-empty
 * group into new bills of the same entity. Then, in one transaction, it saves those bills,
 * releases reserves, writes back source quantities and may stamp the repeal user and time on the
 * header.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.utils.GetAdviceType;
import kd.scmc.im.utils.InvAdviceReserveRelease;

public class BalanceInvAdviceEditPlugin extends AbstractFormPlugin {

    /**
     * 功能描述：注册事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the advcontoolbarap toolbar to beforeItemClick and itemClick, which is how
        // entrycancel and entryrowsplitop reach this plugin.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 功能描述：操作事件判断
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // Both the header cancel and the entry cancel are refused while the model reports unsaved
        // edits, so the user must save first.
        if ("cancel".equals(opKey) || "entrycancel".equals(opKey)) {
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。", "BalanceInvAdviceEditPlugin_7", "scmc-im-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * 功能描述：工具栏点击事件判断
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        // entrycancel is checked here as well as in beforeDoOperation, so the unsaved-changes rule
        // applies whether it arrives as a toolbar click or as an operation.
        if ("entrycancel".equals(opKey)) {
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。", "BalanceInvAdviceEditPlugin_7", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else  if ("entryrowsplitop".equals(opKey)) {
            int[] rowIndex =this.getSelectedRowsIndex();
            // Row split needs exactly one selected row; zero rows or two or more rows show the tip
            // and cancel the click.
            if(rowIndex.length <=0 || rowIndex.length >1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
           String isClosed = (String) this.getModel().getValue("isclosed",rowIndex[0]);
            String isCancel=  (String) this.getModel().getValue("iscancel",rowIndex[0]);
            // Value B in isclosed or iscancel marks a closed or voided row, and such a row cannot
            // be split.
            if("B".equals(isClosed) || "B".equals(isCancel)){
                this.getView().showTipNotification(ResManager.loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。", "BalanceInvAdviceEditPlugin_1", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }



        }

    }

    /**
     * 功能描述：点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        if ("entrycancel".equals(opKey)) {
            // Header-level checks come first, and a non-null message stops the whole cancellation
            // before any row is read.
            String errorMsg = this.getValidateErrorMsg();
            if (!StringUtils.isEmpty(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
            } else {
                int[] rowIndex =this.getSelectedRowsIndex() ;
                if (rowIndex.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
                    return;
                }

                // getDataEntity(true) supplies the whole bill with its entry rows. Its pk, supply
                // org, supplier and org feed the reserve release and the parameters for
                // GetAdviceType.
                DynamicObject invBill = this.getModel().getDataEntity(true);
                String billNo = (String)this.getModel().getValue("billno");
                DynamicObject supplyOrg = invBill.getDynamicObject("supplyorg");
                DynamicObject supplier = invBill.getDynamicObject("supplier");
                DynamicObject invOrg = invBill.getDynamicObject("org");
                if (supplyOrg == null && supplier == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("操作失败，单据%s的供应组织和供应商同时为空，不能释放预留。",
                            "InvAdviceReserveRelease_0", "scmc-im-opplugin", new Object[0]), billNo));
                }

                // The reserve owner is the supply org when it is set, otherwise the supplier; the
                // check above guarantees that at least one of them exists.
                long ownerId = supplyOrg == null ? ((Long)supplier.getPkValue()).longValue() :
                        ((Long)supplyOrg.getPkValue()).longValue();
                Object invBillId = invBill.getPkValue();
                // 按需求类型确定业务类型，默认为1
                String demandKind = invBill.getString("demandkind");
                // Example: demandkind A gives bizType 2, B gives 3, and an empty or other value
                // keeps 1. The number is passed to buildCommonParam as a string.
                int bizType = 1;
                if ("A".equals(demandKind)) {
                    bizType = 2;
                } else if ("B".equals(demandKind)) {
                    bizType = 3;
                }

                // Only selected rows whose iscancel and isclosed are both A are kept; if none are,
                // nothing is pushed or saved.
                List<DynamicObject> billEntrys = getSelectedEntryRow(rowIndex);
                if (billEntrys.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。", "BalanceInvAdviceEditPlugin_1", "scmc-im-formplugin", new Object[0]));
                    return;
                }
                List<Map<String, Object>> param = GetAdviceType.buildCommonParam(billEntrys,
                        String.valueOf(bizType), invBillId, invOrg.getPkValue());
                // The returned set holds the entry pks that belong in the F group, and
                // getBotpSelectedRow checks each row's pk against it.
                Set<Object> purFocusEntityId = GetAdviceType.getAdviceType(param);
                //分离A和F的分录行
                Map<String, List<ListSelectedRow>> selectedRow =  getBotpSelectedRow(purFocusEntityId,invBillId,billEntrys);
                List<DynamicObject> saveToDataBase = new ArrayList<>();
                // The map always has both keys, A and F. An empty group is skipped so no push is
                // made for it, and each key becomes the advicetype of the bills pushed from its
                // rows.
                for(Map.Entry<String,List<ListSelectedRow>> entry: selectedRow.entrySet()){
                    String adviceType = entry.getKey();
                    List<ListSelectedRow> value = entry.getValue();
                    if (!value.isEmpty()) {
                        //下推A和F的分录行
                        List<DynamicObject> targetBills= doPush(value);
                        //为建议类型赋值
                        this.updateAdviceType(adviceType,targetBills);
                        saveToDataBase.addAll(targetBills);
                    }
                }
                // The pushes above happen before this transaction opens. Only the save, reserve
                // release, quantity write-back and header update run inside it, and any throwable
                // in them marks the handle for rollback and is rethrown.
                TXHandle h = TX.required("im_im_balanceinv_advice_entrycancel");
                Throwable txError = null;

                try {
                    try {
                        //save到数据库
                        OperateOption option = OperateOption.create();
                        // isStrict and mutex_writeback are passed as false to the save. A failed
                        // save result is turned into a KDBizException so that the transaction
                        // rolls back.
                        option.setVariableValue("isStrict", "false");
                        option.setVariableValue("mutex_writeback", "false");
                        OperationResult opResult= SaveServiceHelper.saveOperate("im_balanceinv_advice", saveToDataBase.toArray(new DynamicObject[saveToDataBase.size()]), option);
                        if(!opResult.isSuccess()){
                            throw new KDBizException(opResult.getMessage());
                        }

                        // Reserve release and write-back use the rows collected before the push,
                        // so they cover exactly the rows that were pushed.
                        InvAdviceReserveRelease.releaseReserve(billEntrys, ownerId, (Long) invBillId, billNo);
                        InvAdviceReserveRelease.writeBackSourceBillQty(billEntrys);
                        // Header stamping takes the grid indexes, not the filtered rows, and
                        // compares them against the positions of the reloaded entries.
                        this.updateSourceBillFields(rowIndex);
                        this.getView().showSuccessNotification(ResManager.loadKDString("取消调拨成功。", "BalanceInvAdviceEditPlugin_4", "scmc-im-formplugin", new Object[0]));
                    } catch (Throwable rollbackError) {
                        h.markRollback();
                        throw rollbackError;
                    }
                } catch (Throwable error) {
                    txError = error;
                    throw error;
                } finally {
                    // If the block failed, a close error is attached as suppressed so the original
                    // error still propagates; after success, a close error propagates on its own.
                    if (h != null) {
                        if (txError != null) {
                            try {
                                h.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            h.close();
                        }
                    }

                }
                // The refresh runs only when the transaction completed without throwing, so the
                // form reloads the saved cancellation state.
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * 功能描述：点击取消操作之后的后处理操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // After the header cancel operation completes, the form reloads so it shows the persisted
        // state.
        if ("cancel".equals(opKey)) {
            this.getView().invokeOperation("refresh");
        }


    }

    /**
     * 功能描述：下推A和F的分录
     * @param selectedRows 选中的分录
     */
    private List<DynamicObject> doPush(List<ListSelectedRow> selectedRows){
        // Converts the given entry rows of this bill into new bills of the same entity, without a
        // rights check and with a conversion report. A failed push throws with the platform
        // message. On success, the generated bills are loaded with their referenced data filled by
        // BusinessDataReader and returned unsaved, for itemClick to save.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("im_balanceinv_advice");
        pushArgs.setTargetEntityNumber("im_balanceinv_advice");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("im");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult =ConvertServiceHelper.push(pushArgs);
        if(!pushResult.isSuccess()){
            String errMessage = pushResult.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "BalanceInvAdviceEditPlugin_5", "scmc-im-formplugin", new Object[0]), errMessage));
        }else{
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider()
            {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType)
                {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);
            return   targetBillObjs;
        }


    }
    /**
     *
      * @param set 为集采送货请求单命中的分录(F)得值
     * @param sourceBillId 源数据的id
     * @param  selectedEntryRows 选中的源数据库的分录
     */
    private  Map<String,List<ListSelectedRow>> getBotpSelectedRow(Set<Object> set, Object sourceBillId , List<DynamicObject> selectedEntryRows){
        // Every selected row becomes a ListSelectedRow keyed by the header pk, the entry key
        // entryentity and the entry pk. Example: rows 101, 102 and 103 with the set {102} give A =
        // [101, 103] and F = [102]; a row whose pk is not in the set always lands in A.
        List<ListSelectedRow> purOutRows = new ArrayList<>();
        List<ListSelectedRow> purFocusRows = new ArrayList<>();
        for(DynamicObject billEntry:selectedEntryRows){
            Object billEntryId = billEntry.getPkValue();
            ListSelectedRow currentRow = new ListSelectedRow();
            currentRow.setPrimaryKeyValue(sourceBillId);
            currentRow.setEntryEntityKey("entryentity");
            currentRow.setEntryPrimaryKeyValue(billEntry.getPkValue());
            if(set.contains(billEntryId)){
                purFocusRows.add(currentRow);
            }else{
                purOutRows.add(currentRow);
            }
        }
        Map<String,List<ListSelectedRow>> result = new HashMap<>(2);
        result.put("A",purOutRows);
        result.put("F", purFocusRows);
        return result;
    }

    /**
     * 功能描述：取消调拨后，若其余分录均已取消，需要在表头中记录作废人和作废时间
     * @param rowIndex 用户选中的待取消调拨分录的索引集合
     *
     */
    private  void updateSourceBillFields(int[] rowIndex){
        Object invAdviceId = (Object)this.getView().getModel().getDataEntity(true).getPkValue();
        // Reloads the bill from the database with only the repeal fields and each entry's
        // iscancel, so the check reads persisted entry states rather than the form model.
        DynamicObject invAdvice = BusinessDataServiceHelper.loadSingle(invAdviceId, "im_balanceinv_advice",  "repealuser,repealtime,entryentity.iscancel");
        DynamicObjectCollection invAdviceEntry = invAdvice.getDynamicObjectCollection("entryentity");

        boolean needUpdate = true;
        // Rows at selected positions are skipped. Example: with three rows, selection {0} and rows
        // 1 and 2 already cancelled, needUpdate stays true and the header is stamped.
        for(int i = 0; i < invAdviceEntry.size(); ++i) {
            if (!this.isContains(rowIndex, i)) {
                DynamicObject entryBill = invAdviceEntry.get(i);
                String entryIsCancel = entryBill.getString("iscancel");
                if ("A".equals(entryIsCancel)) {
                    needUpdate = false;
                    break;
                }
            }
        }
        // 存在未被选中的分录，且未被取消，表头不需要更新
        if(needUpdate) {
            // The repeal user is the current session user and the repeal time is the current time;
            // only these header fields are saved back.
            long currentUserId = RequestContext.get().getCurrUserId();
            invAdvice.set("repealuser", currentUserId);
            invAdvice.set("repealtime", new Date());
            IDataEntityType iDataEntityType = invAdvice.getDataEntityType();
            SaveServiceHelper.save(iDataEntityType,new DynamicObject[]{invAdvice});
        }

    }

    /**
     * Linear scan of the selected indexes; an empty array always yields false.
     */
    private boolean isContains(int[] rowIndex, int target) {
        for(int i : rowIndex) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * 功能描述：获取用户去涉及取消的分录行
     */
    private List<DynamicObject> getSelectedEntryRow(int[] index){
        List<DynamicObject> entryEntity = new ArrayList<>();
        IDataModel dataModel = this.getView().getModel();
        for(int rowIndex:index){
            // Rows are read from the form model by grid index, which is only consistent with the
            // database because entrycancel is blocked while changes are pending.
            DynamicObject billEntry = (DynamicObject)dataModel
                        .getEntryRowEntity("entryentity",rowIndex);
            String isCancel = billEntry.getString("iscancel");
            String isClosed = billEntry.getString("isclosed");
            // Both iscancel and isclosed must be A; a row with B in either is dropped.
            if ("A".equals(isCancel) && "A".equals(isClosed)) {
                entryEntity.add(billEntry);
            }
        }
        return  entryEntity;
    }
    /**
     * 功能描述：表头赋值是根据分录的A或F赋值的，也就是A或F的单据是分离的
     */
    private void  updateAdviceType( String adviceType,List<DynamicObject> adviceBills){
        // Each group's key, A or F, is written as advicetype on every bill pushed from that group,
        // so each generated bill carries a single type.
        for(DynamicObject bill:adviceBills){
            bill.set("advicetype",adviceType);
        }


    }
    /**
     * 功能描述：错误提示
     */
    private String getValidateErrorMsg() {
        String billStatus = (String)this.getModel().getValue("billstatus");
        String adviceType = (String)this.getModel().getValue("advicetype");
        // Cancellation is allowed only for billstatus A with advicetype D or E. The status message
        // wins when both checks fail, and null means the bill is valid.
        boolean canPush = "D".equals(adviceType) || "E".equals(adviceType);
        String errorMsg = null;
        if (!"A".equals(billStatus)) {
            errorMsg = ResManager.loadKDString("只有暂存的单据才允许取消调拨。", "BalanceInvAdviceEditPlugin_2", "scmc-im-formplugin", new Object[0]);
        } else if (!canPush) {
            errorMsg = ResManager.loadKDString("只有建议类型为VMI调拨、调拨建议的单据才允许取消调拨。", "BalanceInvAdviceEditPlugin_3", "scmc-im-formplugin", new Object[0]);
        }

        return errorMsg;
    }

    /**
     * 功能描述：面板值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        if ("planfinishdate".equals(key) || "planstartdate".equals(key)) {
            // Only the first change in the set is handled, and its row index picks the row to
            // re-check.
            ChangeData changeData = e.getChangeSet()[0];
            int index = changeData.getRowIndex();
            this.datePropertyChange(key, index);
        }

    }

    /**
     * 功能描述：计划完成日期早于计划开始日期时同步修改日期
     */
    private void datePropertyChange(String key, int rowIndex) {
        Date startDate = (Date)this.getModel().getValue("planstartdate", rowIndex);
        Date finishedDate = (Date)this.getModel().getValue("planfinishdate", rowIndex);
        // If either date is empty, nothing changes. Otherwise the date the user did not edit is
        // moved to match the edited one: start day 10 with finish edited to day 5 sets start to
        // day 5. Afterwards the two dates are equal, so a later check finds nothing to fix.
        if (finishedDate != null && startDate != null) {
            if (finishedDate.before(startDate)) {
                if ("planfinishdate".equals(key)) {
                    this.getModel().setValue("planstartdate", finishedDate, rowIndex);
                } else {
                    this.getModel().setValue("planfinishdate", startDate, rowIndex);
                }

                // rowIndex is zero-based, so one is added to show the row number in the tip.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("注意：分录行第%s行计划完成日期不能小于计划开始日期，已同步修改。", "BalanceInvAdviceEditPlugin_6", "scmc-im-formplugin", new Object[0]), rowIndex + 1), 3000);
            }
        }
    }

    /**
     * 功能描述：获取选中的行的索引
     */
    private int[] getSelectedRowsIndex(){
        // Returns the selected indexes of the entryentity grid; callers treat an empty array as no
        // selection.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        return  entryGrid.getSelectRows();
    }

}
