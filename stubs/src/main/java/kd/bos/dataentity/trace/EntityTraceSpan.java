/*
 * Stand-in for the host platform's timed trace span: closing it ends the stretch; nothing is recorded.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
