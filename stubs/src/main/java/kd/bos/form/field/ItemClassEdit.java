/*
 * Stand-in for the host platform's item-class field control: a reference whose base entity is
 * chosen by another field (an owner or keeper of a type), with F7 listeners like a base-data field.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class ItemClassEdit extends BasedataEdit {

    public ItemClassEdit(String key, IFormView view) {
        super(key, view);
    }
}
