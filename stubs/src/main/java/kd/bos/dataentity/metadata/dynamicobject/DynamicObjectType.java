/*
 * Stand-in for the host platform's entity type: the entity number and the properties that its
 * objects carry, read from the data file; an entry's rows have a type of their own.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The application the entity belongs to: its number's prefix before the first "_" (im_purinbill: im). */
    public String getAppId() {
        return name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }

    /** The data file names no display names: a type (an entry's rows too) shows as its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of this type or of one of its entries' rows, by name. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = properties.get(name);
        for (Iterator<DynamicProperty> it = properties.values().iterator(); property == null && it.hasNext();) {
            DynamicObjectType entryType = it.next().getEntryType();
            property = entryType == null ? null : entryType.findProperty(name);
        }
        return property;
    }

    /** Declares a property, its kind read off a value it holds: a reference, an entry or a plain value. */
    public DynamicProperty addProperty(String name, Object value) {
        DynamicProperty property = properties.computeIfAbsent(name, n -> propertyOf(n, value));
        if (value instanceof DynamicObject && property.getClass() == DynamicProperty.class && property.getBaseEntityId() == null) {
            // first declared empty (the store sets a reference after reading its object): a reference makes it base data
            property = propertyOf(name, value);
            properties.put(name, property);
        }
        property.setOwner(this);
        if (value instanceof DynamicObject && property.getBaseEntityId() == null) {
            property.setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof DynamicObjectCollection && property.getEntryType() == null) {
            property.setEntryType(((DynamicObjectCollection) value).getDynamicObjectType());
        }
        if (property.getEntryType() != null && property.getEntryType() != this) {
            property.getEntryType().holder = this;
        }
        return property;
    }

    /** The row type of an entry of this type, declared on first use. */
    public DynamicObjectType entryType(String entryName) {
        DynamicProperty property = properties.computeIfAbsent(entryName, DynamicProperty::new);
        property.setOwner(this);
        if (property.getEntryType() == null) {
            property.setEntryType(new DynamicObjectType(entryName));
        }
        property.getEntryType().holder = this;
        return property.getEntryType();
    }

    /**
     * Declares a field that the entity's bos_entityobject row describes ("entry.field" for an
     * entry's): a combo field with its items ("A:caption,B:caption"), or a field that must be filled.
     */
    public void declareField(String path, String items, boolean mustInput) {
        int dot = path.indexOf('.');
        DynamicObjectType owner = dot < 0 ? this : entryType(path.substring(0, dot));
        String name = path.substring(dot + 1);
        DynamicProperty property = owner.properties.computeIfAbsent(name, DynamicProperty::new);
        if (items != null) {
            kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(name);
            for (String item : items.split(",")) {
                String[] valueCaption = item.split(":", 2);
                combo.getComboItems().add(new kd.bos.entity.ValueMapItem(valueCaption[0], new LocaleString(valueCaption[valueCaption.length - 1])));
            }
            property = combo;
            owner.properties.put(name, combo);
        }
        property.setOwner(owner);
        property.mustInput = mustInput;
    }

    /** The type holding this one as an entry; null for an entity. */
    private DynamicObjectType holder;

    @Override
    public IDataEntityType getParent() {
        return holder == null ? null : holder.asEntity();
    }

    /**
     * A property's kind from a value it holds: a reference is base data, a text a text field, a date a date field, a
     * whole number a long field (beyond the int range a big-int field, as ids are).
     */
    private static DynamicProperty propertyOf(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new kd.bos.entity.property.BasedataProp(name);
        }
        if (value instanceof String) {
            return new kd.bos.entity.property.TextProp(name);
        }
        if (value instanceof java.util.Date) {
            return new kd.bos.entity.property.DateTimeProp(name);
        }
        if (value instanceof Long || value instanceof Integer) {
            long number = ((Number) value).longValue();
            return number == (int) number ? new kd.bos.entity.property.LongProp(name) : new kd.bos.entity.property.BigIntProp(name);
        }
        return new DynamicProperty(name);
    }

    /**
     * This type as the entity metadata sees it: an entity; an entry of the entity (a link entry
     * when its name ends in "_lk"); an entry of an entry, a sub-entry.
     */
    public IDataEntityType asEntity() {
        if (holder == null) {
            return this;
        }
        if (holder.holder != null) {
            return new kd.bos.entity.SubEntryType(this);
        }
        return name.endsWith("_lk") ? new kd.bos.entity.LinkEntryType(this) : new kd.bos.entity.EntryType(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
