/*
 * Stand-in for the host platform's property of a text field: the data file's values tell the kind.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name);
    }
}
