package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's event of a field value changed: the field and its changes.
 */
public class PropertyChangedArgs extends EventObject {
    private final String name;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, String name, ChangeData... changeSet) {
        super(source);
        this.name = name;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
