/*
 * Stand-in for the host platform's form operation: an operation a screen's toolbar runs.
 */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String entityId) {
        super(operateKey, entityId);
    }

    /** The operation's type: its key here (save, submit, audit...). */
    public String getType() {
        return getOperateKey();
    }
}
