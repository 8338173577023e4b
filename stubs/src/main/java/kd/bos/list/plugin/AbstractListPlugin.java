/*
 * Stand-in for the host platform's base of list screen plug-ins: the list's events (its filter,
 * data provider, page data and filter container).
 */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    private List<Long> selectedMainOrgIds = new ArrayList<>();

    /** The main orgs chosen in the list's filter (the launcher sets them from the org drop-down or --org). */
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> selectedMainOrgIds) {
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The filter container's search clicked (the launcher's --search). */
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** Before a bill's form opens from the list (the launcher's --edit). */
    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    /** A linked cell of the list clicked (the launcher's --link). */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }
}
