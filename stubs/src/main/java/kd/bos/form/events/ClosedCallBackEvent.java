/*
 * Stand-in for the host platform's closed-callback event: the action id of the form that closed
 * and the data it returned; the source is the view of the form that opened it.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The view of the form that opened the closed one. */
    public IFormView getView() {
        return getSource() instanceof IFormView ? (IFormView) getSource() : null;
    }
}
