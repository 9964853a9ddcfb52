package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a field value changed: the field, the old and the new value,
 * and the entry row (-1 for a header field).
 */
public class PropertyChangedArgs extends EventObject {
    private final String name;
    private final Object oldValue;
    private final Object newValue;
    private final int rowIndex;

    public PropertyChangedArgs(Object source, String name, Object oldValue, Object newValue, int rowIndex) {
        super(source);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public String getPropertyName() {
        return name;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
