package kd.scmc.im.enums;

/**
 * 数据状态: the status of a bill or base-data row.
 */
public enum StatusEnum {

    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    /**
     * Compare stored statuses with this text, not the constant names.
     */
    public String getValue() {
        return value;
    }
}
