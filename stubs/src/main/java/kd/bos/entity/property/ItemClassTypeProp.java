/*
 * Stand-in for the host platform's property of the type field of a multi-type base-data field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {

    public ItemClassTypeProp(String name) {
        super(name);
    }
}
