package kd.scmc.im.enums;

/**
 * 是否失效: the value of a base-data row's invalid flag.
 */
public enum InvalidEnum {

    /** 有效 */
    NO("0");

    private final String value;

    InvalidEnum(String value) {
        this.value = value;
    }

    /**
     * Compare stored flags with this text, not the name NO.
     */
    public String getValue() {
        return value;
    }
}
