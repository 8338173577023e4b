/*
 * After the unaudit transaction of template bills ends, deletes their business group records when
 * the business group model is on, passing false as the last argument to deleteRecord, whereas the
 * unsubmit plugin passes true. It reads the form id from the bill entity type and runs inside a
 * trace span closed by try-with-resources.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;

/**
 * 单据模板单据反审核后处理插件
 *
 */
public final class TransFormBillTplUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("TransFormBillTplUnAuditOp", "endOperationTransaction")) {
            String formId = billEntityType.getName();
            // When the model is off, the bills are not even read; ids are gathered into a set, so
            // duplicates go once.
            if(BizGroupRecordHelper.isBizGroupModel()) {
                DynamicObject[] invBills = e.getDataEntities();
                Set<Long> invBillIds = new HashSet<Long>(16);
                for (DynamicObject invBill : invBills) {
                    Long id = invBill.getLong("id");
                    invBillIds.add(id);
                }
                BizGroupRecordHelper.deleteRecord(invBillIds, formId, false);
            }
        }
    }


}
