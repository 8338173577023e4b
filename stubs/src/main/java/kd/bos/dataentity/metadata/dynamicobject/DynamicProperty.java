/*
 * Stand-in for the host platform's entity property: its name, and for a reference the entity it
 * refers to, for an entry the type of the entry's rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private String baseEntityId;

    private DynamicObjectType entryType;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The data file names no display names: a property shows as its name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The type whose objects carry the property. */
    private DynamicObjectType owner;

    void setOwner(DynamicObjectType owner) {
        if (this.owner == null) {
            this.owner = owner;
        }
    }

    /** The entity or entry holding the property, typed as the entity, an entry, a link entry or a sub-entry. */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return owner == null ? null : owner.asEntity();
    }

    /** Whether the field must be filled: its "mustinput" mark on the entity's bos_entityobject row. */
    boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    /** Writes the property's value on the object without any change handling. */
    public void setValueFast(kd.bos.dataentity.entity.DynamicObject object, Object value) {
        object.set(getName(), value);
    }
}
