package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;

/**
 * The host stand-in's database: one in-memory table of rows per entity number, behind the data service
 * helpers; an entity whose form metadata names a "table" shares that entity's rows. A JSON seed (entity
 * number to rows) loads input; every save and delete is noted so the Host can print which rows changed.
 * Dates are stored as timestamps, as a database gives them back (a seed text yyyy-MM-dd HH:mm:ss too).
 */
public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<String> CHANGES = new ArrayList<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        CHANGES.clear();
    }

    /**
     * The stored rows of an entity, not copies.
     */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        String shared = Host.formMetadata(entity).getString("table");
        return TABLES.computeIfAbsent(shared != null ? shared : entity, k -> new LinkedHashMap<>());
    }

    /**
     * A copy of the row with this id in any entity, or null.
     */
    public static synchronized DynamicObject findById(Object id) {
        Long key = toId(id);
        if (key == null) {
            return null;
        }
        for (Map<Long, DynamicObject> t : TABLES.values()) {
            DynamicObject row = t.get(key);
            if (row != null) {
                return row.copy();
            }
        }
        return null;
    }

    public static synchronized DynamicObject findById(String entity, Object id) {
        Long key = toId(id);
        DynamicObject row = key == null ? null : table(entity).get(key);
        return row == null ? null : row.copy();
    }

    /**
     * Merges the object into its stored row (a new row gets an id first), so fields not loaded stay.
     */
    public static synchronized void save(DynamicObject obj) {
        Long id = toId(obj.getPkValue());
        if (id == null || id == 0L) {
            id = ID.genLongId();
        }
        obj.setPkValue(id);
        obj.getDataEntityState().setFromDatabase(true);
        Map<Long, DynamicObject> t = table(obj.getEntityName());
        DynamicObject stored = t.get(id);
        if (stored == null) {
            t.put(id, obj.copy());
            CHANGES.add("+ " + obj.getEntityName() + " " + toTimestamps(t.get(id)));
        } else {
            stored.mergeFrom(obj);
            CHANGES.add("~ " + obj.getEntityName() + " " + toTimestamps(stored));
        }
    }

    /**
     * Keeps the row's dates as the database gives them back, as timestamps.
     */
    private static DynamicObject toTimestamps(DynamicObject row) {
        row.getValues().replaceAll((k, v) -> v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        return row;
    }

    public static synchronized int delete(String entity, Predicate<DynamicObject> which) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : table(entity).entrySet()) {
            if (which.test(e.getValue())) {
                ids.add(e.getKey());
            }
        }
        for (Long id : ids) {
            CHANGES.add("- " + entity + " " + table(entity).remove(id));
        }
        return ids.size();
    }

    /**
     * A copy of every table and the count of changes noted, for a transaction to put back (restore).
     */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            t.getValue().forEach((id, row) -> rows.put(id, row.copy()));
            tables.put(t.getKey(), rows);
        }
        return new Object[]{tables, CHANGES.size()};
    }

    /**
     * Puts the tables back as a snapshot had them; the changes noted since are dropped.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) s[0]);
        CHANGES.subList(Math.min((Integer) s[1], CHANGES.size()), CHANGES.size()).clear();
    }

    /**
     * The changes noted since the last call.
     */
    public static synchronized List<String> takeChanges() {
        List<String> out = new ArrayList<>(CHANGES);
        CHANGES.clear();
        return out;
    }

    public static void loadSeed(Path file) throws java.io.IOException {
        loadSeed(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Loads {"entity": [row, ...], ...}; an array in a row is an entry, an integer is a long.
     */
    public static synchronized void loadSeed(String json) {
        JSONObject seed = JSON.parseObject(json);
        for (String entity : seed.keySet()) {
            for (Object row : seed.getJSONArray(entity)) {
                DynamicObject obj = toObject(entity, (JSONObject) row);
                if (obj.getPkValue() == null) {
                    obj.setPkValue(ID.genLongId());
                }
                obj.getDataEntityState().setFromDatabase(true);
                table(entity).put(toId(obj.getPkValue()), obj);
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject row = toObject(e.getKey(), (JSONObject) item);
                    if (row.getPkValue() == null) {
                        row.setPkValue(ID.genLongId());
                    }
                    coll.add(row);
                }
                continue;
            }
            if (v instanceof JSONObject) {
                v = toObject(e.getKey(), (JSONObject) v);
            } else if (v instanceof Integer) {
                v = Long.valueOf((Integer) v);
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                v = new Timestamp(toDate(v).getTime());
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    public static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return null;
    }

    public static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return null;
    }
}
