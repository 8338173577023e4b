package kd.scmc.im.enums;

/**
 * 库存计划初始化项: the kinds of init row (im_invplaninit) that an org gets, by name, with the text
 * the row shows.
 */
public enum InitContextEnum {

    /** 资源注册 */
    ResModule("资源注册初始化"),
    /** 计算方案与业务计划 */
    AlgoModule("计算方案初始化"),
    /** 异常分类与异常定义 */
    ExceptionMsg("异常信息初始化");

    /**
     * Display text only; fromName looks kinds up by constant name, never by this text.
     */
    private final String value;

    InitContextEnum(String value) {
        this.value = value;
    }

    /** The name an init row keeps as its inittype. */
    public String getName() {
        return name();
    }

    /** The text an init row shows (its inittext). */
    public String getValue() {
        return value;
    }

    /** The init kind of that name; null for a name that is none of them. */
    public static InitContextEnum fromName(String name) {
        for (InitContextEnum item : values()) {
            if (item.name().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
