package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.id.ID;

/**
 * Stand-in for the platform's collection of data entities: the rows of an entry, or a query result.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String name;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(String name, DynamicObject parent) {
        this.name = name;
        this.parent = parent;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /**
     * Adds a new row with an id of its own.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(name);
        row.setPkValue(ID.genLongId());
        add(row);
        return row;
    }
}
