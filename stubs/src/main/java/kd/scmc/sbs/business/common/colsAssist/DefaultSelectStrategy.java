/*
 * Stand-in for the supply-chain base application's default field-tree strategy: every entry and
 * every field.
 */
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DefaultSelectStrategy implements IColsSelectStrategy {

    @Override
    public boolean acceptEntry(String entryKey) {
        return true;
    }

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        return true;
    }
}
