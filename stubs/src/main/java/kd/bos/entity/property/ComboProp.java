/*
 * Stand-in for the host platform's combo field property: a text field with its combo items.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    /** The combo items of the field's metadata (the live list). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
