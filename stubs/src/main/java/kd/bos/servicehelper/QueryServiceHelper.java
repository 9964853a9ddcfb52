/*
 * Each stored row is expanded into one candidate per row of the first selected entry, filtered,
 * and copied into a result holding only the selected fields under their aliases; the results are
 * then sorted and cut to top rows, queryOne asks for one row, and exists tests the stored rows
 * without expanding them.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service over the in-memory store. A result row holds the selected
 * fields under their alias ("org.orgid as id") or their path; a field in an entry gives one result row
 * per entry row.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[][] fields = parseFields(selectFields);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject stored : DataStore.rows(entityName)) {
            for (DynamicObject row : expand(stored, fields)) {
                if (!QFilter.testAll(filters, row)) {
                    continue;
                }
                DynamicObject result = new DynamicObject(entityName);
                for (String[] f : fields) {
                    result.getValues().put(f[1], row.get(f[0]));
                }
                out.add(result);
            }
        }
        sort(out, orderBys);
        while (top >= 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(filters, row)) {
                return true;
            }
        }
        return false;
    }

    private static String[][] parseFields(String selectFields) {
        List<String[]> out = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+(?i:as)\\s+|\\s+");
            out.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
        }
        return out.toArray(new String[0][]);
    }

    /**
     * One row per row of the first entry that a selected field goes through; the row alone otherwise.
     */
    private static List<DynamicObject> expand(DynamicObject stored, String[][] fields) {
        List<DynamicObject> out = new ArrayList<>();
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            Object head = dot < 0 ? null : stored.getValues().get(f[0].substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                String entry = f[0].substring(0, dot);
                for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                    DynamicObject bound = stored.copy();
                    DynamicObjectCollection one = new DynamicObjectCollection(entry, bound);
                    one.add(entryRow);
                    bound.getValues().put(entry, one);
                    out.add(bound);
                }
                return out;
            }
        }
        out.add(stored);
        return out;
    }

    private static void sort(DynamicObjectCollection rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        String[] orders = orderBys.trim().split("\\s*,\\s*");
        rows.sort((a, b) -> {
            for (String order : orders) {
                String[] parts = order.split("\\s+");
                String key = parts[0];
                int c = new QFilter(key, "<", b.get(key)).test(a) ? -1 : new QFilter(key, "=", b.get(key)).test(a) ? 0 : 1;
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
    }
}
