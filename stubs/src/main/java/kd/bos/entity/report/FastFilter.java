package kd.bos.entity.report;

import java.util.List;

/**
 * Stand-in for the platform's fast filter of a report: the filters of the fast filter fields filled.
 */
public class FastFilter {
    private final List<kd.bos.orm.query.QFilter> qFilters;

    public FastFilter(List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
}
