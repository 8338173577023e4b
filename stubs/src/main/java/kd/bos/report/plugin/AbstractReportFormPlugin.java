/*
 * Stand-in for the host platform's base of report form plug-ins: the filter panel's screen plug-in
 * with the report's query events (verifyQuery before the query, beforeQuery to hand it the
 * parameter) and the filter-scheme events. The launcher's report kind calls them.
 */
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.FormatShowFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** Whether the query may run; false stops it (the plug-in shows why). */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** A saved filter scheme is loaded into the panel. */
    public void loadOtherEntryFilter(DynamicObject schemeInfo) {
    }

    /** A saved filter scheme's values were set on the panel. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

    /** The panel is saved as a filter scheme. */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent e) {
    }

    private ReportQueryParam queryParam;

    /** The query parameter of the report's query (set by the report screen before verifyQuery). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** A cell of a result row is packaged for display (its link may be taken off). */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent packageDataEvent) {
    }

    /** The list's columns are set sortable and filterable. */
    public void setSortAndFilter(java.util.List<kd.bos.report.events.SortAndFilterEvent> allColumns) {
    }
}
