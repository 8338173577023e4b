/*
 * Stand-in for the host platform's data provider of a list: reads a page of the list's rows.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {

    DynamicObjectCollection getData(int start, int limit);
}
