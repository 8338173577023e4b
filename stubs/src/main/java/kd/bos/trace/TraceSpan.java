/*
 * Stand-in for the host platform's trace span: it marks a stretch of work; here nothing collects it.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
