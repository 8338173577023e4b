/*
 * Stand-in for the supply-chain base application's field-tree strategy: which entries and fields
 * of an entity its field-picking tree offers.
 */
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IColsSelectStrategy {

    /** Whether the entry (its node) is offered. */
    boolean acceptEntry(String entryKey);

    /** Whether the field of the entry (null: of the header) is offered. */
    boolean acceptField(String entryKey, DynamicProperty field);
}
