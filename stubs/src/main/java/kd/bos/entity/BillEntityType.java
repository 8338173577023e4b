/*
 * Stand-in for the host platform's bill entity type: a main entity type that also knows the
 * templates it inherits from. The inheritance is data: the inheritpath text (template entity
 * ids, comma-separated) of the entity's row in bos_entityobject (by number); "" when it has none.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getInheritPath() {
        for (DynamicObject entity : DataStore.all("bos_entityobject")) {
            if (getName().equals(entity.getString("number"))) {
                String path = entity.getString("inheritpath");
                return path == null ? "" : path;
            }
        }
        return "";
    }
}
