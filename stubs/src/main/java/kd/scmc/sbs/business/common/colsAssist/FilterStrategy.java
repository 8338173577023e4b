/*
 * Stand-in for the supply-chain base application's strategy that leaves out fields already used
 * (by name, or entry.name for an entry's field).
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterStrategy extends DefaultSelectStrategy {

    private final List<String> excluded;

    public FilterStrategy(List<String> excluded) {
        this.excluded = excluded;
    }

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        String id = entryKey == null ? field.getName() : entryKey + "." + field.getName();
        return !excluded.contains(field.getName()) && !excluded.contains(id);
    }
}
