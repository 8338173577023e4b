/*
 * Collects the inventory-bill entry rows touched by a quantity write-back and then pushes them
 * onto the linked production work orders. For each written row, afterCommitAmount stores the
 * target entry once in entryCol under a composite key. It also adds the row's work-order id and
 * work-order entry id to manuIdList and manuEntryIdList. afterSaveSourceBill runs later and reads
 * that shared instance state: it updates both work-order entry tables and loads the work orders.
 * It then passes each collected entry to MftOrderCalWriteUtils.calManuInBillInfo and saves the
 * orders through saveManuInBill. The collections get entries only in afterCommitAmount, so that
 * hook must run before afterSaveSourceBill.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造入库单反写插件，收集入库分录数量并回写到生产工单
 */

public class MftManuInBillBackWrite extends AbstractWriteBackPlugIn {
    private static final Log logger = LogFactory.getLog(MftManuInBillBackWrite.class);
    //交易类型
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    //交易产品
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";


    //目标表
    private String targetName = "im_mdc_mftmanuinbill";
    //已处理的分录ID
    private Set<Long> repEntryId = new HashSet<>();
    //获取MO单ID
    private Set<Long> manuIdList = new HashSet<>();
    //获取MO单分录ID
    private Set<Long> manuEntryIdList = new HashSet<>();
    //待回写的分录，键为 分录ID@@@库存事务编码@@@单据ID@@@数量
    private Map<String, DynamicObject> entryCol = new HashMap<>();

