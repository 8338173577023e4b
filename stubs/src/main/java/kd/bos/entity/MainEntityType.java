/*
 * Stand-in for the host platform's main entity type: the type of a bill or base data, read from
 * the data file.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The data file names no display names: an entity shows as its number. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
