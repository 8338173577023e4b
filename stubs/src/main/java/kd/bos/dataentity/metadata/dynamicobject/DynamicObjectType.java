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
        DynamicProperty property = properties.computeIfAbsent(name, DynamicProperty::new);
        if (value instanceof DynamicObject && property.getBaseEntityId() == null) {
            property.setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof DynamicObjectCollection && property.getEntryType() == null) {
            property.setEntryType(((DynamicObjectCollection) value).getDynamicObjectType());
        }
        return property;
    }

    /** The row type of an entry of this type, declared on first use. */
    public DynamicObjectType entryType(String entryName) {
        DynamicProperty property = properties.computeIfAbsent(entryName, DynamicProperty::new);
        if (property.getEntryType() == null) {
            property.setEntryType(new DynamicObjectType(entryName));
        }
        return property.getEntryType();
    }

    @Override
    public String toString() {
        return name;
    }
}
