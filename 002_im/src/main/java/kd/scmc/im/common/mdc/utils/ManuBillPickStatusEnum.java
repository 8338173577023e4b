package kd.scmc.im.common.mdc.utils;

/**
 * 备料状态: the pick status of a production order entry, as its pickstatus value.
 */
public enum ManuBillPickStatusEnum {

    /** 未备料: nothing counted is issued */
    NOPICK("A"),
    /** 部分备料: part of the counted materials is issued */
    SOMEPICK("B"),
    /** 全部备料: the counted materials cover the order quantity */
    ALLPICK("C"),
    /** 超额备料: the counted materials cover more than the order quantity */
    MOREPICK("D");

    /**
     * The letter written to and read as pickstatus; keep each letter fixed even if a constant is
     * renamed or reordered.
     */
    private final String value;

    ManuBillPickStatusEnum(String value) {
        this.value = value;
    }

    /** The pickstatus value of the status. */
    public String getValue() {
        return value;
    }
}
