/*
 * Stand-in for the supply-chain extension's entry-row operation plug-in: after a row is split into
 * new rows, the plug-in shares the row's quantity fields out among them. By default nothing is shared.
 */
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {

    default void calQtyTypeFields(EntryRowOpArgs args) {
    }
}
