/*
 * Stand-in for the base-data application's business categories of business types
 * (bd_biztype's bizcategory); the bill screens only ask for the standard one, "BZ".
 */
package kd.bd.sbd.enums;

public enum BizCategoryEnum {

    BZ("BZ");

    private final String value;

    BizCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
