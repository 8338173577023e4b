package kd.scmc.im.enums;

/**
 * 物料类型: the value of a material's materialtype.
 */
public enum MaterialTypeEnum {

    /** 资产 */
    ASSET("3");

    private final String value;

    MaterialTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Compare stored values with this text, not the name ASSET.
     */
    public String getValue() {
        return value;
    }
}
