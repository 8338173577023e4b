/*
 * Stand-in for the host platform's save service: writes objects to the in-memory store, giving
 * new objects and entry rows their ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = DataStore.save(dataEntities[i]);
        }
        return pks;
    }

    /** Saves objects of the given type: each is written to the store by its own type. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return save(objects);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** Runs the save operation on the objects, as the host's pipeline does (op plug-ins, validators, store). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] dataEntities,
            kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, dataEntities, option);
    }
}
