/*
 * Stand-in for the host platform's sequence reader: gives objects whose primary key is empty a new
 * id from the store's sequence before they are saved (the stand-in has one sequence for every route).
 */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** Sets a new id on each object whose id is empty (null or 0); objects with an id keep it. */
    public void autoSetPrimaryKey(DynamicObject[] objects, IDataEntityType type) {
        for (DynamicObject object : objects) {
            Object pk = object.get("id");
            if (pk == null || "0".equals(String.valueOf(pk))) {
                object.set("id", DataStore.newId());
            }
        }
    }
}
