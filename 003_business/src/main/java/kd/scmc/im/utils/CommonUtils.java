package kd.scmc.im.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;

/**
 * 库存公共工具
 */
public class CommonUtils {

    /**
     * Whether a value is empty: null, a blank text, or an empty array, collection or map.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * The error code's message with its %n$s placeholders filled from the arguments.
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object[] args) {
        return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }

    /**
     * The error code's message.
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        return getCodeErrorMessage(errorCode, null);
    }

    /**
     * The values joined by commas, as an SQL in-list: 1,2,3.
     */
    public static String collectionToStr(List<Object> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
