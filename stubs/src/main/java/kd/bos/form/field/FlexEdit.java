/*
 * Stand-in for the host platform's flexible (auxiliary property) field control: its F7 listeners.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {

    public FlexEdit(String key, IFormView view) {
        super(key, view);
    }

    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }
}
