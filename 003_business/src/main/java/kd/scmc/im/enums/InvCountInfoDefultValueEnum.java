package kd.scmc.im.enums;

/**
 * 盘点表默认值: what a count bill's counted quantity starts from (the scheme's "defaultvalue").
 */
public enum InvCountInfoDefultValueEnum {

    /** The counted quantity starts at zero, so the whole book quantity reads as a loss until counted. */
    ZERO("0");

    /**
     * The scheme stores the text "0"; compare with getValue(), not the enum name.
     */
    private final String value;

    InvCountInfoDefultValueEnum(String value) {
        this.value = value;
    }

    /** The value the scheme stores. */
    public String getValue() {
        return value;
    }
}
