/*
 * Stand-in for the host platform's parameter of a list to show (an F7 selection list too): the
 * base entity listed and its filter parameter.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    private List<Long> useOrgIds;

    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    /** The filters of the list's left tree (its groups). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    private String billFormId;

    private String parentFormId;

    private Long useOrgId;

    private boolean isolationOrg;

    private boolean multiSelect;

    private final List<Object> linkQueryPkIds = new ArrayList<>();

    /** The bills a linked query opened the list with: none when a user opened it. */
    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    /** Opens the list on these bills alone. */
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pkIds) {
        linkQueryPkIds.clear();
        linkQueryPkIds.addAll(pkIds.getPkIds());
    }

    private boolean showFilter = true;

    private boolean showQuickFilter = true;

    /** Whether the list shows its filter panel. */
    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The orgs whose base data the list offers. */
    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }
}
