package kd.scmc.im.enums;

/**
 * 物料类型: the value of a material's materialtype.
 */
public enum MaterialTypeEnum {

    /** 物资 */
    GOODS("1"),
    /** 费用 */
    FEE("2"),
    /** 资产 */
    ASSET("3"),
    /** 服务 */
    SERVICE("4");

    private final String value;

    MaterialTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
