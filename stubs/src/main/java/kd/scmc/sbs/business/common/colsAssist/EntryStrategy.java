/*
 * Stand-in for the supply-chain base application's entry-picking strategy: the entries only, no
 * fields.
 */
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryStrategy extends DefaultSelectStrategy {

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        return false;
    }
}
