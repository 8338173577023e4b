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

    /** Runs the operation on the stored bills of these ids (a data entity given stands for its own id). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        java.util.List<DynamicObject> bills = new java.util.ArrayList<>();
        for (Object pk : pkIds) {
            Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
            DynamicObject bill = kd.bos.standin.DataStore.find(entityNumber, id);
            if (bill != null) {
                bills.add(kd.bos.standin.DataStore.copy(bill));
            }
        }
        return Operations.run(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }
}
