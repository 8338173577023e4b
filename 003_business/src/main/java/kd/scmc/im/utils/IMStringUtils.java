package kd.scmc.im.utils;

/**
 * 库存字符串工具
 */
public class IMStringUtils {

    /**
     * The text followed by each value's text, in order; an empty value adds nothing.
     */
    public static String append(String str, Object... values) {
        StringBuilder text = new StringBuilder(str == null ? "" : str);
        for (Object value : values == null ? new Object[0] : values) {
            if (value != null) {
                text.append(value);
            }
        }
        return text.toString();
    }
}
