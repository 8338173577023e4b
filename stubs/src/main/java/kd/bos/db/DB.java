/*
 * Stand-in for the host platform's raw SQL access: the statements run as given on the stand-in's
 * in-memory database (kd.bos.standin.SqlStore), parameters bound in order.
 */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.SqlStore;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return SqlStore.execute(sql, params) > 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlStore.executeBatch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlStore.query(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlStore.query(sql, params);
    }
}
