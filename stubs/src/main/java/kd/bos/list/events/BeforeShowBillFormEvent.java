/*
 * Stand-in for the host platform's event before a list opens a bill's form: the parameter the
 * form opens with (a BaseShowParameter for base data); a plug-in may cancel it.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object parameter;

    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, Object parameter) {
        super(source);
        this.parameter = parameter;
    }

    public Object getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
