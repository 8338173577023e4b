/*
 * Holds the unchangeable outcome of a step, such as deleting a direct-ship sales-out bill: whether
 * it succeeded, and its message.
 */
package kd.scmc.im.business.helper.directTran;

/**
 * 处理结果
 */
public class HandleResult {

    private final boolean success;

    private final String msg;

    public HandleResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
