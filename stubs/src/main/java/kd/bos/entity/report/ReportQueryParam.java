package kd.bos.entity.report;

/**
 * Stand-in for the platform's report query parameter: the filter.
 */
public class ReportQueryParam {
    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
