/*
 * Stand-in for the host platform's property of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The type that holds the property (the entity, or the entry whose rows carry it). */
    default IDataEntityType getParent() {
        return null;
    }
}
