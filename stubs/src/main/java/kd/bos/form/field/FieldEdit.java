/*
 * Stand-in for the host platform's field control: the field it edits and whether input is required.
 */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getFieldKey() {
        return getKey();
    }

    /** The property the field edits, from the bill's type (null when the type has none of that name). */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
