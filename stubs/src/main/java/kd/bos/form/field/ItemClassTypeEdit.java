/*
 * Stand-in for the host platform's item-class type field control: the field that picks the base
 * entity of an item-class field (an owner or keeper type); must-input is kept on FieldEdit.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class ItemClassTypeEdit extends FieldEdit {

    public ItemClassTypeEdit(String key, IFormView view) {
        super(key, view);
    }
}
