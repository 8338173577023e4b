/*
 * Stand-in for the host platform's operation error: a message on one bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private final String billNo;

    private final String message;

    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String billNo, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.billNo = billNo;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return billNo;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }
}
