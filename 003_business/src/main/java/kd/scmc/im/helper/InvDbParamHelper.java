package kd.scmc.im.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 库存数据库参数: switches kept as key/value rows of t_im_invdbparam; a switch is on when a row of
 * its key has the value '1'.
 */
public class InvDbParamHelper {

    private static final String QUERY_SQL = "select fvalue from t_im_invdbparam where fkey = ?";

    /**
     * Whether the inventory parameter with this key is on.
     *
     * @param key the parameter key, such as issaveaudittime
     */
    public static boolean getInvDbParam(String key) {
        // try-with-resources closes the data set even on the early return.
        try (DataSet rows = DB.queryDataSet(InvDbParamHelper.class.getName(), new DBRoute("scm"), QUERY_SQL,
                new Object[] {key})) {
            // Any row of the key holding '1' turns the switch on. No rows, or only other values,
            // give false.
            for (Row row : rows) {
                if ("1".equals(row.getString("fvalue"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
