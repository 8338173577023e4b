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

    /** The database route of the entity: its application (the stand-in's one database serves every route). */
    public String getDBRouteKey() {
        return getAppId();
    }

    /** The data file names no display names: an entity shows as its number. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The entity and its entries as entity types, by key (the entity itself under its number). */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> entities = new java.util.LinkedHashMap<>();
        entities.put(getName(), new EntityType(this));
        getProperties().forEach(p -> {
            if (p.getEntryType() != null) {
                kd.bos.dataentity.metadata.IDataEntityType entry = p.getEntryType().asEntity();
                entities.put(p.getName(), entry instanceof EntityType ? (EntityType) entry : new EntryType(p.getEntryType()));
            }
        });
        return entities;
    }

    /** Every field of the entity and of its entries, by name (entries themselves excluded). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getAllEntities().values().forEach(entity -> entity.getFields().forEach(fields::putIfAbsent));
        return fields;
    }
}
