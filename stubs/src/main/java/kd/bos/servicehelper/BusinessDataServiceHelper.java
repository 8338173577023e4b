/*
 * Stand-in for the host platform's business-data service: loads copies of stored objects (bills
 * and their entry rows are copied, the objects they refer to are shared) from the in-memory store.
 * The stand-in loads whole objects, so the field lists are not needed.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return DataStore.select(entity, filters).stream().map(DataStore::copy).toArray(DynamicObject[]::new);
    }

    /**
     * This stub ignores orderBy and returns the rows in the store's order, unlike the host
     * platform, which sorts the loaded objects by it.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject stored = DataStore.find(entity, pk);
        return stored == null ? null : DataStore.copy(stored);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entity, filters);
        return found.isEmpty() ? null : DataStore.copy(found.get(0));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, entity);
            if (object != null) {
                found.put(object.getPkValue(), object);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject object : load(entity, selectProperties, filters)) {
            found.put(object.getPkValue(), object);
        }
        return found;
    }

    /** Fills the objects' references (and their entry rows') with the stored objects they name. */
    public static void loadRefence(Object[] objects, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object object : objects) {
            fillReferences((DynamicObject) object);
        }
    }

    private static void fillReferences(DynamicObject object) {
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof java.util.List) {
                for (Object row : (java.util.List<?>) value) {
                    fillReferences((DynamicObject) row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = DataStore.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (stored != null && stored != ref) {
                    field.setValue(stored);
                }
            }
        }
    }

    /** Saves the objects of the type (see SaveServiceHelper.save). */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] dataEntities) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(type, dataEntities);
    }
}
