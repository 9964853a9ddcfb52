package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete service: removes the stored rows that match every filter.
 */
public class DeleteServiceHelper {
    /**
     * Removes the stored rows with these ids.
     */
    public static void delete(kd.bos.entity.MainEntityType type, Object[] pks) {
        java.util.Set<Object> ids = new java.util.HashSet<>();
        for (Object pk : pks) {
            ids.add(DataStore.toId(pk));
        }
        DataStore.delete(type.getName(), row -> ids.contains(DataStore.toId(row.getPkValue())));
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, row -> QFilter.testAll(filters, row));
    }
}
