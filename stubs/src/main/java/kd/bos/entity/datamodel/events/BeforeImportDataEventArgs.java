/*
 * Stand-in for the host platform's before-import event of a bill screen: the source data of one
 * imported bill (field to value; a base-data field as {"number": ...}); a plug-in may stop it by
 * throwing.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
