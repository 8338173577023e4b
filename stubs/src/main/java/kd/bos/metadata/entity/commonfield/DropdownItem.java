/*
 * Stand-in for the host platform's drop-down item of a toolbar button: its key and the operation
 * it runs (a "dropdownitems" row of the bos_formmeta item, see MetadataDao).
 */
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {

    private final String key;

    private final String operationKey;

    public DropdownItem(String key, String operationKey) {
        this.key = key;
        this.operationKey = operationKey;
    }

    public String getKey() {
        return key;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
