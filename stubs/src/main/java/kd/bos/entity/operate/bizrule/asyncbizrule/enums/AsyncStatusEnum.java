/*
 * Stand-in for the host platform's asynchronous-processing status of a bill (field asyncstatus):
 * here only the status of a bill whose processing has finished.
 */
package kd.bos.entity.operate.bizrule.asyncbizrule.enums;

public enum AsyncStatusEnum {

    /** 处理完成 */
    FINISHED("B");

    private final String value;

    AsyncStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
