package kd.scmc.im.common.mdc.enums;

/**
 * 单据操作: the operations of the requisition bills, by operation key.
 */
public enum OperateEnum {

    /** 保存 */
    SAVE("save", "保存"),
    /** 提交 */
    SUBMIT("submit", "提交"),
    /** 撤销 */
    UN_SUBMIT("unsubmit", "撤销"),
    /** 审核 */
    AUDIT("audit", "审核"),
    /** 反审核 */
    UN_AUDIT("unaudit", "反审核");

    /**
     * Holds the operation key; value holds the display name.
     */
    private final String name;

    private final String value;

    OperateEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The operation key. */
    public String getName() {
        return name;
    }

    /** The display name of the operation with this key; the key itself when it is none of them. */
    public static String getValue(String opKey) {
        for (OperateEnum operate : values()) {
            if (operate.name.equals(opKey)) {
                return operate.value;
            }
        }
        // An unknown key is shown as the key itself.
        return opKey;
    }
}
