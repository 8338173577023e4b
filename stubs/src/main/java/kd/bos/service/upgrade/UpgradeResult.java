/*
 * Stand-in for the host platform's upgrade result: whether the upgrade service succeeded, its log
 * and error text (printed by the launcher as the returned value).
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    private String log;

    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
