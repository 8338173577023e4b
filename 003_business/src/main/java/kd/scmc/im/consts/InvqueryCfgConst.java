package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 库存查询配置常量 (im_invqueryconf): the inventory balance's quantity fields, which a query never
 * filters on.
 */
public class InvqueryCfgConst {

    /** 即时库存的数量字段: on hand, available and locked, in the unit, base unit, second and third unit. */
    public static final List<String> ALLQTYFIELDS = Collections.unmodifiableList(Arrays.asList(
            "qty", "baseqty", "qty2nd", "qty3rd",
            "avbqty", "avbbaseqty", "avbqty2nd", "avbqty3rd",
            "lockqty", "lockbaseqty", "lockqty2nd", "lockqty3rd"));

    /**
     * Private so that the class only holds its constant.
     */
    private InvqueryCfgConst() {
    }
}
