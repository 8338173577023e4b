/*
 * Stand-in for the host platform's entity type of an entry of an entity: the type of its rows.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {

    public EntryType(DynamicObjectType type) {
        super(type);
    }
}
