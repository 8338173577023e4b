/*
 * Stand-in for the host platform's transaction scopes. The stand-in has one store (and one SQL
 * database) with one transaction at a time: a scope opened here joins the open transaction, or
 * opens it, through kd.bos.standin.DataStore. "requiresNew" joins it too, since the stand-in
 * cannot hold two transactions side by side; its writes are kept or undone with the outer one.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String key) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String key) {
        return new TXHandle();
    }
}
