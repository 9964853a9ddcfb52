package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's data entity: schema-less. Any property can be set and read; an entry
 * collection is made on first use; an unset value reads as the getter's plain default. A reference can
 * be set as an object or as a raw id and read as either, and ref_id reads the id of the reference ref;
 * a dotted path goes through references and entries.
 */
public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * The object's type: its entity and the properties it holds.
     */
    public MainEntityType getDynamicObjectType() {
        return new MainEntityType(entityName, values.keySet());
    }

    public MainEntityType getDataEntityType() {
        return getDynamicObjectType();
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
            }
            return;
        }
        values.put(name, value instanceof Integer && "id".equals(name) ? Long.valueOf((Integer) value) : value);
    }

    public Object get(String name) {
        List<Object> all = resolveAll(name);
        if (all.isEmpty()) {
            return null;
        }
        return all.get(0);
    }

    /**
     * Every value the path reaches; a path through an entry collection reaches one value a row.
     */
    public List<Object> resolveAll(String path) {
        if (values.containsKey(path)) {
            return Collections.singletonList(values.get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = values.get(head);
        if (dot < 0 && value == null && path.endsWith("_id") && values.containsKey(path.substring(0, path.length() - 3))) {
            return resolveAll(path.substring(0, path.length() - 3) + ".id");
        }
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        List<Object> out = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                out.addAll(row.resolveAll(rest));
            }
            return out;
        }
        if (value == null) {
            return Collections.singletonList(null);
        }
        if (!(value instanceof DynamicObject)) {
            if ("id".equals(rest)) {
                return Collections.singletonList(value);
            }
            value = DataStore.findById(value);
            if (value == null) {
                return Collections.singletonList(null);
            }
        }
        return ((DynamicObject) value).resolveAll(rest);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return DataStore.findById(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection coll = new DynamicObjectCollection(name, this);
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    if (o instanceof DynamicObject) {
                        coll.add((DynamicObject) o);
                    }
                }
            }
            values.put(name, coll);
            v = coll;
        }
        return (DynamicObjectCollection) v;
    }

    /**
     * A deep copy: entry rows are copied, referenced objects are shared.
     */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(entityName);
        c.mergeFrom(this);
        c.state.setFromDatabase(state.getFromDatabase());
        return c;
    }

    /**
     * Puts the other object's values over this one's; entry collections are copied row by row.
     */
    public void mergeFrom(DynamicObject other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = new DynamicObjectCollection(e.getKey(), this);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    coll.add(row.copy());
                }
                v = coll;
            }
            values.put(e.getKey(), v);
        }
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
