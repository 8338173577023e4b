/*
 * Stand-in for the host platform's operation plug-in: the operation pipeline calls its events in
 * the host's order; each does nothing unless the plug-in overrides it.
 */
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected DynamicObjectType billEntityType;

    /** The operation's option, as the host's plug-ins read it. */
    protected OperateOption operateOption = OperateOption.create();

    /** The operation's metadata: "type" is the operation key (save, submit, audit...). */
    protected Map<String, Object> operateMeta = new HashMap<>();

    private OperationResult operationResult;

    /** Hands the plug-in what the host gives it before the first event. */
    public void initialize(DynamicObjectType billEntityType, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateOption = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    /** Hands the plug-in the metadata of the operation it runs in. */
    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
