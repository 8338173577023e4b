/*
 * Stand-in for the host platform's property of a multi-type base-data field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    public ItemClassProp(String name) {
        super(name);
    }
}