    /**
     * This getter and the next three overrides only delegate to the base class and add no
     * behaviour of their own.
     */
    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return super.getCurrLinkSetItem();
    }


    @Override
    public String getOpType() {
        return super.getOpType();
    }

    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }

    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        super.setContext(targetSubMainType, opType, linkSetItem);
    }

    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        // These entry and header fields are added to the loaded field list because
        // afterCommitAmount reads them from activeRow and its parent bill. Dropping one would
        // leave that value unavailable when the key or the work-order ids are built.
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillentryid");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("ischargeoff");



    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
    }

    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        super.beforeExecWriteBackRule(e);
    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
    }

    /**
     * Left empty and without a super call, so the base class's handling of this event is not run.
     */
    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    /**
     * 反写数量提交后，收集需要回写工单的入库分录
     * @param e
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);

        // The rule's target entity overwrites the field's default, so later checks and the
        // loadSingle call use the bill actually being written.
        targetName = e.getRule().getTargetEntityNumber();

        DynamicObject activeRow = e.getTargetActiveRow();
        String opType2 = getOpType();
        String key;


        String srcEntityName = e.getRule().getSourceEntityNumber();
        // Because && binds tighter than ||, the block runs when the source is neither pom_mftorder
        // nor pom_mftorderreport, or when the target is anything other than im_mdc_mftmanuinbill.
        if (!"pom_mftorder".equalsIgnoreCase(srcEntityName) && !"pom_mftorderreport".equalsIgnoreCase(srcEntityName)
                || !"im_mdc_mftmanuinbill".equalsIgnoreCase(targetName)) {
            // 获取数量字段
            String srcFieldKey = e.getSrcFieldKey();
            // 当前单据体反写数量
            BigDecimal currVal = e.getCurrVal();
            logger.info("-------currVal----" + currVal);
            // With no active row in memory, the target bill is loaded by its id and its entries
            // are scanned for the one matching the target row id.
            if (activeRow == null) {
                Long entryId = e.getTargetRowId().getEntryId();

                Long billId = e.getTargetRowId().getBillId();
                QFilter billqf = new QFilter("id", "in", billId);
                // loadSingle uses the column list from MftOrderCalWriteUtils.selectManuColumn, so
                // the fields read below must be in that list.
                DynamicObject mBill = BusinessDataServiceHelper.loadSingle(targetName, MftOrderCalWriteUtils.selectManuColumn(), new QFilter[]{billqf});
                DynamicObjectCollection billentry = mBill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    String srctag2 = entry.getString("srcbillentity");
                    // Only the target row itself is skipped when it came from a work order or its report.
                    if (("pom_mftorder".equalsIgnoreCase(srctag2) || "pom_mftorderreport".equalsIgnoreCase(srctag2))
                            && entry.getPkValue().toString().equals(entryId.toString())) {
                        // 来源为工单或工单汇报的不处理
                        return;
                    }
                    // Ids are compared as strings, so a Long primary key and the row id match on
                    // their text form.
                    if (entry.getPkValue().toString().equals(entryId.toString())) {
                        DynamicObject invObj = mBill.getDynamicObject("invscheme");
                        // For a return bill, only entries sourced from a manufacturing in-bill
                        // count, and the quantity is negated. For example, a currVal of 20 becomes
                        // -20, so the work order is reduced.
                        if (targetName.equalsIgnoreCase("im_mdc_mftreturnbill")) {
                            if (!srctag2.equalsIgnoreCase("im_mdc_mftmanuinbill")) {
                                // 非制造入库单的反写数量关联不进行反写
                                return;
                            }
                            // 退料单反写时数量取反
                            currVal = currVal.multiply(new BigDecimal(-1));
                        }
                        // Key layout is entryId@@@scheme number@@@billId@@@quantity. For example,
                        // entry 101 of bill 55 with -20 gives "101@@@<number>@@@55@@@-20".
                        // afterSaveSourceBill splits the key on "@@@" into these four parts.
                        key = entry.getPkValue() + "@@@" + invObj.getString("number") + "@@@" + mBill.getPkValue() + "@@@" + currVal;
                        // A second call for the same entry keeps the first key and row, even if
                        // its quantity differs, because repEntryId already holds the id.
                        if (!repEntryId.contains(entryId)) {
                            // 同一分录只记录一次
                            logger.info("delete---------key--------" + key);
                            entryCol.put(key, entry);
                        }
                        repEntryId.add(entryId);
                        // Work-order ids are collected even for entries already recorded; the sets
                        // ignore duplicates.
                        manuIdList.add(entry.getLong("manubillid"));
                        manuEntryIdList.add(entry.getLong("mainbillentryid"));

                        break;
                    }
                }
                // Returns whether or not a matching entry was found, so the active-row path below
                // never runs in this branch.
                return;
            }


            // 获取和该条记录相关的单据类型
            String sourceEntityNumber = e.getRule().getSourceEntityNumber();
            // 目标分录ID
            Long pkValue = (Long) activeRow.getPkValue();
            // The parent of an entry row is the bill header. Without one there is no inventory
            // scheme or bill id to build the key, so the row is skipped.
            DynamicObject manuInBill = (DynamicObject) activeRow.getParent();
            if (manuInBill == null) {
                return;
            }

            // This applies the same return-bill filter and sign flip as the no-active-row path
            // above.
            if (targetName.equalsIgnoreCase("im_mdc_mftreturnbill")) {
                if (!sourceEntityNumber.equalsIgnoreCase("im_mdc_mftmanuinbill")) {
                    // 非制造入库单的反写数量关联不进行反写
                    return;
                }
                // 退料单反写时数量取反
                currVal = currVal.multiply(new BigDecimal(-1));
            }

            DynamicObject invObj = manuInBill.getDynamicObject("invscheme");
            key = pkValue + "@@@" + invObj.getString("number") + "@@@" + manuInBill.getPkValue() + "@@@" + currVal;


            // For Audit, UnAudit and Cancel, only write-backs of a quantity field whose key
            // contains baseqty or qty3 are recorded. Other operations record every field.
            if ("Audit".equalsIgnoreCase(opType2) || "UnAudit".equalsIgnoreCase(opType2) || "Cancel".equalsIgnoreCase(opType2)) {
                if (srcFieldKey.indexOf("baseqty") >= 0 || srcFieldKey.indexOf("qty3") >= 0) {
                    if (!repEntryId.contains(pkValue)) {
                        logger.info("audit--or--unaudit---------key--------" + key);
                        entryCol.put(key, activeRow);
                    }
                    repEntryId.add(pkValue);

                }
            } else {
                if (!repEntryId.contains(pkValue)) {
                    logger.info("save---------key--------" + key);
                    entryCol.put(key, activeRow);
                }
                repEntryId.add(pkValue);
            }

            // These ids are added even when an audit-type call skipped the entry, so the later
            // table update may cover orders with no entry in entryCol.
            manuIdList.add(activeRow.getLong("manubillid"));
            manuEntryIdList.add(activeRow.getLong("mainbillentryid"));


        }

    }


    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        super.beforeExcessCheck(e);
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        // Runs after the source bills are saved and works only on the state gathered by
        // afterCommitAmount in this instance.
        super.afterSaveSourceBill(e);

        String operationKey = getOpType();

        if (!manuEntryIdList.isEmpty() && manuEntryIdList.size() > 0) {
            logger.info("update------entityids------" + manuEntryIdList);
            try {
                SqlBuilder updateSql = new SqlBuilder();
                // appendIn adds an IN list of the collected entry ids. Setting FEntryID to itself
                // changes no value; the statement only touches the matching rows in
                // t_pom_mftorderentry, and the next one does the same in t_pom_mftorderentry_e.
                updateSql.appendIn("update t_pom_mftorderentry set FEntryID = FEntryID where FEntryID ", manuEntryIdList.toArray());

                SqlBuilder updateSql2 = new SqlBuilder();
                updateSql2.appendIn("update t_pom_mftorderentry_e set FEntryID = FEntryID where FEntryID ", manuEntryIdList.toArray());



                // Both statements run against the scm route, one after the other.
                DBRoute pur = new DBRoute("scm");

                DB.execute(pur, updateSql);
                DB.execute(pur, updateSql2);
                // The value 1 is passed unchanged to calManuInBillInfo for every entry.
                int flag = 1;

                logger.info("afterSaveSourceBill" + e.getSrcSubMainType().getName());
                // When the source of this write-back is pom_mftorder itself, only the two table
                // updates run and nothing is recalculated.
                if (!"pom_mftorder".equalsIgnoreCase(e.getSrcSubMainType().getName())) {
                    Map<String, DynamicObject> mftOrderMap = new HashMap<>(16);
                    // Work orders are loaded in one query and indexed by their id as a string.
                    // calManuInBillInfo can then find each order from the parts of the key.
                    QFilter qf = new QFilter("id", "in", manuIdList);
                    DynamicObject[] manuObjList = BusinessDataServiceHelper.load("pom_mftorder", MftOrderCalWriteUtils.mftOrderSelected(), new QFilter[]{qf});
                    for (DynamicObject mftOrder : manuObjList) {
                        mftOrderMap.put(mftOrder.getString("id"), mftOrder);
                    }

                    for (Map.Entry<String, DynamicObject> mapentry : entryCol.entrySet()) {
                        String key = mapentry.getKey();
                        // split yields entry id, scheme number, bill id and quantity, in the order
                        // they were built in afterCommitAmount.
                        String[] split = key.split("@@@");

                        DynamicObject ecol = mapentry.getValue();

                        MftOrderCalWriteUtils.calManuInBillInfo(mftOrderMap, split, ecol, operationKey,
                                flag);
                    }
                    // The four collections are cleared only after a save. If no work order loads,
                    // the gathered entries stay on the instance for any later call.
                    if (!mftOrderMap.isEmpty() && mftOrderMap.size() > 0) {
                        MftOrderCalWriteUtils.saveManuInBill(mftOrderMap);

                        manuIdList.clear();
                        repEntryId.clear();
                        entryCol.clear();
                        manuEntryIdList.clear();
                    }
                }
            } catch (Exception eee) {
                // Any failure is logged and rethrown as KDBizException with code backWriteError,
                // which aborts the write-back with the original message.
                logger.error(eee.getMessage(), eee);
                ErrorCode errorCode = new ErrorCode("backWriteError", eee.getMessage());
                throw new KDBizException(errorCode);
            }
        }
    }

    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
    }

    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        super.rollbackSave(e);
    }


}
