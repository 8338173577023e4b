/*
 * Handles unsubmit for template-based inventory bills. It loads the fields the template validators
 * and later steps read, and registers the "unsubmit" validators. beginOperationTransaction is
 * overridden with an empty body, so no work is done as the transaction starts. At the end of the
 * transaction it fires business events and removes business group records. After the transaction
 * it notifies the serial number service.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.Arrays;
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
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * <pre>
 * 单据的基础模版反提交操作插件
 * </pre>
 * 
 */
public final class BillTplUnSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 需要校验 & 其他后续操作需要的字段
     */
    private static List<String> verifyFields = Arrays.asList(new String[] { "warehouse", "stockindate", "billentry.seq",
            "material", "logisticsbill" });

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

        // verifyFields comes from Arrays.asList, so it is a fixed-size list. It is only read here
        // and copied into the field keys, along with the org, date, owner and outbound-warehouse
        // fields.
        e.getFieldKeys().addAll(verifyFields);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("biztime");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("owner");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("outowner");
        e.getFieldKeys().add("outownertype");
        e.getFieldKeys().add("outwarehouse");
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
        BillTplBaseValidatorPlugin tplValidator = new BillTplBaseValidatorPlugin(e, "unsubmit",
                billEntityType.getName());
        // The template validator is run with the "unsubmit" operation key for this entity.
        tplValidator.validate();
    }

    /**
     * The body is empty and super is not called, so this plugin does nothing at the start of the
     * transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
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
        super.afterExecuteOperationTransaction(e);

        try (TraceSpan tranceSpan = Tracer.create("BillTplUnSubmitOp", "afterExecuteOperationTransaction")) {
            // No empty check is made here. The bill array goes straight to the serial number
            // service with the "unsubmit" key.
            DynamicObject[] invBills = e.getDataEntities();

            // 调用序列号服务
            SerialNumberHelper.operateCallSNSerivce(invBills, "unsubmit");
        }
    }

    // 反提交事务结束后
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 执行事件触发，基础触发逻辑
        String operate = (String) operateMeta.get("type");
        String formId = billEntityType.getName();
        TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
        // Business events are fired first, keyed by operation type and form id, before any
        // business group records are removed.
        triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());

        // In business group mode, the record for each distinct bill id is deleted, with the flag
        // passed as true. Unaudit passes false for the same call.
        if (BizGroupRecordHelper.isBizGroupModel()) {
            DynamicObject[] invBills = e.getDataEntities();
            Set<Long> invBillIds = new HashSet<>(16);
            for (DynamicObject invBill : invBills) {
                Long id = invBill.getLong("id");
                invBillIds.add(id);
            }
            // 删除业务组模式的记录
            BizGroupRecordHelper.deleteRecord(invBillIds, formId, true);
        }
    }
}
