/*
 * Stand-in for the host platform's after-import-data event of a screen: the imported values.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
