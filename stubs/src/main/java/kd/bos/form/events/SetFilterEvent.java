package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's event that sets a list's filter: the filters of the filter panel, which a
 * plug-in may add to, and the main org filter (the user's permitted orgs).
 */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
