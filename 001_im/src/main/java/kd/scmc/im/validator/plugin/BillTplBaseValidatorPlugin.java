package kd.scmc.im.validator.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.general.StartDateValidator;
import kd.scmc.im.validator.general.WarehouseFinishInitValidator;
import kd.scmc.im.validator.general.WarehouseUnFinishInitValidator;
import kd.scmc.im.validator.tpl.BillInvSchemeValidator;
import kd.scmc.im.validator.tpl.BillQtyIsEqValidator;
import kd.scmc.im.validator.tpl.WarehouseMaterialValidator;
import kd.scmc.im.validator.tpl.WarehouseOperatorValidator;

/**
 * 库存单据模板的基础校验: adds to an operation the validators every inventory bill of the template
 * runs for it.
 * <ul>
 * <li>submit: inventory scheme, quantity against base quantity, warehouse materials and operators,
 * warehouse start date, warehouse initialisation;</li>
 * <li>audit: the same but the quantities, which submit has checked;</li>
 * <li>unsubmit: warehouse start date;</li>
 * <li>unaudit: warehouse start date, warehouse initialisation.</li>
 * </ul>
 * The initialisation check of an opening bill (im_initbill) is that its warehouses have not
 * finished initialisation; every other bill needs warehouses that have.
 */
public class BillTplBaseValidatorPlugin {

    protected static final String INIT_BILL = "im_initbill";

    protected final AddValidatorsEventArgs event;

    protected final String op;

    protected final String entityName;

    public BillTplBaseValidatorPlugin(AddValidatorsEventArgs event, String op, String entityName) {
        this.event = event;
        this.op = op;
        this.entityName = entityName;
    }

    /**
     * Adds the base validators of the operation to the event.
     */
    public void validate() {
        // Added in list order, which is the order they run in.
        for (AbstractValidator validator : getValidators()) {
            event.addValidator(validator);
        }
    }

    /**
     * The base validators of the operation, in the order they run.
     *
     * @return a new list; empty for an operation with no base validators (save)
     */
    protected List<AbstractValidator> getValidators() {
        List<AbstractValidator> validators = new ArrayList<>(8);
        // Keys are matched exactly. A null op throws NullPointerException at this switch.
        switch (op) {
            case "submit":
                // Only submit checks quantity against base quantity, ahead of the stock checks.
                validators.add(new BillQtyIsEqValidator());
                addStockValidators(validators);
                break;
            case "audit":
                // Audit repeats the stock checks but not the quantities.
                addStockValidators(validators);
                break;
            case "unsubmit":
                validators.add(new StartDateValidator());
                break;
            case "unaudit":
                validators.add(new StartDateValidator());
                validators.add(newInitValidator());
                break;
            // Save and any other key get no base validators.
            default:
                break;
        }
        return validators;
    }

    /**
     * 出入库校验: scheme fields, warehouse materials and operators, start date, initialisation.
     */
    private void addStockValidators(List<AbstractValidator> validators) {
        // This order fixes the order of errors within each bill.
        validators.add(new BillInvSchemeValidator());
        validators.add(new WarehouseMaterialValidator());
        validators.add(new WarehouseOperatorValidator());
        validators.add(new StartDateValidator());
        validators.add(newInitValidator());
    }

    /**
     * 仓库初始化校验: an opening bill needs warehouses not yet finished initialisation, others need
     * finished ones.
     */
    protected AbstractValidator newInitValidator() {
        // im_initbill gets WarehouseFinishInitValidator. Every other entity, including a null
        // name, gets WarehouseUnFinishInitValidator.
        return INIT_BILL.equals(entityName) ? new WarehouseFinishInitValidator() : new WarehouseUnFinishInitValidator();
    }
}
