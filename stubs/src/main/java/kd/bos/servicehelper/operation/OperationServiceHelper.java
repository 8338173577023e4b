/*
 * Stand-in for the host platform's operation service: runs an entity's operation, with the op
 * plug-ins and validators registered for it, through the stand-in's operation pipeline.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run(operationKey, entityNumber, dataEntities, option);
    }
}
