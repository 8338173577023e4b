/*
 * Mutable result of one balancing step, carrying a success flag, the amount of data affected, a
 * result code and a detail message.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * 平衡库存运行过程的结果，用于控制流程
 *
 */
public class StepResult {

    /**
     * A new instance means success, zero data and result code STEP_RESULT_A until a setter changes
     * it; detailMsg starts null.
     */
    private Boolean success = true;
    /** 影响到的数据量 */
    private Integer processData = 0;
    /**
     * @see kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants#STEP_RESULT_A
     */
    private String stepResult = BalanceInvLogConstants.STEP_RESULT_A;
    private String detailMsg;

    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Integer getProcessData() {
        return processData;
    }

    public void setProcessData(Integer processData) {
        this.processData = processData;
    }

    public String getStepResult() {
        return stepResult;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public void setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
    }

    @Override
    public String toString() {
        // processData is printed inside quotes like the string fields, and a null detailMsg prints
        // as null.
        return "StepResult{" +
            "success=" + success +
            ", processData='" + processData + '\'' +
            ", stepResult='" + stepResult + '\'' +
            ", detailMsg='" + detailMsg + '\'' +
            '}';
    }
}
