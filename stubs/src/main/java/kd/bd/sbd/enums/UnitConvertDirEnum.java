/*
 * Stand-in for the base-data application's conversion directions between a material's inventory
 * unit and its second unit (the material's "unitconvertdir"): none "0", inventory unit to second
 * unit "1", second unit to inventory unit "2", both ways "3".
 */
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {

    NONE("0"),

    UINV_U2ND("1"),

    U2ND_UINV("2"),

    UINVANDU2ND("3");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
