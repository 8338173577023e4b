/*
 * Attaches the push validator to the inspection task bill's push operation, so each bill is
 * checked by it when the push runs.
 */
package kd.scmc.im.opplugin.inspect;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.inspect.InvInspectBillPushValidator;

/**
 * 检验任务单下推的Op插件
 * 
 *
 */
public class InvInspectBillPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvInspectBillPushValidator());
    }

}
