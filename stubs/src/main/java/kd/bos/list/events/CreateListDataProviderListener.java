/*
 * Stand-in for the host platform's listener that may hand a list control its own data provider
 * (BillList.refresh asks it before reading the rows).
 */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
