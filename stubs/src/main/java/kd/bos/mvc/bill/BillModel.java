/*
 * Which entry a field sits in and what kind of value it holds come from the fields JSON given to
 * the constructor, not from the entity's metadata as on the platform, so a field missing from that
 * JSON is stored exactly as it is set.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's form model: the page's data entity with its entries. The form metadata's
 * "fields" say which entry a field sits in and what it holds (a reference to an entity, multilang,
 * boolean, integer, text, date); a reference set as a raw id is kept as the referenced row, a date set as text
 * is parsed as DataStore.toDate parses it. setValue fires propertyChanged
 * for a real change, except between beginInit and endInit. Deleting entry rows drops them from the
 * selection of the grid that shows the entry.
 */
public class BillModel implements IDataModel {
    private final HostView view;
    private final JSONObject fields;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    public BillModel(HostView view, String entityName, JSONObject fields) {
        this.view = view;
        this.fields = fields == null ? new JSONObject() : fields;
        newDataEntity(entityName);
    }

    /**
     * Starts from a new data entity (booleans false, no entry rows), as opening a new page does.
     */
    public void newDataEntity(String entityName) {
        this.dataEntity = new DynamicObject(entityName);
        currentRows.clear();
        for (String key : this.fields.keySet()) {
            if (entryOf(key) == null && "boolean".equals(this.fields.getJSONObject(key).getString("type"))) {
                dataEntity.set(key, Boolean.FALSE);
            }
        }
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    private String entryOf(String key) {
        JSONObject f = fields.getJSONObject(key);
        return f == null ? null : f.getString("entry");
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null || row < 0) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    private Object convert(String key, Object value) {
        JSONObject f = fields.getJSONObject(key);
        if (f == null || value == null) {
            return value;
        }
        if (f.getString("ref") != null && !(value instanceof DynamicObject)) {
            if ("".equals(value.toString())) {
                return null;
            }
            DynamicObject ref = DataStore.findById(f.getString("ref"), value);
            if (ref == null) {
                ref = new DynamicObject(f.getString("ref"));
                ref.setPkValue(DataStore.toId(value));
            }
            return ref;
        }
        if ("multilang".equals(f.getString("type")) && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        if ("boolean".equals(f.getString("type")) && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        if ("integer".equals(f.getString("type")) && value instanceof String) {
            return Integer.valueOf((String) value);
        }
        if ("text".equals(f.getString("type")) && !(value instanceof String)) {
            return String.valueOf(value);
        }
        if ("date".equals(f.getString("type")) && value instanceof String) {
            return DataStore.toDate(value);
        }
        return value;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = rowOf(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = rowOf(key, row);
        if (target == null) {
            throw new IllegalArgumentException("no row " + row + " for " + key);
        }
        Object converted = convert(key, value);
        Object old = target.get(key);
        target.set(key, converted);
        if (Objects.equals(old, converted) || sameRef(old, converted)) {
            return;
        }
        view.record("value", key + (entryOf(key) == null ? "" : "[" + row + "]") + "=" + converted);
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, key,
                    new ChangeData(entryOf(key) == null ? -1 : row, old, converted));
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean sameRef(Object a, Object b) {
        return a instanceof DynamicObject && b instanceof DynamicObject
                && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The declared fields of the form and the properties its data entity holds.
     */
    @Override
    public MainEntityType getDataEntityType() {
        // Unlike the platform, which returns the entity's metadata, this builds a new type on each
        // call from the declared non-entry fields plus whatever non-entry properties the data
        // entity holds at that moment.
        Set<String> names = new LinkedHashSet<>();
        for (String key : fields.keySet()) {
            if (entryOf(key) == null) {
                names.add(key);
            }
        }
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection) && !"id".equals(e.getKey())) {
                names.add(e.getKey());
            }
        }
        return new MainEntityType(dataEntity.getEntityName(), names);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        view.record("row", entryKey + "[" + row + "] added");
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        currentRows.remove(entryKey);
        view.entryRowsDeleted(entryKey, row);
        view.record("row", entryKey + "[" + row + "] deleted");
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        view.entryRowsDeleted(entryKey, -1);
    }

    /**
     * The entry row, null for a row the entry does not have.
     */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
