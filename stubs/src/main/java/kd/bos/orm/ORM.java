/*
 * Stand-in for the host platform's object-relational mapper: new ids from the store's sequence,
 * empty objects of an entity carrying an id, and a data set's rows as plain objects.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.DataStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new id, unique in the store. */
    public long genLongId(String entity) {
        return DataStore.newId();
    }

    /** A new id for an object of the type, unique in the store. */
    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return DataStore.newId();
    }

    /** The entity's type, as the store knows it. */
    public kd.bos.entity.MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }

    /** A new, empty object of the entity, without an id (see SequenceReader). */
    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    /** An object of the entity with that id: the stored one when there is one, else one with the id alone. */
    public DynamicObject newDynamicObject(String entity, Object id) {
        DynamicObject stored = DataStore.find(entity, id);
        if (stored != null) {
            return stored;
        }
        DynamicObject object = new DynamicObject(DataStore.type(entity));
        object.set("id", id);
        return object;
    }

    /** The rows of the entity's objects that meet the filters, with the fields selected (as QueryServiceHelper.query). */
    public DynamicObjectCollection query(String entity, String selectFields, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields, filters);
    }

    /** Whether a stored object of the entity meets every filter. */
    public boolean exists(String entity, kd.bos.orm.query.QFilter[] filters) {
        return !DataStore.select(entity, filters).isEmpty();
    }

    /** Each row of the data set as an object whose properties are the columns, named as the columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }
}
