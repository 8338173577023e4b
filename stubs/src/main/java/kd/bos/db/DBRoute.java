/*
 * Stand-in for the host platform's database route: the name of the database a raw SQL statement
 * goes to. The stand-in has one database (kd.bos.standin.SqlStore), so every route reaches it.
 */
package kd.bos.db;

public class DBRoute {

    /** The metadata database's route. */
    public static final DBRoute meta = new DBRoute("meta");

    /** The base-data database's route. */
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
