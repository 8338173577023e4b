/*
 * Stand-in for the host platform's operation message: what was said of which bill, at which level.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();

    /** The title the message is shown under: the bill's id when it has no number. */
    default String getTitle() {
        return String.valueOf(getPkValue());
    }
}
