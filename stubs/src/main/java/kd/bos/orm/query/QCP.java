/*
 * Stand-in for the host platform's filter compare types: the operators QFilter takes, by name.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String in = "in";

    public static final String not_in = "not in";
}
