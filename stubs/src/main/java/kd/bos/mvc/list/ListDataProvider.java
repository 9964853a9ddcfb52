package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's list data provider: the rows of the list's entity that pass the list's
 * filters, each holding the list's fields, which the list sets before reading a page.
 */
public class ListDataProvider {
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<String> listFields = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    /**
     * The rows from start, at most limit of them (all when limit is negative).
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        int index = 0;
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(filters, row) && index++ >= start && (limit < 0 || out.size() < limit)) {
                DynamicObject copy = row.copy();
                listFields.forEach(f -> copy.getValues().putIfAbsent(f, null));
                out.add(copy);
            }
        }
        return out;
    }
}
