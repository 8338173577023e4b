/*
 * Stand-in for the host platform's property of a big whole-number field (ids and links): the data file's values tell the kind.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

    public BigIntProp(String name) {
        super(name);
    }
}
