/*
 * Stand-in for the host platform's data entity: one object (bill, entry row, base data) whose
 * values are held by property name, typed by a DynamicObjectType that the data file defines.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** An object of the type carrying that primary key alone. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** The values by property name, as they are held; the stand-in's store and printer read them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        Object value = values.get(name);
        int dot = name.indexOf('.');
        if (value == null && dot > 0 && !values.containsKey(name)) {
            // A path through a reference (material.masterid.number); "id" is the primary key.
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            Object held = values.get(name.substring(0, dot));
            if (ref == null && "id".equals(rest) && held instanceof Long) {
                // a reference set by its id alone
                return held;
            }
            return ref == null ? null : "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
        }
        if (value == null) {
            DynamicProperty property = type.getProperty(name);
            if (property != null && property.getEntryType() != null) {
                return getDynamicObjectCollection(name);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            type.addProperty(name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : Values.toText(value);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public int getInt(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? 0 : value.intValue();
    }

    public long getLong(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    /** The object's state: whether the store holds it (it was saved before). */
    public DataEntityState getDataEntityState() {
        return new DataEntityState(DataStore.find(type.getName(), getPkValue()) != null);
    }

    /** A text value in the one language here (a multi-language name). */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(getString(name));
    }

    /** The object held by the property at that place of the type (a multi-select row's data is at 1). */
    public DynamicObject getDynamicObject(int index) {
        Object value = get(new java.util.ArrayList<>(getDynamicObjectType().getProperties()).get(index).getName());
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
