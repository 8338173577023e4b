/*
 * Stand-in for the host platform's object helpers: a copy of a data entity.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class OrmUtils {

    /**
     * A copy of the object with its entry rows copied; the objects it refers to are shared. With
     * clearPrimaryKey the copy and its rows get new ids, as a new row would.
     */
    public static Object clone(DynamicObject object, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = DataStore.copy(object);
        if (clearPrimaryKey) {
            copy.set("id", 0L);
            DataStore.giveIds(copy);
            copy.getValues().values().stream().filter(v -> v instanceof java.util.List).forEach(rows -> {
                for (Object row : (java.util.List<?>) rows) {
                    ((DynamicObject) row).set("id", DataStore.newId());
                }
            });
        }
        return copy;
    }

    /** As clone(object, onlyDbProperty, clearPrimaryKey): the object's own type is its type here. */
    public static Object clone(Object object, kd.bos.dataentity.metadata.IDataEntityType type, boolean onlyDbProperty,
            boolean clearPrimaryKey) {
        return clone((DynamicObject) object, onlyDbProperty, clearPrimaryKey);
    }
}
