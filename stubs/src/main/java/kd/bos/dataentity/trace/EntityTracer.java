/*
 * Stand-in for the host platform's tracer of timed spans: a span only marks a stretch of work here.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
