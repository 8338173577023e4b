/*
 * Stand-in for the host platform's log.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void debug(String message);

    /** Whether debug messages are written: the stand-in writes warnings and errors only. */
    default boolean isDebugEnabled() {
        return false;
    }

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);

    void error(String format, Object... args);
}
