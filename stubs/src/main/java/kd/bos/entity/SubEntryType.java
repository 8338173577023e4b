/*
 * Stand-in for the host platform's entity type of a sub-entry (an entry of an entry's rows).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryType extends EntryType {

    public SubEntryType(DynamicObjectType type) {
        super(type);
    }
}
