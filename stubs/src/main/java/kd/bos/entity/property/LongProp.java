/*
 * Stand-in for the host platform's property of a whole-number field: the data file's values tell the kind.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name) {
        super(name);
    }
}
