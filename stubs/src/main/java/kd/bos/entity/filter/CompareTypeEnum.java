/*
 * Stand-in for the host platform's compare types of a filter row. Here each id is the QFilter
 * operator that the stand-in's FilterCondition rows carry ("=", "is null").
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    EQUAL("="), ISNULL("is null"), ITEMCLASSEQUALS("="), ITEMCLASSISNULL("is null"), CHECKBOXEQUAL("="), COMBOBOXISNULL("is null");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    /** The operator a filter row stores as its compareType. */
    public String getId() {
        return id;
    }
}
