/*
 * Stand-in for the host platform's delete service: removes the stored objects of an entity that
 * the filters select from the in-memory store (undone with the operation's transaction).
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class DeleteServiceHelper {

    /** Deletes the objects the filters select; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entity, filters);
        for (DynamicObject object : found) {
            DataStore.delete(entity, object.getPkValue());
        }
        return found.size();
    }

    /** Deletes the objects of the entity type with these primary keys; returns how many were deleted. */
    public static int delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.find(type.getName(), pk) != null) {
                DataStore.delete(type.getName(), pk);
                count++;
            }
        }
        return count;
    }
}
