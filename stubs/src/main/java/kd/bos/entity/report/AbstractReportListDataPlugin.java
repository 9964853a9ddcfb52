package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the platform's report data plug-in: the report's rows for the query parameter.
 */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
