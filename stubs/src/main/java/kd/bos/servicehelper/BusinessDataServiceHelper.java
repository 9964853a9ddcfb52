package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service over the in-memory store. Loads give copies of
 * whole rows (the field list is not needed by a schema-less object); an empty filter array means all.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(filters, row)) {
                out.add(row.copy());
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * The first top rows in the order given (comma-separated "field" or "field desc"); all of them when top
     * is negative.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        String orderField = orderBy == null || orderBy.trim().isEmpty() ? "" : "," + orderBy.replaceAll("(?i)\\s+(asc|desc)\\b", "");
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id" + orderField, filters, orderBy, top)) {
            ids.add(row.getPkValue());
        }
        return load(ids.toArray(), new MainEntityType(entityName, new ArrayList<>()));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * The rows with these ids, skipping ids not stored.
     */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.findById(type.getName(), pk);
            if (row != null) {
                out.add(row);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.findById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }
}
