/*
 * Reverses the audit of template-based inventory bills. It loads the accounting selector fields
 * plus a few bill fields, then adds the template validators for "unaudit". Inside the transaction
 * it reverses the stock balance effects by bill id. At the end of the transaction it fires
 * business events and removes business group records. After the transaction it calls the serial
 * number service. The balance update depends on the ids collected in beginOperationTransaction, so
 * a bill must reach that step with its id loaded.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * <pre>
 * 单据的基础模版反审核操作插件
 * </pre>
 * 
 */
public final class BillTplUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * <pre>
     * 校验SQL执行查询时使用.
     * </pre>
     * 
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The accounting selector fields are loaded so that the balance helpers and validators
        // have the quantities and dimensions they read.
        e.getFieldKeys().addAll(InvBillConst.getSelectorListForAcc());
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("entrysettleorg");
        e.getFieldKeys().add("logisticsbill");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("isvirtualbill");
    }

    /**
     * <pre>
     * 增加校验器.
     * </pre>
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 添加模版的基础单据校验
        BillTplBaseValidatorPlugin tplValidator = new BillTplBaseValidatorPlugin(e, "unaudit",
                billEntityType.getName());
        // The template validator is run with the "unaudit" operation key for this entity.
        tplValidator.validate();
    }

    /**
     * <pre>
     * 反审核时更新对应的结存记录.
     * </pre>
     * 
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplUnAuditOp", "beginOperationTransaction")) {
            DynamicObject[] invBills = e.getDataEntities();
            // Unaudit requires at least one bill. Both a null and an empty array raise "bill does
            // not exist", which is stricter than submit, where only null is rejected.
            if (invBills == null || invBills.length == 0)
                throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS());

            // This list holds the primary keys passed to the balance helpers, one per bill in
            // array order.
            List<Long> pks = new ArrayList<>(invBills.length + 1);

            for (DynamicObject invBill : invBills) {
                pks.add(invBill.getLong("id"));
            }

            String formId = billEntityType.getName();

            // The balance update is chosen by form id. im_initbill reverses the opening balance,
            // forms in the balance bill list reverse their audited balance, and any other form
            // changes no balance. This runs inside the operation transaction.
            if (formId.equals("im_initbill")) {
                // 初始化单据反审核更新结存
                BalanceHelper.unInitBalanceUpdate(formId, pks);
            } else if (InvBalanceConst.getBalBillList().contains(formId)) {
                // 根据提供的单据，更新对应的结存记录表
                BalanceHelper.unAuditBalanceUpdate(formId, pks);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplUnAuditOp", "endOperationTransaction")) {
            // 执行事件触发，基础触发逻辑
            String operate = (String) operateMeta.get("type");
            String formId = billEntityType.getName();
            TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
            // The business event trigger gets the operation type, the form id and the current
            // options, just as the submit and unsubmit plugins do.
            triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());

            if (BizGroupRecordHelper.isBizGroupModel()) {
                DynamicObject[] invBills = e.getDataEntities();
                Set<Long> invBillIds = new HashSet<>(16);
                for (DynamicObject invBill : invBills) {
                    Long id = invBill.getLong("id");
                    invBillIds.add(id);
                }
                // 删除业务组模式的记录
                BizGroupRecordHelper.deleteRecord(invBillIds, formId, false);
            }
        }
    }

    /**
     * <pre>
     * 调用序列号服务
     * </pre>
     * 
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan tranceSpan = Tracer.create("BillTplUnAuditOp", "afterExecuteOperationTransaction")) {
            super.afterExecuteOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            // With no bills there is nothing to send, so the serial number call is skipped.
            if (bills == null || bills.length == 0) {
                return;
            }

            // 调用序列号服务
            SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "unaudit");
        }
    }
}
