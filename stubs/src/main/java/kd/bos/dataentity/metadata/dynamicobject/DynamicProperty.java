/*
 * Stand-in for the host platform's entity property: its name, and for a reference the entity it
 * refers to, for an entry the type of the entry's rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;

    private String baseEntityId;

    private DynamicObjectType entryType;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
}
