/*
 * Stand-in for the host platform's validator: the operation hands it the bills, it adds its
 * messages to them; a bill with an error goes no further in the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    protected String entityKey;

    protected String operateKey;

    private OperateOption option = OperateOption.create();

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** The fields the validator needs loaded; the stand-in loads whole objects, so this only lists them. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** The context of this validation: the type of the entity validated. */
    public ValidateContext getValidateContext() {
        return new ValidateContext(entityKey);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The messages this validator has added, in order. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, level));
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
