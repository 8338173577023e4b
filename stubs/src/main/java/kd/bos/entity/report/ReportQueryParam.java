/*
 * Stand-in for the host platform's report query parameter: the filter, the user's sort and the
 * custom parameters that the report's form plug-in hands to its query.
 */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();

    private String sortInfo;

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    /** The user's column sort ("field" or "field desc"), null when none. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
