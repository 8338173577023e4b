/*
 * Stand-in for the host platform's tracer: spans are opened and closed, and nothing collects them.
 */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
