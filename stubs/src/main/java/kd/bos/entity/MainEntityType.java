package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's entity type: its name and the properties the host knows of it.
 */
public class MainEntityType {
    private final String name;
    private final List<IDataEntityProperty> properties = new ArrayList<>();

    public MainEntityType(String name, Iterable<String> propertyNames) {
        this.name = name;
        for (String p : propertyNames) {
            properties.add(() -> p);
        }
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
