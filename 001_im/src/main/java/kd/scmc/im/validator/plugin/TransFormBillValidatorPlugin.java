package kd.scmc.im.validator.plugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.adjustbill.AdjustLocationMustInputValidator;

/**
 * 形态转换类单据(调整单、组装单、拆卸单)的基础校验: the template's base validators, which check the
 * after rows (afterentity) of these two-entry bills as well; on submit and audit the after rows'
 * locations (warehouse1, location1) must also follow their warehouses' location management.
 */
public class TransFormBillValidatorPlugin extends BillTplBaseValidatorPlugin {

    public TransFormBillValidatorPlugin(AddValidatorsEventArgs event, String op, String entityName) {
        super(event, op, entityName);
    }

    @Override
    protected List<AbstractValidator> getValidators() {
        // The base list is built new for each call, so adding to it affects no other caller.
        List<AbstractValidator> validators = super.getValidators();
        if ("submit".equals(op) || "audit".equals(op)) {
            // Appended after the base validators, so it runs last on submit and audit only.
            validators.add(new AdjustLocationMustInputValidator("warehouse1", "location1"));
        }
        return validators;
    }
}
