package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's event before a reference field offers rows: the filters a listener adds.
 */
public class BeforeF7SelectEvent extends EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    /**
     * The reference field whose rows are offered.
     */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        String key = ((kd.bos.form.control.Control) getSource()).getKey();
        return () -> key;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
