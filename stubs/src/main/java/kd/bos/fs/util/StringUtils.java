/*
 * Stand-in for the host platform's file-service text helpers: whether a text is empty.
 */
package kd.bos.fs.util;

public class StringUtils {

    /** Whether the text is null or has no characters. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Whether the text has characters. */
    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
