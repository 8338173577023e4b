/*
 * Field keys and entity numbers for inventory-level and dimension data. Entry paths are built by
 * concatenation: for example, ORG = ENTRY_ENTITY + ".bos_org" gives "entryentity.bos_org". Because
 * each part is a compile-time constant, the joined string is one too.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 库存层级纬度的字段常量，目前纬度都放在一个entry中
 *
 */
public class InvLevelDimensionConstants {
    /**
     * Changing ENTRY_ENTITY changes every path derived from it below, including PLAN_TYPE,
     * DATE_START and DATE_END.
     */
    public final static String ENTRY_ENTITY = "entryentity";

    public final static String ASSOCIATION_OBJECT = "associationobject";

    public final static String DIMENSION = "dimension";

    public final static String ORG = ENTRY_ENTITY + ".bos_org";

    public final static String MATERIALGROUPSTANDARD = ENTRY_ENTITY + ".bd_materialgroupstandard";

    public final static String MATERIAL_GROUP = ENTRY_ENTITY + ".bd_materialgroup";

    public final static String MATERIAL = ENTRY_ENTITY + ".bd_material";

    public final static String WAREHOUSE = ENTRY_ENTITY + ".bd_warehouse";

    public final static String SAFE_INV = ENTRY_ENTITY + ".safeinv";

    public final static String LEAD_TIME = ENTRY_ENTITY + ".leadtime";

    public final static String INV_LEVEL_ENTITY = "msplan_invlevel";

    /**
     * 平衡建议的库存纬度实体
     */
    public static final String INV_DIMENSION_ENTITY = "msplan_plan_dimension";

    /**
     * 计划类型
     */
    public static final String PLAN_TYPE = ENTRY_ENTITY + ".plantype";

    /**
     * 库存纬度
     */
    public static final String PLAN_TYPE_C = "C";

    /**
     * These bare entity numbers repeat the suffixes of the entry paths above, so for example
     * MATERIAL equals ENTRY_ENTITY + "." + BD_MATERIAL.
     */
    public final static String BD_MATERIAL = "bd_material";

    public final static String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

    public final static String BD_MATERIALGROUP = "bd_materialgroup";

    public final static String BOS_ORG = "bos_org";

    public final static String BD_WAREHOUSE = "bd_warehouse";

    public static final String DATE_START = ENTRY_ENTITY + ".datestart";

    public static final String DATE_END = ENTRY_ENTITY + ".dateend";

    public final static String ENABLE = "enable";

    public final static String NUMBER = "number";

}
