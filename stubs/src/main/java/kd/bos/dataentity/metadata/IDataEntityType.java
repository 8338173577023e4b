/*
 * Stand-in for the host platform's entity type interface: what code asks of a data entity's type
 * (its entity number). The stand-in's DynamicObjectType implements it.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** The key of the database route of the entity's tables; the stand-in's one database takes every key, so it is the name. */
    default String getDBRouteKey() {
        return getName();
    }

    /** The type holding this one as an entry (an entry's entity, a sub-entry's entry); null for an entity. */
    default IDataEntityType getParent() {
        return null;
    }
}
