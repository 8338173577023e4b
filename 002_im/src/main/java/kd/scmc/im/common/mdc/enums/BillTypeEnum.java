package kd.scmc.im.common.mdc.enums;

/**
 * 生产领料单据类型: the three kinds of production requisition bills, by entity number.
 */
public enum BillTypeEnum {

    /** 生产领料单 */
    PRO_ORDER("im_mdc_mftproorder", "生产领料单"),
    /** 生产补料单 */
    FEED_ORDER("im_mdc_mftfeedorder", "生产补料单"),
    /** 生产退料单 */
    RETURN_ORDER("im_mdc_mftreturnorder", "生产退料单");

    /**
     * Holds the entity number; value holds the display name.
     */
    private final String name;

    private final String value;

    BillTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The entity number of the bill type. */
    public String getName() {
        return name;
    }

    /** The display name of the bill type whose entity number this is; the number itself when it is none of them. */
    public static String getValue(String entityKey) {
        for (BillTypeEnum type : values()) {
            // A null key matches no type and is returned as null.
            if (type.name.equals(entityKey)) {
                return type.value;
            }
        }
        return entityKey;
    }
}
