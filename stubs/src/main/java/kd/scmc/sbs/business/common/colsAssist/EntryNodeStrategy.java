/*
 * Stand-in for the supply-chain base application's strategy that offers the fields of chosen
 * entries (and, with withHeader, the header's fields).
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryNodeStrategy extends DefaultSelectStrategy {

    private final List<String> entries;

    private final boolean withHeader;

    public EntryNodeStrategy(List<String> entries, boolean withHeader) {
        this.entries = entries;
        this.withHeader = withHeader;
    }

    @Override
    public boolean acceptEntry(String entryKey) {
        return entries.contains(entryKey);
    }

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        return entryKey == null ? withHeader : entries.contains(entryKey);
    }
}
