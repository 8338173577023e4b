package kd.scmc.im.enums;

/**
 * 折扣方式: the value stored in an entry's discounttype field.
 */
public enum DiscountTypeEnum {

    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 空: no discount */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    /**
     * NULL stores the text "NULL", not a Java null; compare with getValue().
     */
    public String getValue() {
        return value;
    }
}
