/*
 * Stand-in for the host platform's report data plug-in: the report engine calls query with the
 * report's query parameter and shows the rows of the data set it returns.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The report's rows for the query parameter; the second argument is the selected tree node. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
