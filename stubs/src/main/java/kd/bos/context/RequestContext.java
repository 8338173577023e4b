/*
 * Stand-in for the host platform's request context: the user, org and tenant that the data
 * file's "context" sets.
 */
package kd.bos.context;

import java.util.Map;

import kd.bos.standin.Values;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private Map<String, Object> values = Map.of();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The current context (the stand-in always has one). */
    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** Makes the context current in this thread; the stand-in has one context for every thread, which takes its values. */
    public static RequestContext copyAndSet(RequestContext context) {
        if (context != CURRENT) {
            CURRENT.values = context.values;
        }
        return CURRENT;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    /** A value of the data file's context, by key. */
    public Object getValue(String key) {
        return values.get(key);
    }

    private long number(String key) {
        Object value = values.get(key);
        return value == null ? 0L : Values.toDecimal(value).longValue();
    }

    public String getUserId() {
        return String.valueOf(number("userId"));
    }

    public long getCurrUserId() {
        return number("userId");
    }

    public long getOrgId() {
        return number("orgId");
    }

    public String getAccountId() {
        return (String) values.get("accountId");
    }

    /** The trace id of the request: the context's "traceId", else one made for this context. */
    public String getTraceId() {
        Object traceId = values.get("traceId");
        return traceId != null ? traceId.toString() : Integer.toHexString(System.identityHashCode(values));
    }

    /** The id of the request: the context's "requestId", else the trace id. */
    public String getRequestId() {
        Object requestId = values.get("requestId");
        return requestId != null ? requestId.toString() : getTraceId();
    }

    /** The login IP of the request: the data file's context "loginIP", if any. */
    public String getLoginIP() {
        Object ip = getValue("loginIP");
        return ip == null ? null : ip.toString();
    }
}
