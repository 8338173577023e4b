package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

/**
 * 异常码工具
 */
public class ErrorCodeUtils {

    /**
     * Builds an error code of the inventory application.
     *
     * @param code the code that callers match on
     * @param message the text shown to the user
     */
    public static ErrorCode create(String code, String message) {
        // A new code each call; nothing is cached or registered.
        return new ErrorCode(code, message);
    }
}
