package kd.scmc.im.enums;

/**
 * 红蓝字: whether a bill is a normal (blue) or a return (red, negative) bill.
 */
public enum NegativeEnum {

    /** 蓝字 */
    BlueBill("0"),
    /** 红字 */
    RedBill("1");

    private final String value;

    NegativeEnum(String value) {
        this.value = value;
    }

    /**
     * Compare stored values with this text, not the constant names.
     */
    public String getValue() {
        return value;
    }
}
