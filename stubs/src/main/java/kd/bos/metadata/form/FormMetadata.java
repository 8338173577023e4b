/*
 * Stand-in for the host platform's form design metadata, read from the data file's bos_formmeta
 * row of the form (see MetadataDao): its entity's id (the form's number) and its toolbar items.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;

public class FormMetadata {

    private final String id;

    private final DynamicObject row;

    private EntityMetadata entityMetadata;

    public FormMetadata(String id, DynamicObject row) {
        this.id = id;
        this.row = row;
    }

    public String getEntityId() {
        return id;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The toolbar buttons with their drop-down items; none without a bos_formmeta row. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        for (DynamicObject item : row == null ? List.<DynamicObject>of() : row.getDynamicObjectCollection("items")) {
            List<DropdownItem> dropdown = new ArrayList<>();
            for (DynamicObject sub : item.getDynamicObjectCollection("dropdownitems")) {
                dropdown.add(new DropdownItem(sub.getString("key"), sub.getString("operationkey")));
            }
            items.add(new BarItemAp(item.getString("key"), item.getString("operationkey"), item.getBoolean("hidden"), dropdown));
        }
        return items;
    }
}
