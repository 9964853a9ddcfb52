package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's filter a list is shown with.
 */
public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return String.valueOf(filter);
    }
}
