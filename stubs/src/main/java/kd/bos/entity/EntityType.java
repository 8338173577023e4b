/*
 * Stand-in for the host platform's entity type of an entry (or a bill): its fields by name, those
 * that the data file's objects carry.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final DynamicObjectType type;

    public EntityType(DynamicObjectType type) {
        this.type = type;
    }

    public String getName() {
        return type.getName();
    }

    /** The entity or entry holding this entry; null for an entity. */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return type.getParent();
    }

    /** The data file names no display names: an entity or entry shows as its key. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return type.getDisplayName();
    }

    /** The fields of the entity: its properties that are not entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        type.getProperties().forEach(p -> {
            if (p.getEntryType() == null) {
                fields.put(p.getName(), p);
            }
        });
        return fields;
    }
}
