/*
 * Stand-in for the host platform's report show parameter: how a report form is opened.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListFilterParameter;

public class ReportShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The filter the opener passes to the report's list. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private kd.bos.entity.report.ReportQueryParam queryParam;

    /** The query parameter the report opens with. */
    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(kd.bos.entity.report.ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
