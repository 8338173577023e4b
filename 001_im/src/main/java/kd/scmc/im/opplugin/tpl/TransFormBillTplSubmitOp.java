/*
 * After the submit transaction of template bills ends, writes business group records for them if
 * the business group model is on. The form id comes from the bill entity type and the ids from
 * every submitted bill. The work runs inside a trace span that closes even when the helper call
 * throws.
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
 * 单据模板单据提交后处理插件
 *
 */
public final class TransFormBillTplSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("TransFormBillTplSubmitOp", "endOperationTransaction")) {
            DynamicObject[] invBills = e.getDataEntities();
            String formId = billEntityType.getName();

            if(BizGroupRecordHelper.isBizGroupModel()) {
                // A set holds the ids, so a bill listed twice is passed once.
                Set<Long> invBillIds = new HashSet<Long>(16);
                for (DynamicObject invBill : invBills) {
                    Long id = invBill.getLong("id");
                    invBillIds.add(id);
                }
                BizGroupRecordHelper.createRecord(invBillIds, formId, true);
            }
        }
    }

}
