package kd.scmc.im.business.pojo;

/**
 * 导入校验结果: valid until an error text is set.
 */
public class ValidateResult {

    private String valResult;

    /**
     * Whether the check passed, that is no error text was set.
     */
    public boolean isValid() {
        // Setting null through setErrValResult makes the result valid again.
        return valResult == null;
    }

    /**
     * The error text, or null when the check passed.
     */
    public String getValResult() {
        return valResult;
    }

    /**
     * Marks the check failed with this error text.
     */
    public void setErrValResult(String errMsg) {
        this.valResult = errMsg;
    }
}
