/*
 * Stand-in for the host platform's property of an auxiliary-property (flex) field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    public FlexProp(String name) {
        super(name);
    }
}
