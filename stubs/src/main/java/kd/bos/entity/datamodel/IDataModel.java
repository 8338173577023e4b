/*
 * Stand-in for the host platform's data model of a screen: the values of the bill a screen shows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObject getDataEntity(boolean includeEntries);

    void deleteEntryRows(String entryKey, int[] rowIndexs);
}
