/*
 * Stand-in for the host platform's entity type of a link entry (the rows that record where a bill's rows came from; the data file names it ENTRY_lk).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryType extends EntryType {

    public LinkEntryType(DynamicObjectType type) {
        super(type);
    }
}
