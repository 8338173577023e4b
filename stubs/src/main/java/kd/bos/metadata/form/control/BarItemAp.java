/*
 * Stand-in for the host platform's toolbar button design: its key, the operation it runs, whether
 * it is hidden and its drop-down items (an "items" row of bos_formmeta, see MetadataDao).
 */
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {

    private final String operationKey;

    private final boolean hidden;

    private final List<DropdownItem> dropdownItems;

    public BarItemAp(String key, String operationKey, boolean hidden, List<DropdownItem> dropdownItems) {
        super(key);
        this.operationKey = operationKey;
        this.hidden = hidden;
        this.dropdownItems = dropdownItems;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
