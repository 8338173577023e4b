/*
 * Audit operation plugin for inventory bills. It loads extra fields, adds the shared audit
 * validators, updates inventory balances when the operation transaction begins, and after the
 * transaction fires configured events and registers serial-number work. Both the balance update
 * and the serial-number registration are skipped for any entity name in USED_ASYNC_BILL. The
 * entity name always comes from billEntityType, so each batch is handled as a single bill type.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * @Description: 库存管理审核单据通用操作插件
 */
public final class BillTplAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(BillTplAuditOp.class);

    // 异步处理的各单据类型编码，不需要在这里处理余额和序列号
    private static final Set<String> USED_ASYNC_BILL;
    static {
        // The set holds 21 entity names; 13 is only an initial capacity hint, and the set grows as
        // entries are added.
        USED_ASYNC_BILL = new HashSet<>(13);

        USED_ASYNC_BILL.add("im_transdirbill");// 即时转库单
        USED_ASYNC_BILL.add("im_materialreqoutbill");//领料出库单
        USED_ASYNC_BILL.add("im_productinbill");// 生产入库单
        USED_ASYNC_BILL.add("im_purinbill");// 物料采购入库单
        USED_ASYNC_BILL.add("im_purreceivebill");// 采购收料单
        USED_ASYNC_BILL.add("im_saloutbill");// 销售出库单
        USED_ASYNC_BILL.add("im_otherinbill");// 其他入库单
        USED_ASYNC_BILL.add("im_otheroutbill");// 杂项出库单
        USED_ASYNC_BILL.add("im_transoutbill");// 调出单
        USED_ASYNC_BILL.add("im_locationtransfer");// 调拨单
        USED_ASYNC_BILL.add("im_transinbill");// 调入单
        USED_ASYNC_BILL.add("im_initbill");// 库存初始化单据
        
        //MDC制造云
        USED_ASYNC_BILL.add("im_mdc_mftproorder");//生产领料单
        USED_ASYNC_BILL.add("im_mdc_mftfeedorder");//生产退料单
        USED_ASYNC_BILL.add("im_mdc_mftreturnorder");//生产补料单
        USED_ASYNC_BILL.add("im_mdc_mftmanuinbill");//生产入库单
        USED_ASYNC_BILL.add("im_mdc_mftreturnbill");//生产退货单
        USED_ASYNC_BILL.add("im_mdc_omcmplinbill");//委外完工入库单
        USED_ASYNC_BILL.add("im_mdc_omfeedbill");//委外补料单
        USED_ASYNC_BILL.add("im_mdc_omoutbill");//委外出库单
        USED_ASYNC_BILL.add("im_mdc_omreturnbill");//委外退货单
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);


        // 查询账务云字段前添加新字段，否则不生效
        e.getFieldKeys().addAll(InvBillConst.getSelectorListForAcc());
        // Listing these keys makes the fields readable on the data entities that the validators
        // and the transaction hooks receive.
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("logisticsbill");
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("invtype");

        e.getFieldKeys().add("outinvtype");
        e.getFieldKeys().add("ininvtype");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("billentry.seq");
        // The settlement and cost-center org keys are added through a helper, but they are loaded
        // for every bill type, not only one.
        addMaterialReqOutField(e);
    }
    
    private void addMaterialReqOutField(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("settleorg");
        e.getFieldKeys().add("costcenterorg");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The shared template validator gets the event args, the operation key "audit" and the
        // current entity name, so it can register its audit rules for this bill type.
        BillTplBaseValidatorPlugin tplValidator =
                new BillTplBaseValidatorPlugin(e, "audit", billEntityType.getName());
        tplValidator.validate();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan tracespan = Tracer.create("BillTplAuditOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] invBills = e.getDataEntities();
            // A null or empty batch returns here, before any balance work.
            if (invBills == null || invBills.length == 0) {
                return;
            }
            String entityName = billEntityType.getName();
            // 跳过异步处理的单据类型
            if (!USED_ASYNC_BILL.contains(entityName)) {
                // Because this runs inside beginOperationTransaction, the balance update is part
                // of the audit's operation transaction.
                callBalanceUpdate(invBills, entityName);
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation type read from the operation metadata is passed to TriggerEventHelper with
        // the form id and the operate options, so events fire for the bills just audited.
        String operate = (String)operateMeta.get("type");
        String formId = billEntityType.getName();
        TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
        triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());

        String entityName = billEntityType.getName();
        // 跳过异步处理的单据类型
        if (!USED_ASYNC_BILL.contains(entityName)) {
            // Serial-number registration runs after the transaction ends, and only for types not
            // handled asynchronously.
            callSnService(e.getDataEntities());
        }

    }



    /**
     * 更新库存余额
     *
     * @param invBills 单据数组
     * @param formId 单据类型
     */
    private void callBalanceUpdate(DynamicObject[] invBills, String formId) {
        // Collects every bill's primary key, then dispatches on the form id: im_initbill goes to
        // the opening-balance update, types in InvBalanceConst.getBalBillList() go to the audit
        // balance update, and any other type leaves balances unchanged. The list capacity of
        // length + 1 is only a sizing hint.
        try (TraceSpan tracespan = Tracer.create("BillTplAuditOp", "callBalanceUpdate")) {
            List<Long> pks = new ArrayList<Long>(invBills.length + 1);
            for (DynamicObject invBill : invBills) {
                pks.add(Long.valueOf(invBill.getLong("id")));
            }
            if (formId.equals("im_initbill")) {// 开账
                BalanceHelper.initBalanceUpdate(formId, pks);
            } else if (InvBalanceConst.getBalBillList().contains(formId)) { // 普通单据
                BalanceHelper.auditBalanceUpdate(formId, pks);
            }
        }
    }

    /**
     * @Description : 调用序列号服务
     * @param bills
     */
    private void callSnService(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        // The bill type is taken from the first bill, which assumes every bill in the batch shares
        // one type.
        String billType = bills[0].getDynamicObjectType().getName();
        for (DynamicObject bill : bills) {
            Long billid = (Long)bill.getPkValue();
            // A bill qualifies only if it has serial numbers enabled and is neither a virtual bill
            // nor an initialization bill. Bills that fail any of these checks are left out of the
            // serial-number call.
            if (SerialNumberHelper.isInvBillEnableSerial(bill) && !InvBillHelper.isVirtualBill(bill)
                    && !InvBillHelper.isInitBill(bill)) {
                hasSNBillIdList.add(billid);
            }
        }
        // If no bill qualifies, no global session is opened.
        if (hasSNBillIdList.isEmpty()) {
            return;
        }

        logger.debug("BillTplOp:注册序列号处理分布式事务");
        // REQUIRES_NEW opens a separate global EC session on the scmc route. The
        // SerialNumberAuditECService call registered below then runs in that session with the bill
        // type, the operation "audit" and the qualifying ids.
        ECGlobalSession.begin("scm_bill_audit", DBRoute.of("scmc"), Propagation.REQUIRES_NEW);
        CommonParam param = new CommonParam();
        param.put("billtype", billType);
        param.put("operate", "audit");
        param.put("billIds", hasSNBillIdList);
        ECGlobalSession.register("scmc", "sbs", "SerialNumberAuditECService", param, "callSnService");
        ECGlobalSession.setBusinessType("snService");
        List<String> businessInfoList = new ArrayList<>(hasSNBillIdList.size());
        for (Long billId : hasSNBillIdList) {
            // Each business-info entry is the type and id joined by '#'; for type T and id 1001
            // the entry is "T#1001".
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        // The session is marked synchronous after its business type and info are set.
        ECGlobalSession.setAsync(false);
    }

}
