/*
 * Stand-in for the host platform's multi-select base-data field control: an F7 field holding
 * several references (rows of fbasedataid); must-input is kept on FieldEdit.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
