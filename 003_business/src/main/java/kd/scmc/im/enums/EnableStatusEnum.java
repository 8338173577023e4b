package kd.scmc.im.enums;

/**
 * 使用状态: the value stored in an enable field.
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Compare stored field values with this text, not the enum name.
     */
    public String getValue() {
        return value;
    }
}
