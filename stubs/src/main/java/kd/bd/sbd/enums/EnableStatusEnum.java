/*
 * Stand-in for the base-data application's enable states of base data (the "enable" field):
 * enabled "1".
 */
package kd.bd.sbd.enums;

public enum EnableStatusEnum {

    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
