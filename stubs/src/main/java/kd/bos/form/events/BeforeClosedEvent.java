/*
 * Stand-in for the host platform's before-closed event: a plug-in may cancel the close or turn off
 * the unsaved-changes check.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * The flag is kept, but nothing in this stub reads it, so turning it off changes nothing here,
     * unlike the platform, which then skips its unsaved-changes check.
     */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
