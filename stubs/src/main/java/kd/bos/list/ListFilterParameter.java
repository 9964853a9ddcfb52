package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's filter a list is shown with.
 */
public class ListFilterParameter {
    private QFilter filter;
    private final java.util.List<QFilter> qFilters = new java.util.ArrayList<>();

    /**
     * The filter and the filters added to the list, joined by and; null when there are none.
     */
    public QFilter getFilter() {
        if (qFilters.isEmpty()) {
            return filter;
        }
        QFilter all = new QFilter("id", "is not null", null).and(filter);
        qFilters.forEach(all::and);
        return all;
    }

    /**
     * The filters added to the list (each must hold).
     */
    public java.util.List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return String.valueOf(getFilter());
    }
}
