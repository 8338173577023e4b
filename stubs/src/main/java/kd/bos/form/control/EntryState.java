/*
 * Stand-in for the host platform's state of an entry grid on the client: the field the user
 * stands on, which the stand-in keeps in the view's page cache under "fillbatch.field" (the
 * launcher's --cache fillbatch.field=KEY).
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryState {

    private final IFormView view;

    public EntryState(IFormView view) {
        this.view = view;
    }

    /** The key of the field the user stands on, or null. */
    public String getFocusField() {
        return view.getPageCache().get("fillbatch.field");
    }
}
