/*
 * Stand-in for the host platform's operation of a screen: its key, its option (variables passed to
 * the operation) and the entity it runs on.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;

    private final String entityId;

    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String entityId) {
        this.operateKey = operateKey;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
