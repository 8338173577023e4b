/*
 * After the unsubmit transaction of template bills ends, runs the parent hook and then deletes
 * their business group records when the business group model is on, passing true to deleteRecord.
 * Unlike the submit and unaudit plugins, it opens no trace span.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.im.business.helper.BizGroupRecordHelper;

/**
 * 单据模板单据反提交后处理插件
 * 
 */
public final class TransFormBillTplUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String formId = billEntityType.getName();

        if(BizGroupRecordHelper.isBizGroupModel()) {
            DynamicObject[] invBills = e.getDataEntities();
            // Bill ids are collected into a set, so a repeated bill is passed to deleteRecord once
            // per call.
            Set<Long> invBillIds = new HashSet<Long>(16);
            for (DynamicObject invBill : invBills) {
                Long id = invBill.getLong("id");
                invBillIds.add(id);
            }
            BizGroupRecordHelper.deleteRecord(invBillIds, formId, true);
        }
    }

}
