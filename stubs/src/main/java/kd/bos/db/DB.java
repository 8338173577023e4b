/*
 * Stand-in for the host platform's raw SQL access: the statements run as given on the stand-in's
 * in-memory database (kd.bos.standin.SqlStore), parameters bound in order.
 */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.SqlStore;

public class DB {

    /** Whether the stand-in's database has the table (its schema file names it). */
    public static boolean exitsTable(DBRoute route, String table) {
        return SqlStore.isTable(table);
    }

    /** A new id for a row of the table: the store's next id. */
    public static long genLongId(String table) {
        return kd.bos.standin.DataStore.newId();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return SqlStore.execute(sql, params) > 0;
    }

    /** Runs an update with parameters; the number of rows it changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return SqlStore.execute(sql, params);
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

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return SqlStore.execute(sql.getSQL(), sql.getParams()) > 0;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return SqlStore.query(sql.getSQL(), sql.getParams());
    }
}
