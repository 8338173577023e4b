/*
 * Stand-in for the host platform's form operation: an operation a screen's toolbar runs.
 */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String entityId) {
        super(operateKey, entityId);
    }
}
