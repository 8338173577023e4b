/*
 * Stand-in for the host platform's log factory: logs go to the JDK logger of the class, which
 * prints warnings and errors on standard error.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getLevel() == null) {
            logger.setLevel(Level.WARNING);
        }
        return new Log() {
            private void log(Level level, String format, Object[] args, Throwable error) {
                if (logger.isLoggable(level)) {
                    String text = args == null || args.length == 0 ? format : format.replace("{}", "%s").formatted(args);
                    logger.log(level, text, error);
                }
            }

            public void info(String message) {
                log(Level.INFO, message, null, null);
            }

            public void info(String format, Object... args) {
                log(Level.INFO, format, args, null);
            }

            public void debug(String message) {
                log(Level.FINE, message, null, null);
            }

            public void warn(String message) {
                log(Level.WARNING, message, null, null);
            }

            public void warn(String format, Object... args) {
                log(Level.WARNING, format, args, null);
            }

            public void error(String message) {
                log(Level.SEVERE, message, null, null);
            }

            public void error(String message, Throwable error) {
                log(Level.SEVERE, message, null, error);
            }

            public void error(Throwable error) {
                log(Level.SEVERE, String.valueOf(error), null, error);
            }

            public void error(String format, Object... args) {
                log(Level.SEVERE, format, args, null);
            }
        };
    }
}
