/*
 * Stand-in for the base-data application's shelf-life calculation directions of a material's
 * inventory info (caldirection): none, from the produce date to the expiry date, back from the
 * expiry date to the produce date, or both ways.
 */
package kd.bd.sbd.enums;

public enum CalDirectionEnum {

    CALNONE("0"),

    CALENDDATE("1"),

    CALSTARTDATE("2"),

    CALBOTH("3");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
