/*
 * Stand-in for the base-data application's enable states of base data (the "enable" field):
 * disabled "0", enabled "1".
 */
package kd.bd.sbd.enums;

public enum EnableStatusEnum {

    DISABLE("0"),

    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
